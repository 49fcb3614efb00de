/*
 * Scores the arms of a Q-learning campaign and returns them ranked by arm_reward, highest first.
 * score loads the arms (cached in options), collects history either from the logging and response
 * collections (each row tagged with a state built by getState) or from the inherited counts query,
 * and passes it to QLearnSteps.train. That call also receives the current state, which is built
 * from the customer's history plus the request's training cell. Each returned Q row becomes an
 * options document, which is persisted only when score runs in update mode. With no history, every
 * arm gets its configured propensity and a random reward instead.
 */
package com.jalvelio.runtime.continuous;

import com.jalvelio.algorithm.qlearn.QLearnSteps;
import com.jalvelio.data.mongodb.MongoDBWorkerFind;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings and method fields used here come from RollingMasterSuper; instance fields cache
 * arms and the offer matrix between calls to score.
 */
public class RollingQLearning extends RollingMasterSuper {

    private static final Logger LOGGER = LogManager.getLogger(RollingQLearning.class.getName());

    /**
     * Arm list reused across calls; score reloads it whenever update is false or it has not been
     * loaded yet.
     */
    private JSONArray options;
    /**
     * Filled once, from the first params that carry offerMatrixWithKey, or with an empty object;
     * later params never replace it.
     */
    private JSONObject offerMatrixWithKey;
    /**
     * Used only for the random arm_reward given to each option when there is no history.
     */
    private Random random = new Random();
    private QLearnSteps qLearnSteps;
    private String contextualVariableString;

    private static final String ALGO = "qlearning";

    /**
     * Passes null campaign settings on to the two-argument constructor.
     */
    public RollingQLearning(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    /**
     * super must run first so that settings and method are set before the training-field string
     * and QLearnSteps are built from them.
     */
    public RollingQLearning(MongoClient mongoClient, GlobalSettings campaignSettings) {
        super(mongoClient, campaignSettings);
        this.contextualVariableString = Utilities.resolveDynamicTrainingFieldsString(settings);
        this.qLearnSteps = new QLearnSteps(method);
    }

    /**
     * Runs score in update mode with exploration off; the JSON is turned into a BSON Document by
     * serialising and reparsing it, and getString throws if uuid is absent.
     */
    public void process(JSONObject paramDoc) {
        this.score(
                Document.parse(paramDoc.toString())
                , new JSONObject().put("explore", 0)
                , paramDoc.getString("uuid")
                , true
        );
    }

    /**
     * Returns an object holding the ranked option documents under dynamic_engagement_options.data
     * and the input docParams under dynamic_engagement.data. docParams must hold a randomisation
     * sub-document.
     */
    public JSONObject score(Document docParams, JSONObject params, String uuid, boolean update) {

        LOGGER.debug("scoreQLearn:D001:" + uuid + " - Scoring started");
        JSONArray dataArrayFinal = new JSONArray();
        Document optionsDoc = new Document();
        JSONObject paramsCorpora = new JSONObject();
        double startTimePost = System.nanoTime();
        double endTimePost;

        // In update mode a cached arm list is reused and a first load passes an empty context
        // string; a plain scoring call always reloads, filtered by the context variables in
        // params.
        if(!update || this.options == null){
            // get arms and weighting
            this.options = getOptionsInstance(uuid, (update?"":getContextVars(params)));
        }

        // Prices are read from this matrix below; an offer missing from it is priced "0".
        if(this.offerMatrixWithKey == null) {
            if(params.has("offerMatrixWithKey")){
                this.offerMatrixWithKey = params.getJSONObject("offerMatrixWithKey");
            }
            else{
                this.offerMatrixWithKey = new JSONObject();
            }
        }

        // Derive the resolved contextual variable string from the current document params.
        String offerKey = resolveOfferKeyFromDocParams(docParams);
        // Per-request variant of the contextual string, using the offer key from docParams as a
        // fallback; it is the value passed to the counts query.
        String contextualVariableStringLocal = Utilities.resolveDynamicTrainingFieldsStringWithOfferFallback(
                settings,
                offerKey
        );

        endTimePost = System.nanoTime();
        // nanoTime differences divided by 1,000,000 give milliseconds; for example 2,500,000 ns
        // logs 2.5.
        LOGGER.info("RollingQLearning:options:D001:UUID: " + uuid + " time in ms: " + ((endTimePost - startTimePost)/1000000));

        startTimePost = System.nanoTime();

        // How are we building this model? Logging or Feature Store Data
        Document randomization = docParams.get("randomisation", Document.class);
        // Only the exact value "logging" switches to the per-record logging history; any other
        // value, or none, uses the counts query.
        String training_data_source = "feature_store";
        if(randomization.containsKey("training_data_source")){
            training_data_source = randomization.getString("training_data_source");
        }

        JSONArray resultArray = new JSONArray();

        if(update){
            // Update runs always train and persist with exploration disabled, whatever the caller
            // sent.
            params.put("explore",0); // if updating then override any explore mode
            if(training_data_source.equals("logging")){
                // this method will return responses and states
                resultArray = this.getLoggingResponsesAndStates(docParams, params);
            }
            else {
                // Update path: the counts query is called with false as its fourth argument, and
                // only its returnArray is used.
                resultArray = this.getLoggingAndResponsesCountsInstance(uuid, docParams, params, false, contextualVariableStringLocal).getJSONArray("returnArray");
            }
        }
        else {
            if(training_data_source.equals("logging")){
                // this method will return responses and states
                resultArray = this.getLoggingResponsesAndStates(docParams, params);
            }
            else {
                // Scoring path: the same query, but called with true as its fourth argument.
                resultArray = this.getLoggingAndResponsesCountsInstance(uuid, docParams, params, true, contextualVariableStringLocal).getJSONArray("returnArray");
            }
        }

        endTimePost = System.nanoTime();
        LOGGER.info("RollingQLearning:getLoggingAndResponses:D001:UUID: " + uuid + " time in ms: " + ((endTimePost - startTimePost)/1000000));

        // No history: each option keeps its configured propensity as both alpha and beta, and gets
        // a random arm_reward in [0, 1), so the final sort orders them at random.
        if (resultArray.isEmpty()) {
            // set up dataArray on all items with their configured propensity and a random reward
            for (int i = 0; i < options.length(); ++i) {
                JSONObject o = options.getJSONObject(i);
                // optionKey goes through String.valueOf so numeric keys are handled the same way
                // as string ones.
                optionsDoc = setupOptionsDoc(String.valueOf(o.get("optionKey")), o.getString("option"),
                        o.getDouble("propensity"), o.getDouble("propensity"),o.getDouble("weighting"),
                        random.nextDouble()
                );
                dataArrayFinal.put(optionsDoc);
            }
        } else {
            //Setup offers [action1| action2| action3 ...
            List<String> offers_ids = new ArrayList<String>();
            List<String> offers_prices = new ArrayList<String>();
            JSONObject optionsIndex = new JSONObject();
            // offers_ids and offers_prices are filled in the same order, so position i in one
            // matches position i in the other; optionsIndex maps each key back to its arm for the
            // Q rows.
            for (int o = 0; o < options.length(); o++) {
                // build index of JSON objects
                JSONObject oObj = options.getJSONObject(o);
                Object offerObj = oObj.get("optionKey");
                String offer = String.valueOf(offerObj);
                optionsIndex.put(offer, oObj);

                offers_ids.add(offer);
                // get price from offerMatrix
                if (offerMatrixWithKey.has(offer)) {
                    // The price is passed to training as text; an offer listed in the matrix must
                    // have a price entry, or get throws.
                    offers_prices.add(String.valueOf((Object) offerMatrixWithKey.getJSONObject(offer).get("price")));
                } else {
                    offers_prices.add("0");
                }
            }
            // Stays null if training throws. The null is then swapped for an empty list, so no
            // options are produced and the response data array is empty.
            List<List<Object>> Q_Table = null;
            try {
                startTimePost = System.nanoTime();
                // The far-future date makes the state query cover every logged record, so the
                // current state comes from the customer's latest history.
                String current_state = getState("9999-12-31", params, docParams);
                // For example, state "yes_A" and training cell "north" become "yes_A_north"; a
                // blank cell leaves the state unchanged.
                current_state = appendTrainingCell(current_state, currentTrainingCell(params));
                Q_Table = qLearnSteps.train(offers_ids, offers_prices, 5, docParams, params, resultArray, current_state);
                endTimePost = System.nanoTime();
                LOGGER.info("RollingQLearning:qLearnSteps.train:D001:UUID: " + uuid + " time in ms: " + ((endTimePost - startTimePost)/1000000));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Q_Table == null) {
                Q_Table = new ArrayList<List<Object>>();
            }
            // Each Q row is read by position: 0 sequence, 1 state, 2 action, 3 reward, 4 q-value.
            for (List<Object> q : Q_Table) {
                JSONObject oObj = new JSONObject();
                try {
                    // The action must be a String equal to an optionKey; otherwise the cast or the
                    // lookup throws, and the row is logged as not found and skipped.
                    oObj = optionsIndex.getJSONObject((String) q.get(2));

                    JSONObject each = new JSONObject();
                    each.put("sequence", q.get(0));
                    each.put("state", q.get(1));
                    each.put("action", q.get(2));
                    each.put("reward", q.get(3));
                    each.put("qvalue", q.get(4));

                    // Values are parsed through their text form so that any numeric type in the
                    // row works. For example, q-value 0.8 and reward 0.5 give alpha = beta = 0.4,
                    // propensity 0.4 and arm_reward 0.8.
                    double qvalue = Double.valueOf(String.valueOf(q.get(4)));
                    double weighting = Double.valueOf(String.valueOf(q.get(3)));
                    String offer = String.valueOf(oObj.get("optionKey"));
                    String option = String.valueOf(oObj.get("option"));
                    double p = qvalue * weighting;
                    double p1 = qvalue * weighting;
                    double arm_reward = qvalue;
                    // Carry the resolved training cell from the current request into the options document.
                    List<DynamicTrainingFields.TrainingFieldSpec> qTrainingSpecs =
                            DynamicTrainingFields.resolveTabularSpecs(settings);
                    // The training cell comes from the request params, not the Q row, so every
                    // option in one call carries the same cell.
                    JSONObject scoringValues = DynamicTrainingFields.scoringValuesFromParams(params, qTrainingSpecs);
                    String trainingCell = DynamicTrainingFields.buildTrainingCell(scoringValues, qTrainingSpecs);
                    optionsDoc = setupOptionsDoc(offer, option, p, p1, weighting, arm_reward, trainingCell);

                    // Apply the beta-posterior fields using the selected action's row from the history frame.
                    applyBetaPosteriorFromRow(
                            optionsDoc,
                            docParams.get("randomisation", Document.class),
                            findJSONObjectByKeyValue(resultArray, "offer", offer)
                    );
                    // Added after the beta-posterior step so each stored option records the
                    // request uuid.
                    optionsDoc.put("uuid", uuid);

                    // When params has a lookup object, its value is stored as the customer.
                    if(params.has("lookup")){
                        optionsDoc.put("customer", params.getJSONObject("lookup").get("value"));
                    }

                    dataArrayFinal.put(optionsDoc);

                    LOGGER.debug("scoreQLearn:D004:" + uuid + " - dataArrayFinal size: " + dataArrayFinal.length());
                    // optionsDoc contains final data creation for collection
                    if (update) {
                        // Only update calls write options, keyed by the raw optionKey of the
                        // matched arm; plain scoring just returns them.
                        updateOptionsAsyncInstance(oObj.get("optionKey"), optionsDoc, "qlearning");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.error("Not found: " + q.get(2));
                }
            }
        }
        // final sort on arm_reward, descending
        dataArrayFinal = JSONArraySort.sortArray(dataArrayFinal, "arm_reward", "double", "d");

        // Packs the sorted options and the original docParams into the returned corpus object.
        paramsCorpora.put("dynamic_engagement_options", new JSONObject().put("data", dataArrayFinal));
        paramsCorpora.put("dynamic_engagement", new JSONObject().put("data", docParams));

        LOGGER.debug("scoreQLearn:D005:" + uuid + " - Scoring Done");

        return paramsCorpora;
    }

    /**
     * Overload for the no-history path, where no training cell is stored.
     */
    private static Document setupOptionsDoc(String offer, String option, double p, double p1, double weighting, double arm_reward) {
        return setupOptionsDoc(offer, option, p, p1, weighting, arm_reward, null);
    }

    /**
     * alpha and beta take p and p1 unchanged, the two contextual variable fields are always blank,
     * and the training cell is added last by putTrainingCell.
     */
    private static Document setupOptionsDoc(String offer,
                                            String option,
                                            double p,
                                            double p1,
                                            double weighting,
                                            double arm_reward,
                                            String trainingCell) {

        Document optionsDoc = new Document();
        optionsDoc.put("optionKey", offer);
        optionsDoc.put("option", option);
        optionsDoc.put("contextual_variable_one", "");
        optionsDoc.put("contextual_variable_two", "");
        optionsDoc.put("alpha", p);
        optionsDoc.put("beta", p1);
        optionsDoc.put("weighting", weighting);
        optionsDoc.put("arm_reward", arm_reward);

        // Rounds propensity to three decimals: p = 0.12345 gives round(123.45) = 123, then 123 /
        // 1000 = 0.123.
        double propensity = Math.round(p * 1000);
        optionsDoc.put("propensity", propensity / 1000);
        putTrainingCell(optionsDoc, trainingCell);
        return optionsDoc;
    }


    /**
     * Builds a state string for a customer from history strictly before offer_date. Each of the
     * two most recent logged result entries adds "yes_" or "no_" plus its offer, depending on
     * whether a response shares its uuid. The first accepted offer of the latest response is
     * appended after them. For example, A answered and then B unanswered, with latest acceptance
     * C, give "yes_Ano_BC". Any error returns the state built so far, which is blank unless the
     * failure happens while joining the parts.
     */
    private String getState(String offer_date, JSONObject params, Document docParams) {
        String state = "";
        try {
            final String ACTION = "offer";
            final String PREDICTOR = "predictor";
            final String PARAMS_VALUE = "params.value";


            String pipelineState = "";
            String pipelineResponse = "";
            JSONArray states = new JSONArray();
            JSONArray responses = new JSONArray();
            try{
                // The state is built from the customer's previous offers and responses
                // logged BEFORE the given offer date.
                if(!params.has("customer")){
                    // without a customer the state is blank
                    return state;
                }
                String customer_tracking = "";
                // Customer values whose class name contains "String" are quoted with JSON
                // escaping; other values are formatted by customerLiteral, so numbers and booleans
                // match unquoted.
                if (params.get("customer").getClass().getName().contains("String")) {
                    customer_tracking = ", \"" + PARAMS_VALUE + "\": " + JSONObject.quote(String.valueOf(params.get("customer")));
                } else {
                    customer_tracking = ", \"" + PARAMS_VALUE + "\":" + customerLiteral(params.get("customer"));
                }
                // $lt makes the cut-off strict, so a record logged exactly at offer_date is not
                // part of its own state.
                String date_match = ", \"date_log\":{\"$lt\": {\"$date\":\"" + offer_date + "\"} }";
                String predictor_match = "\"" + PREDICTOR + "\":\"" + Utilities.getProject(settings) + "\"";

                // $limit comes after $unwind, so it keeps two result entries rather than two log
                // documents; sorting first makes them the newest ones.
                pipelineState =
                        "[" +
                                "    {\"$match\":{" +
                                predictor_match +
                                date_match +
                                customer_tracking +
                                "}}" +
                                "    ,{\"$sort\":{\"date_log\":-1}}" +
                                "    ,{\"$unwind\":\"$final_result\"}" +
                                "    ,{\"$limit\":2}" +
                                "    ,{\"$project\":{" +
                                "        \"offer\":\"$final_result.result." + ACTION + "\"" +
                                "        ,\"uuid\":\"$final_result.result.uuid\"" +
                                "    }}" +
                                "    ,{" +
                                "    \"$lookup\":{" +
                                "        \"from\":\"" + settings.getLoggingCollectionResponse() + "\"" +
                                "        ,\"localField\":\"uuid\"" +
                                "        ,\"foreignField\":\"uuid\"" +
                                "        ,\"as\":\"subs\"" +
                                "        }" +
                                "    }" +
                                "    ,{" +
                                "    \"$addFields\":{" +
                                "                \"state\":{\"$concat\":[" +
                                "                            {\"$cond\":[{\"$eq\":[\"$subs\",[]]},\"no\",\"yes\"]}" +
                                "                            ,\"_\"" +
                                "                            ,\"$" + ACTION + "\"" +
                                "                        ]}" +
                                "                }" +
                                "    }" +
                                "    ,{\"$unset\":\"subs\"}" +
                                "]";
                LOGGER.debug("pipelineState:D005:" + pipelineState + " - Scoring Done");

                // create response pipeline
                if (params.get("customer").getClass().getName().contains("String")) {
                    customer_tracking = ", \"response_log.params.value\": " + JSONObject.quote(String.valueOf(params.get("customer")));
                } else {
                    customer_tracking = ", \"response_log.params.value\":" + customerLiteral(params.get("customer"));
                }

                // Matches on the customer value nested under response_log, takes the single newest
                // response, and projects the offer of its first accepted entry.
                pipelineResponse =
                        "[" +
                                "    {\"$match\":{" +
                                predictor_match +
                                date_match +
                                customer_tracking +
                                "}}" +
                                "    ,{\"$sort\":{\"date_log\":-1}}" +
                                "    ,{\"$limit\":1}" +
                                "    ,{\"$project\":{\"offer\":{\"$arrayElemAt\":[\"$response.offers_accepted." + ACTION + "\",0]}}}" +
                                "]";
                LOGGER.debug("pipelineResponse:D005:" + pipelineResponse + " - Scoring Done");
            }catch(Exception e){
                LOGGER.error("RollingQLearning:getState:E004: Error constructing state component pipeline. Error: " + e.getMessage());
                return state;
            }

            try{
                // The state pipeline runs on the logging collection and the response pipeline on
                // the response collection; a failure in either returns a blank state.
                states = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(this.getLoggingCollectionInstance(), pipelineState);
                responses = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(this.getResponseCollectionInstance(), pipelineResponse);
            }catch(Exception e){
                LOGGER.error("RollingQLearning:getState:E002: Error getting state with pipeline " + pipelineState + ". Error: " + e.getMessage());
                return state;
            }

            try{
                for (int i = 0; i < states.length(); ++i) {
                    JSONObject o = states.getJSONObject(i);
                    // Parts are joined newest first with no separator; a missing or non-string
                    // state field throws, and the text joined up to that point is returned.
                    String state_component = (String) o.get("state");
                    state = state + state_component;
                }

                for (int i = 0; i < responses.length(); ++i) {
                    JSONObject o = responses.getJSONObject(i);
                    String state_component = (String) o.get("offer");
                    state = state + state_component;
                }
            }catch(Exception e){
                LOGGER.error("RollingQLearning:getState:E003: Error combining state components from " + pipelineState + ". Error: " + e.getMessage());
                return state;
            }
        }catch(Exception e){
            LOGGER.error("RollingQLearning:getState:E001: Error getting state for date " + offer_date + ". Error: " + e.getMessage());
            return state;
        }

        return state;

    }

    /**
     * Returns one row per logged result with its offer, a 1/0 response flag, date, customer,
     * optional training cell and a state. The state comes from getState at that row's date, with
     * the row's training cell appended. Each row costs two further aggregations.
     */
    private JSONArray getLoggingResponsesAndStates(Document docParams, JSONObject params) {

        Document randomisation = docParams.get("randomisation", Document.class);

        // Defaults are applied before the window and count are read; randomisation is fetched
        // again afterwards so those reads see the sub-document as it stands after the defaults are
        // applied.
        Utilities.ensureRandomisationDefaults(docParams);
        randomisation = docParams.get("randomisation",Document.class);
        long processing_window = Utilities.parseRandomisationLong(randomisation, "processing_window", 0l);
        int processing_count = Utilities.parseRandomisationInt(randomisation, "processing_count", 0);
        // A count of 0 means unset and is replaced by 5000 here rather than stored.
        if(processing_count==0){
            // we do not force default on base processing_count - default value on detection
            LOGGER.debug("RollingQLearning:getLoggingResponsesAndStates:D000: processing_count (default of 5000 used): " + processing_count);
            processing_count = 5000;
        }
        else{
            LOGGER.debug("RollingQLearning:getLoggingResponsesAndStates:D001: processing_count: " + processing_count);
        }
        long y = 0;
        String time_window = "";
        // processing_window is in milliseconds; for example 86,400,000 keeps only records logged
        // within the last day. With 0 or less, no time filter is added.
        if(processing_window > 0){
            long x = DateUtils.nowDateDate().getTime() - processing_window;
            y = (new Date(x)).getTime();

            time_window = "{\"$match\":{\"$or\":[{\"date_log\":{\"$gte\": {\"$date\":" + y + "} }} ]}},";
        }

        String action = "offer";
        String customer_tracking = "";
        // Without a customer in params, the match covers every customer of the project.
        if (params.has("customer")) {
            if (params.get("customer").getClass().getName().contains("String")) {
                customer_tracking = ",\"params.value\":" + JSONObject.quote(String.valueOf(params.get("customer")));
            }
            else {
                customer_tracking = ",\"params.value\":" + customerLiteral(params.get("customer")) + " ";
            }
        }

        String trainingProject = "";
        List<DynamicTrainingFields.TrainingFieldSpec> loggingSpecs =
                DynamicTrainingFields.resolveTabularSpecs(settings);
        // Project each training field from scoring_data; the add-fields stage builds the training_cell.
        for (DynamicTrainingFields.TrainingFieldSpec spec : loggingSpecs) {
            // A spec named region, for example, adds ,"region":"$scoring_data.region" to the
            // projection.
            trainingProject = trainingProject + ",\"" + spec.name() + "\":\"$scoring_data." + spec.name() + "\"";
        }
        String cellAdd = DynamicTrainingFields.mongoAddFieldsStage(loggingSpecs);


        // Stage order: project and customer match, optional time window, training-cell stage,
        // newest first, count limit, unwind, response lookup by uuid, projection. The limit
        // applies to log documents before unwinding; response is 1 when at least one response
        // shares the uuid.
        String state_pipline =
                "[" +
                "    {\"$match\":{\"predictor\":\"" + Utilities.getProject(settings) + "\"" + customer_tracking + "}}," +
                time_window +
                cellAdd +
                "    {\"$sort\":{\"date_log\":-1}}," +
                "    {\"$limit\": " + processing_count + "}," +
                "    {\"$unwind\":\"$final_result\"}," +
                "    {\"$lookup\":{" +
                        "            \"from\":\"" + settings.getLoggingCollectionResponse() + "\"," +
                        "            \"localField\":\"uuid\"," +
                        "            \"foreignField\":\"uuid\"," +
                        "            \"as\":\"_response\"" +
                        "            }" +
                "    }," +
                "    {\"$project\":{" +
                "        \"date_log\":1," +
                "       \"response\": {\"$cond\":[{\"$eq\":[\"$_response\",[]]},0,1]}," +
                "        \"offer\":\"$final_result.result." + action + "\"," +
                "        \"customer\":\"$params.value\"" +
                        trainingProject +
                        (DynamicTrainingFields.hasTrainingFields(loggingSpecs)
                                ? ",\"training_cell\":1"
                                : "") +
                "    }}" +
                "]";


        // returns all logged offers and their response status
        JSONArray loggingOffers = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(this.getLoggingCollectionInstance(), state_pipline);
        JSONArray resultStateArray = new JSONArray();

        // loop over all logged responses and decorate with states
        for (int i = 0; i < loggingOffers.length(); ++i) {
            JSONObject o = loggingOffers.getJSONObject(i);
            JSONObject r = new JSONObject();
            // Each row's own date_log is handed to getState, so its state reflects only history
            // logged before that row.
            int response = (int) o.get("response");
            String offer = (String) o.get("offer");
            String offer_date = (String) o.get("date_log");
            String state_round = getState(offer_date, params, docParams);
            // Rows without a training_cell get an empty string, which leaves the state unchanged.
            state_round = appendTrainingCell(state_round, o.optString("training_cell", ""));

            r.put(action , offer);
            r.put("response", response);
            r.put("state", state_round);
            r.put("offer_date", offer_date);
            r.put("customer", o.opt("customer"));
            if (o.has("training_cell")) {
                r.put("training_cell", o.get("training_cell"));
            }
            resultStateArray.put(r);
        }
        return resultStateArray;

    }

    /**
     * Built the same way as the per-option cell in score, so the current state and the stored
     * options use matching cells.
     */
    private String currentTrainingCell(JSONObject params){
        List<DynamicTrainingFields.TrainingFieldSpec> specs =
                DynamicTrainingFields.resolveTabularSpecs(settings);
        // Training cell for the current request, built from the scoring values in params.
        return DynamicTrainingFields.buildTrainingCell(
                DynamicTrainingFields.scoringValuesFromParams(params, specs),
                specs);
    }

    /**
     * Numbers and booleans stay bare JSON literals (42 gives 42, true gives true); anything else
     * becomes a quoted, escaped string, so abc gives "abc".
     */
    private static String customerLiteral(Object customer){
        if (customer instanceof Number || customer instanceof Boolean) {
            return JSONObject.valueToString(customer);
        }
        return JSONObject.quote(String.valueOf(customer));
    }

    /**
     * Joins with an underscore only when both parts are non-blank. ("s", "c") gives "s_c", ("",
     * "c") gives "c", and (null, null) gives "".
     */
    static String appendTrainingCell(String state, String trainingCell){
        if(trainingCell==null || trainingCell.isBlank()){
            return state == null ? "" : state;
        }
        if(state==null || state.isBlank()){
            return trainingCell;
        }
        return state + "_" + trainingCell;
    }

}
