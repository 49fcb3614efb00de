/*
 * Keeps a bandit reward per option of a dynamic recommender in MongoDB and ranks those options
 * when a request is scored. process goes through each input option and finds its options-store
 * documents. It counts logged contacts and accepted responses for each document with aggregation
 * pipelines built as JSON text. It turns those counts into an arm_reward through rewardStrategy
 * and writes the reward back, and for epsilonGreedy it then flags the options with the highest
 * propensity. score reads the options that match a request, gives each a sampled or stored value
 * times the plugin reward, applies post-probability business logic and rules, and keeps the best
 * ones in descending order. indexes creates the indexes these queries filter and sort on, and
 * rewardStrategy is shared state rebuilt from the randomisation config at the start of every
 * process and score call.
 */
package com.jalvelio.runtime.continuous;

import com.jalvelio.data.mongodb.MongoDBWorkerFind;
import com.jalvelio.runtime.continuous.rewards.RewardStrategy;
import com.jalvelio.runtime.continuous.rewards.RewardStrategyFactory;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on inherited state that is not declared here: uuid, settings, dynamicSettings, the
 * logging, response and options collections, and the method and pluginClassObject pair that is
 * invoked reflectively to get rewards.
 */
@SuppressWarnings("CodeBlock2Expr")
public class RollingEcosystemRewards extends RollingMasterSuper{
    private static final Logger LOGGER = LogManager.getLogger(RollingEcosystemRewards.class.getName());
    /**
     * Turns shape parameters, reward weights and counts into an arm_reward. The constructor sets
     * it only when the stored config has a randomisation object, and configureRewardStrategy
     * replaces it on every process and score call, so those calls never depend on what the
     * constructor found.
     */
    private RewardStrategy rewardStrategy;

    /**
     * Leaves all setup to the superclass default constructor; rewardStrategy stays null until
     * process or score configures it.
     */
    public RollingEcosystemRewards(){
        super();
    }

    /**
     * Same as the two-argument constructor, with null passed as the campaign settings.
     */
    public RollingEcosystemRewards(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    /**
     * After the superclass has set up the client and uuid, tries to build rewardStrategy from the
     * randomisation object stored in the parameters for that uuid.
     */
    public RollingEcosystemRewards(MongoClient mongoClient, GlobalSettings campaignSettings) {
        super(mongoClient, campaignSettings);
        // Without a uuid there is no parameter record to read, so construction ends here and the
        // strategy stays null.
        if(uuid == null || uuid.isEmpty()){
            return;
        }
        try{
            // A config with no randomisation key is logged as an error and leaves the strategy
            // unset, but construction still succeeds.
            JSONObject config = getParamsObj(uuid);
            if(config.has("randomisation")){
                JSONObject rewardConfig = config.getJSONObject("randomisation");
                if(rewardConfig == null){
                    rewardConfig = new JSONObject().put("type", "binarythompson");
                }
                rewardStrategy = RewardStrategyFactory.create(rewardConfig);
            } else {
                LOGGER.error("RollingEcosystemRewards:constructor:E001: No randomisation config found for uuid: "+uuid);
            }
        }catch (Exception e){
            // Any failure while reading the parameters or building the strategy is logged and
            // swallowed, so the object is always created; the strategy is then left for
            // configureRewardStrategy.
            LOGGER.error("RollingEcosystemRewards:constructor:E001: Error in constructor: "+e.getMessage());
        }

    }

    /**
     * Rebuilds rewardStrategy from the randomisation document by converting it to JSON text and
     * back into a JSONObject. A missing document gives a default config whose approach is
     * binaryThompson. Both process and score call this first, so each call uses the strategy of
     * the config it was given.
     */
    private void configureRewardStrategy(Document randomisation){
        if(randomisation == null){
            rewardStrategy = RewardStrategyFactory.create(new JSONObject().put("approach", "binaryThompson"));
            return;
        }

        rewardStrategy = RewardStrategyFactory.create(new JSONObject(randomisation.toJson()));
    }

    /**
     * Renders a value as a JSON literal for the filters that are built as text. Numbers, booleans
     * and JSONObject.NULL are written bare; anything else goes through String.valueOf and
     * JSONObject.quote. For example 5 stays 5, true stays true, and north becomes "north" with
     * quotes, so the value stays one escaped token when Document.parse reads the filter.
     */
    private static String jsonValue(Object value) {
        if (value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
            return String.valueOf(value);
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Creates the indexes that the logging and response queries in process and score filter and
     * sort on. The base indexes are always requested. The per-recommender indexes are created only
     * when dynamicSettings carries a uuid and a dynamic recommender document matches it. MongoDB
     * treats createIndex on an index that already exists with the same keys and options as a
     * no-op, so this can run on every start.
     */
    public void indexes(MongoClient mongoClient) {
        LOGGER.info("RollingEcosystemRewards:indexes:I001: Checking Indexes");
        RollingMasterSuper rollingMasterSuper = new RollingMasterSuper(mongoClient);
        //loggingCollection

        Document loggingCollectionIndex = Document.parse("{\"uuid\":1}");
        // Base logging indexes cover lookups by uuid, by date_log alone, and by predictor with
        // parameter value, date and cache flag.
        loggingCollection.createIndex(loggingCollectionIndex);

        loggingCollectionIndex = Document.parse("{\"date_log\":1}");
        loggingCollection.createIndex(loggingCollectionIndex);

        loggingCollectionIndex = Document.parse("{\"predictor\":1, \"params.value\": 1, \"date_log\": 1, \"cache\": 1}");
        loggingCollection.createIndex(loggingCollectionIndex);

        //responseCollection
        loggingCollectionIndex = Document.parse("{\"predictor\":1,\"date_log\":1}");
        responseCollection.createIndex(loggingCollectionIndex);

        loggingCollectionIndex = Document.parse("{\"date_log\":1, \"response.offers_accepted.offer_name\":1,\"response.offers_accepted.score\":1,\"response.channel_name\":1,\"response_log.params.value\":1}");
        responseCollection.createIndex(loggingCollectionIndex);

        loggingCollectionIndex = Document.parse("{\"uuid\":1}");
        responseCollection.createIndex(loggingCollectionIndex);

        Document responseCollectionIndex = Document.parse("{\"date_index\":1,\"day_index\":1,\"hour_index\":1,\"minute_index\":1,\"response.predictor\":1}");
        responseCollection.createIndex(responseCollectionIndex);

        Document findParams;
        Document docParams;
        //dynamicRecommenderCollection
        if (dynamicSettings.has("uuid")) {
            // The recommender document is looked up by the uuid in dynamicSettings; when there is
            // no match, only the base indexes above exist.
            findParams = Document.parse("{\"uuid\":\""+dynamicSettings.getString("uuid")+"\"}");
            docParams = (Document) mongoDynamicRecommender.find(findParams).first();
            if (docParams != null) {
                Document randomisation = (Document) docParams.get("randomisation");
                Document contextual_variables = (Document) docParams.get("contextual_variables");
                String approach = randomisation.getString("approach");
                LOGGER.debug("RollingEcosystemRewards:indexes:D001:Indexes for: \n" + contextual_variables.toJson());
                try {
                    // Training fields come from settings, with this recommender's offer key as the
                    // fallback, and each field becomes a scoring_data key after predictor. For
                    // fields age and region the index spec reads {"predictor":1 ,
                    // "scoring_data.age":1, "scoring_data.region":1}.
                    String offerKey = resolveOfferKeyFromDocParams(docParams);
                    String[] trainingFields = Utilities.resolveDynamicTrainingFieldsWithOfferFallback(settings, offerKey);
                    // With no training fields the scoring_data index is skipped, but the
                    // training_cell and optionKey indexes below are still created.
                    if (trainingFields.length > 0) {
                        String fIndex = "{\"predictor\":1 ";
                        for (String field : trainingFields) {
                            fIndex += ", \"scoring_data." + field + "\":1";
                        }
                        fIndex += "}";
                        loggingCollection.createIndex(Document.parse(fIndex));
                    }
                    loggingCollection.createIndex(Document.parse("{\"predictor\":1,\"training_cell\":1,\"final_result.result.offer_name\":1,\"date_log\":1}"));
                    loggingCollection.createIndex(Document.parse("{\"uuid\":1,\"optionKey\":1,\"contextual_variable_one\":1,\"contextual_variable_two\":1,\"training_cell\":1,\"customer\":1}"));
                } catch (Exception e) {
                    LOGGER.error("RollingEcosystemRewards:indexes:E001: Error attempting to create scoring data index: "+e.getMessage());
                }

                    // These follow the match keys of the contact pipelines in process: predictor
                    // first, then the contextual variables and offer name inside
                    // final_result.result, then date_log for the window filters and the
                    // newest-first sort.
                    loggingCollectionIndex = Document.parse("{\"predictor\":1,\"date_log\":1}");
                    loggingCollection.createIndex(loggingCollectionIndex);

                    loggingCollectionIndex = Document.parse("{\"predictor\":1,\"final_result.result.contextual_variable_one\":1,\"final_result.result.contextual_variable_two\":1,\"final_result.result.offer_name\":1,\"date_log\":1}");
                    loggingCollection.createIndex(loggingCollectionIndex);

                    loggingCollectionIndex = Document.parse("{\"predictor\":1, \"final_result.result.contextual_variable_one\":1, \"final_result.result.offer_name\":1, \"date_log\":1}");
                    loggingCollection.createIndex(loggingCollectionIndex);

                    loggingCollectionIndex = Document.parse("{\"predictor\":1, \"final_result.result.offer_name\":1, \"date_log\":1}");
                    loggingCollection.createIndex(loggingCollectionIndex);

                    // The response collection gets the same shapes keyed on
                    // response.offers_accepted, to match the response pipelines.
                    responseCollectionIndex = Document.parse("{\"predictor\":1,\"date_log\":1}");
                    responseCollection.createIndex(responseCollectionIndex);

                    responseCollectionIndex = Document.parse("{\"predictor\":1,\"response.offers_accepted.contextual_variable_one\":1,\"response.offers_accepted.contextual_variable_two\":1,\"response.offers_accepted.offer_name\":1,\"date_log\":1}");
                    responseCollection.createIndex(responseCollectionIndex);


                    responseCollectionIndex = Document.parse("{\"response.offers_accepted\":1}");
                    responseCollection.createIndex(responseCollectionIndex);

                    responseCollectionIndex = Document.parse("{\"predictor\":1, \"response.offers_accepted.contextual_variable_one\":1, \"response.offers_accepted.offer_name\":1, \"date_log\":1}");
                    responseCollection.createIndex(responseCollectionIndex);

                    responseCollectionIndex = Document.parse("{\"predictor\":1, \"response.offers_accepted.offer_name\":1, \"date_log\":1}");
                    responseCollection.createIndex(responseCollectionIndex);
            }
        }

        LOGGER.info("RollingEcosystemRewards:indexes:D002: Done...");

    }
    /**
     * Recomputes arm_reward for the options-store documents of the recommender described by
     * jsonParams. For each input option it finds the matching documents, then counts contacts in
     * the logging collection and accepted offers in the response collection for that offer, its
     * contextual variables and its training cell. It turns the counts into a reward and saves it
     * with updateOptionsInstance. Only the binaryThompson and epsilonGreedy approaches write
     * anything.
     */
    public void process(JSONObject jsonParams){
        // project_id is matched against the predictor field of every contact and response that is
        // counted.
        String project_id = Utilities.getProject(settings);

        Document docParams = Document.parse(jsonParams.toString());
        // Overwrites the inherited uuid, so getOptionsInstance, the options filter and the
        // epsilon_nominated updates at the end all use the uuid of these parameters.
        uuid = docParams.getString("uuid");
        LOGGER.debug("P================================================================================================");
        LOGGER.debug("RollingEcosystemRewards:process:I001:START: Process: "+project_id);
        if (docParams == null) {
            LOGGER.debug("P================================================================================================");
            LOGGER.error("RollingEcosystemRewards:process:E002:START: No valid parameter for uuid: "+dynamicSettings.toString());
            return;
        }

        // Without a randomisation object there is no approach to follow, so nothing is updated.
        if(!docParams.containsKey("randomisation")) {
            LOGGER.debug("P================================================================================================");
            LOGGER.error("RollingEcosystemRewards:process:E003:START: No valid structure for uuid: "+dynamicSettings.toString());
            return;
        }
        Document randomisation = (Document) docParams.get("randomisation");
        // Rebuilt on each call so the reward strategy follows this recommender's randomisation
        // settings.
        configureRewardStrategy(randomisation);

        Document contextual_variables = (Document) docParams.get("contextual_variables");
        String approach = randomisation.getString("approach");
        // epsilon stays 0 when it is not configured, which turns off the random override below.
        // DataTypeConversions lets it be stored as an int, a long or a double.
        double epsilon = 0;
        if(randomisation.containsKey("epsilon")){
            epsilon = (double) DataTypeConversions.getDoubleFromIntLong(randomisation.get("epsilon"));
        }
        // Holds the highest epsilonGreedy propensity seen in this call. It starts at 0 and is used
        // after the loop to choose the nominated options.
        double max_propensity = 0;

        LOGGER.debug("RollingEcosystemRewards:process:I001-1 approach: " + approach);


//      options
        JSONArray resultArrayOptions = getOptionsInstance(uuid);

        // Tabular training field specs are resolved once and reused for every option's training
        // cell stages.
        List<DynamicTrainingFields.TrainingFieldSpec> trainingSpecs = DynamicTrainingFields.resolveTabularSpecs(settings);
        // Loops over the input options from getOptionsInstance. Each entry must have a customer
        // value, because it is read before the customer-level check; the contextual variables are
        // optional.
        for (int j = 0; j < resultArrayOptions.length(); j++) {
            JSONObject optionObj = resultArrayOptions.getJSONObject(j);
            LOGGER.debug("RollingEcosystemRewards:process:LOOP:I002 option settings: "+optionObj.toString());

            boolean customerLevel=false;
            // A non-empty tracking_key means options are kept per customer, so the options filter
            // must also match this entry's customer.
            if(!contextual_variables.getString("tracking_key").isEmpty()){
                customerLevel=true;
            }

            String customerOption="";
            Object customerObj = optionObj.get("customer");
            if(customerLevel){

                // Both branches go through jsonValue, which quotes only values that are not
                // numbers or booleans; the branch changes nothing but trailing whitespace.
                if (customerObj.getClass().getName().contains("String")) {
                    customerOption = ",\"customer\": " + jsonValue(customerObj);
                } else {
                    customerOption = ",\"customer\": " + jsonValue(customerObj) + " ";
                }
            }

            // An absent contextual variable stays the empty string, which leaves that variable out
            // of the options filter and out of the contact and response matches.
            Object contextual_variable_one_inValue = "";
            if(optionObj.has("contextual_variable_one")) {
                contextual_variable_one_inValue = optionObj.get("contextual_variable_one");
            }

            String  oneSearch = "";
            if(!Objects.equals(contextual_variable_one_inValue, "")) {
                if(contextual_variable_one_inValue.getClass().getName().contains("String")){
                    oneSearch = ",\"contextual_variable_one\": "+jsonValue(contextual_variable_one_inValue);
                }else{
                    oneSearch = ",\"contextual_variable_one\": "+jsonValue(contextual_variable_one_inValue)+" ";
                }
            }

            Object contextual_variable_two_inValue = "";
            if(optionObj.has("contextual_variable_two")) {
                contextual_variable_two_inValue = optionObj.get("contextual_variable_two");
            }

            String  twoSearch = "";
            if(!Objects.equals(contextual_variable_two_inValue, "")) {
                if(contextual_variable_two_inValue.getClass().getName().contains("String")){
                    twoSearch = ",\"contextual_variable_two\": "+jsonValue(contextual_variable_two_inValue);
                }else{
                    twoSearch = ",\"contextual_variable_two\": "+jsonValue(contextual_variable_two_inValue);
                }
            }

            LOGGER.debug("RollingEcosystemRewards:process:LOOP ("+j+"):I001 Update options store: "+contextual_variable_one_inValue+" - "+contextual_variable_two_inValue);

            // The filter is JSON text made of uuid plus whichever of variable one, variable two
            // and customer are present. With uuid U, variable one north and numeric variable two 3
            // it reads {"uuid":"U","contextual_variable_one": "north","contextual_variable_two":
            // 3}.
            Document findOptions = Document.parse("{\"uuid\":" + JSONObject.quote(uuid) + oneSearch + twoSearch + customerOption + "}");
            LOGGER.debug("RollingEcosystemRewards:process:LOOP:I003 options pipeline: "+findOptions.toJson());
            // Reads from the nearest replica and fetches 1000 documents per batch, because one
            // input option can match many options-store documents.
            MongoCursor optionsDocs = getDynamicOptionsCollection().withReadPreference(ReadPreference.nearest()).find(findOptions).batchSize(1000).cursor();

            // available() counts only documents already fetched without blocking, so the logged
            // size can be smaller than the number of matches.
            LOGGER.debug("RollingEcosystemRewards:process:LOOP:I003 options size: "+optionsDocs.available());

            // The epsilon decision is made once per input option and applies to every options
            // document it matches. eg is set when the uniform draw r is at least epsilon: with
            // epsilon 0.2, r = 0.65 sets eg and r = 0.1 does not.
            boolean eg=false;
            if(epsilon>0){//do epsilon greedy
                double r = MathRandomizer.getRandomDoubleBetweenRange(0.0,1.0);
                double rm = epsilon;
                if(r >= rm){
                    //do randomisation, play.
                    eg=true;
                }
            }

            // With any other approach the cursor is never read, and nothing is written for this
            // option.
            if(approach.equals("binaryThompson") || approach.equals("epsilonGreedy")) {
                while (optionsDocs.hasNext()) {
                    Document optionsDoc = (Document) optionsDocs.next();

                    // A stored variable is used in the count matches only when the options
                    // document has it and the input option supplied a value for it.
                    Object contextual_variable_one = "";
                    if(optionsDoc.containsKey("contextual_variable_one") && !contextual_variable_one_inValue.equals("")) {
                        contextual_variable_one = optionsDoc.get("contextual_variable_one");
                    }

                    Object contextual_variable_two = "";
                    if(optionsDoc.containsKey("contextual_variable_two") && !contextual_variable_two_inValue.equals("")) {
                        contextual_variable_two = optionsDoc.get("contextual_variable_two");
                    }


                    // optionKey is matched against offer_name in the logged results and in the
                    // accepted responses.
                    Object option = "";
                    if(optionsDoc.containsKey("optionKey")) {
                        option = optionsDoc.get("optionKey");
                    }

                    // training_cell is normalised: missing, null, whitespace or the literal text
                    // null all become empty, and an empty cell adds no training cell stages to the
                    // pipelines.
                    String trainingCell = "";
                    if(optionsDoc.containsKey("training_cell") && optionsDoc.get("training_cell") != null) {
                        trainingCell = String.valueOf(optionsDoc.get("training_cell")).trim();
                        if ("null".equalsIgnoreCase(trainingCell)) {
                            trainingCell = "";
                        }
                    }


                    // Each approach branch below either replaces this value or skips the option
                    // with continue.
                    double arm_reward = 1;
                    if(approach.equals("binaryThompson")){
                        try {
                            // Prior shape parameters for this option and config; they are used
                            // when the option document holds no stored alpha or beta.
                            double alpha_zero = DynamicPriors.alphaZero(optionsDoc, randomisation);
                            double beta_zero = DynamicPriors.betaZero(optionsDoc, randomisation);
                            double probability = 0;
                            boolean learning_for_contacts=false;
                            boolean learning_for_responses=false;

                            try {
                                // The plugin is invoked with an empty object only to read its
                                // rewards flags. learning_for_contacts makes each contact count
                                // with its logged learning_reward instead of 1.
                                // learning_for_responses changes which response count feeds the
                                // success and fail counts. A reflection failure is rethrown and
                                // lands in the catch below, which skips the option.
                                JSONObject rewardsObj = (JSONObject) method.invoke(pluginClassObject,new JSONObject());
                                rewardsObj=rewardsObj.optJSONObject("rewards");
                                if(rewardsObj.has("learning_for_contacts")){
                                    learning_for_contacts=rewardsObj.getBoolean("learning_for_contacts");
                                }
                                if(rewardsObj.has("learning_for_responses")){
                                    learning_for_responses=rewardsObj.getBoolean("learning_for_responses");
                                }
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                throw new RuntimeException(e);
                            }

                            // These flags decide how each value is put into the pipeline
                            // placeholders: strings are wrapped in double quotes and anything else
                            // uses toString, so north becomes "north" while 3 stays 3.
                            boolean contextual_variable_one_isString=false;
                            boolean contextual_variable_two_isString=false;
                            boolean option_isString=false;
                            if(contextual_variable_one.getClass().getName().contains("String")){
                                contextual_variable_one_isString=true;
                            }
                            if(contextual_variable_two.getClass().getName().contains("String")){
                                contextual_variable_two_isString=true;
                            }
                            if(option.getClass().getName().contains("String")){
                                option_isString=true;
                            }

                            Document randomizationDocument = (Document) docParams.get("randomisation");

                            // Defaults are applied to the randomisation object inside docParams
                            // before the window settings are parsed. The object is read again
                            // afterwards so the values parsed are the ones with defaults applied.
                            Utilities.ensureRandomisationDefaults(docParams);
                            randomizationDocument = (Document) docParams.get("randomisation");

                            // processing_window is a span in milliseconds taken back from the
                            // current time, and processing_count keeps only the most recent
                            // contacts. decay_gamma above 1 turns on per-customer decay, and
                            // interaction_count caps what each customer contributes. The fallbacks
                            // 0, 0, 1.0 and 0 mean no window, no limit, no decay and no cap.
                            long processing_window = Utilities.parseRandomisationLong(randomizationDocument,
                                    "processing_window", 0L);
                            int processing_count = Utilities.parseRandomisationInt(randomizationDocument,
                                    "processing_count", 0);
                            double decay_gamma = Utilities.parseRandomisationDouble(randomizationDocument,
                                    "decay_gamma", 1.0);
                            int interaction_count = Utilities.parseRandomisationInt(randomizationDocument,
                                    "interaction_count", 0);

                            long x;
                            long y = 0l;
                            // y is the lower date bound in epoch milliseconds. With a window of
                            // 3600000 it is one hour before now, and it stays 0 when there is no
                            // time window.
                            if (processing_window > 0) {
                                x = (DateUtils.nowDateDate().getTime()) - processing_window;
                                y = new Date(x).getTime();
                            }

                            boolean timeWindow = false;
                            boolean countWindow = false;

                            LOGGER.debug("RollingEcosystemRewards:process:LOOP:I004 calendar: "+optionsDocs.available());
                            String calendar_pipeline = getCalendarPipeline(getCalendar(randomizationDocument));

                            String time_window = "";
                            // The contact window stages depend on the two settings. A window alone
                            // adds a date_log $gte y match. A count alone sorts newest first and
                            // keeps processing_count documents. Both apply the match before the
                            // sort and limit. With neither, the string stays empty and all
                            // matching contacts count. timeWindow and countWindow record which
                            // stages applied, for use by the response query.
                            if (processing_window > 0 && processing_count == 0) {
                                timeWindow = true;
                                time_window = "{\"$match\":{\"$or\":[" +
                                        "{\"date_log\":{\"$gte\": {\"$date\":" + y + "} }} " +
                                        "]" +
                                        "}},";
                            } else if (processing_window == 0 && processing_count > 0) {
                                countWindow = true;
                                time_window = "{\"$sort\":{\"date_log\":-1}},{\"$limit\":" + processing_count + "}, ";
                            } else if (processing_window > 0 && processing_count > 0) {
                                timeWindow = true;
                                countWindow = true;
                                time_window = "{\"$match\":{\"$or\":[" +
                                        "{\"date_log\":{\"$gte\": {\"$date\":" + y + "} }} " +
                                        "]" +
                                        "}},{\"$sort\":{\"date_log\":-1}},{\"$limit\":" + processing_count + "}, ";
                            }

                            // Stages from getCalendarPipeline come after the window stages, so
                            // they see only the contacts that are inside the window.
                            time_window += calendar_pipeline;
                            // Decay groups contacts by api_params.customer, summing
                            // learning_reward, and sets c = customer_count - 1. It then computes
                            // gamma^-c * (gamma^(c+1) - 1) / (gamma - 1), which equals 1 + 1/gamma
                            // + ... + 1/gamma^c. With gamma 2 and three contacts, c = 2 and the
                            // value is (1/4) * 7 / 1 = 1.75. With neither decay nor cap, each
                            // contact simply counts its own learning_reward without grouping.
                            if (decay_gamma > 1 && interaction_count == 0) {
                                //decayed count per customer, no cap
                                time_window += "{\"$group\":{\"_id\":\"$api_params.customer\",\"customer_count\":{\"$sum\":\"$learning_reward\"},\"date_log\":{\"$min\":\"$date_log\"} }},{\"$addFields\":{\"customer_count\":{\"$subtract\":[\"$customer_count\",1]}}},{\"$addFields\":{\"decayed_customer_count\":{\"$divide\":[{\"$multiply\":[{\"$pow\":[^gamma^,{\"$multiply\":[\"$customer_count\",-1]}]},{\"$subtract\":[{\"$pow\":[^gamma^,{\"$add\":[\"$customer_count\",1]}]},1]}]},{\"$subtract\":[^gamma^,1]}]}}},";
                                time_window = time_window.replace("^gamma^", String.valueOf(decay_gamma));
                            } else if (decay_gamma > 1 && interaction_count > 0) {
                                //decayed count per customer, capped at the interaction count
                                time_window += "{\"$group\":{\"_id\":\"$api_params.customer\",\"customer_count\":{\"$sum\":\"$learning_reward\"},\"date_log\":{\"$min\":\"$date_log\"} }},{\"$addFields\":{\"cap_customer_count\":{\"$cond\":[{\"$lte\":[\"$customer_count\",^max_interaction_count^]},\"$customer_count\",^max_interaction_count^]}}},{\"$addFields\":{\"cap_customer_count\":{\"$subtract\":[\"$cap_customer_count\",1]}}},{\"$addFields\":{\"decayed_customer_count\":{\"$divide\":[{\"$multiply\":[{\"$pow\":[^gamma^,{\"$multiply\":[\"$cap_customer_count\",-1]}]},{\"$subtract\":[{\"$pow\":[^gamma^,{\"$add\":[\"$cap_customer_count\",1]}]},1]}]},{\"$subtract\":[^gamma^,1]}]}}},";
                                // The placeholders are filled by plain text replacement. Here
                                // customer_count is first capped at interaction_count: with a cap
                                // of 2, a customer with five contacts gets c = 1, which gives 1 +
                                // 1/gamma.
                                time_window = time_window.replace("^max_interaction_count^", String.valueOf(interaction_count));
                                time_window = time_window.replace("^gamma^", String.valueOf(decay_gamma));
                            } else if (decay_gamma <=1 && interaction_count > 0) {
                                //count per customer capped at the interaction count, no decay
                                time_window += "{\"$group\":{\"_id\":\"$api_params.customer\",\"customer_count\":{\"$sum\":\"$learning_reward\"},\"date_log\":{\"$min\":\"$date_log\"} }},{\"$addFields\":{\"decayed_customer_count\":{\"$cond\":[{\"$lte\":[\"$customer_count\",^max_interaction_count^]},\"$customer_count\",^max_interaction_count^]}}},";
                                // Without decay, each customer counts min(customer_count,
                                // interaction_count), so with a cap of 2 five contacts count as 2.
                                // The gamma replace finds no placeholder in this text.
                                time_window = time_window.replace("^max_interaction_count^", String.valueOf(interaction_count));
                                time_window = time_window.replace("^gamma^", String.valueOf(decay_gamma));
                            } else {
                                //no cap and no decay
                                time_window += "{\"$addFields\":{\"decayed_customer_count\":\"$learning_reward\"}},";
                            }

                            // The final stage sums decayed_customer_count into count. When
                            // processing_count is set, it also keeps the earliest date_log of the
                            // counted contacts, as epoch milliseconds, in min_date. That value
                            // later bounds the response query.
                            if (processing_window > 0 && processing_count == 0) {
                                timeWindow = true;
                                time_window += "{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"}}}";
                            } else if (processing_window == 0 && processing_count > 0) {
                                countWindow = true;
                                time_window += "{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"},\"min_date\":{\"$min\":\"$date_log\"}}},{$addFields:{count:$count, min_date:{$toLong:$min_date}}}";
                            } else if (processing_window > 0 && processing_count > 0) {
                                timeWindow = true;
                                countWindow = true;
                                time_window += "{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"},\"min_date\":{\"$min\":\"$date_log\"}}},{$addFields:{count:$count, min_date:{$toLong:$min_date}}}";
                            } else {
                                time_window += "{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"}}}";
                            }


                            //contacts
                            String preMatch;
                            // ^project_id^ and the other caret placeholders are replaced after the
                            // pipeline is put together, so all three match variants share one
                            // substitution step.
                            preMatch = "{\"$match\":{\"predictor\":\"^project_id^\"}},";

                            // Empty unless a training cell is known and training fields are
                            // configured. Otherwise it holds the training field stages and a
                            // training_cell match, each ending in a comma so they fit between the
                            // stages here.
                            String trainingCellStages = trainingCellPipelineStages(trainingSpecs, trainingCell);
                            String learning_reward = "";
                            // With learning_for_contacts, each contact counts the learning_reward
                            // of its first final_result entry, or 1 when that is missing;
                            // otherwise every contact counts 1.
                            if(learning_for_contacts){
                                learning_reward = "{\"$addFields\":{\"learning_reward\":{\"$ifNull\":[\n" +
                                        "    {\"$arrayElemAt\":[\"$final_result.result.learning_reward\",0]}\n" +
                                        "    ,1\n" +
                                        "]}}},\n";
                            }else{
                                learning_reward = "{\"$addFields\":{\"learning_reward\":1}},\n";
                            }
                            // The default match is on offer name alone. It is kept whenever
                            // variable one is empty, whatever variable two holds, because both
                            // variants below require variable one.
                            String pipeline = "["+preMatch+trainingCellStages+"{\"$match\": {\"final_result\":{\"$elemMatch\":{\"result.offer_name\":^option^}}} },"+learning_reward+time_window+"]";

                            if (!Objects.equals(contextual_variable_one, "") && !Objects.equals(contextual_variable_two, "")) {
                                pipeline = "["+preMatch+trainingCellStages+"{\"$match\": {\"final_result\":{\"$elemMatch\":{\"result.contextual_variable_one\":^contextual_variable_one^, \"result.contextual_variable_two\":^contextual_variable_two^, \"result.offer_name\":^option^}}} },"+learning_reward+time_window+"]";
                            }

                            if (!Objects.equals(contextual_variable_one, "") && Objects.equals(contextual_variable_two, "")) {
                                pipeline = "["+preMatch+trainingCellStages+"{\"$match\": {\"final_result\":{\"$elemMatch\":{\"result.contextual_variable_one\":^contextual_variable_one^, \"result.offer_name\":^option^}}}}," + learning_reward+time_window+ "]";
                            }

                            pipeline = pipeline.replace("^project_id^", project_id);
                            if(contextual_variable_one_isString){
                                pipeline = pipeline.replace("^contextual_variable_one^", "\"" + contextual_variable_one + "\"");
                            }else{
                                pipeline = pipeline.replace("^contextual_variable_one^", contextual_variable_one.toString());
                            }

                            if(contextual_variable_two_isString){
                                pipeline = pipeline.replace("^contextual_variable_two^", "\"" + contextual_variable_two + "\"");
                            }else{
                                pipeline = pipeline.replace("^contextual_variable_two^", contextual_variable_two.toString());
                            }

                            if(option_isString){
                                pipeline = pipeline.replace("^option^", "\"" + option + "\"");
                            }else{
                                pipeline = pipeline.replace("^option^", option.toString());
                            }

                            LOGGER.debug("RollingEcosystemRewards:loggingCollection:LOOP:I006 logging pipeline: "+pipeline);

                            JSONObject dbObject = new JSONObject();
                            // Runs the contact count on the logging collection; the group has a
                            // null _id, so at most one row comes back.
                            JSONArray resultArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(getLoggingCollectionInstance(), pipeline);
                            if (resultArray.length() > 0) {
                                dbObject = resultArray.getJSONObject(0);
                            } else {
                                // No row means no matching contacts, and the option is skipped
                                // without updating its arm_reward.
                                continue;
                            }

                            // Starts at 1 in case the row has no count field. getInt reads the sum
                            // as an int, so a decayed total of 1.75 is read as 1.
                            double loggingCount = 1;
                            if (dbObject.has("count")) {
                                int result = dbObject.getInt("count");
                                loggingCount = (double) DataTypeConversions.getDoubleFromIntLong(result);
                            }

                            // The response query reuses time_window for one group that sums
                            // learning_reward into response_count_learning and counts documents
                            // into response_count.
                            time_window = "{\"$group\":{\"_id\":null,\"response_count_learning\":{\"$sum\":\"$learning_reward\"},\"response_count\":{\"$sum\":1}}}";
                            // When a count limit applied, y becomes the date of the earliest
                            // counted contact, so responses come from the same period as the
                            // limited contacts. With only a time window, y keeps the
                            // now-minus-window bound.
                            if ((countWindow || countWindow && timeWindow) && dbObject.has("min_date")) {
                                y = (long) dbObject.get("min_date");
                            }

                            // Responses get only a date_log lower bound; the per-customer decay,
                            // cap and count limit are never applied to them.
                            if (timeWindow || countWindow) {
                                time_window = "{\"$match\":{\"$or\":["+"{\"date_log\": {\"$gte\":{\"$date\":"+y+"} }} "+"]}},"+time_window;
                            }

                            //responses
                            learning_reward = "{\"$addFields\":{\"learning_reward\":{\"$ifNull\":[\n" +
                                    "    {\"$arrayElemAt\":[\"$response.offers_accepted.learning_reward\",0]}\n" +
                                    "    ,1\n" +
                                    "]}}},\n";

                            // Responses always take the learning_reward of the first accepted
                            // offer, or 1, whatever the plugin flags say. The three match variants
                            // mirror the contact ones, but on response.offers_accepted.
                            String pipelineResponse = "[{\"$match\":{\"predictor\":\"^project_id^\"}},"+ trainingCellStages +"{\"$match\": {\"response.offers_accepted\":{\"$elemMatch\":{\"offer_name\":^option^}}}}," + learning_reward+time_window +"]";

                            if (!Objects.equals(contextual_variable_one, "") && !Objects.equals(contextual_variable_two, "")) {
                                pipelineResponse = "[{\"$match\":{\"predictor\":\"^project_id^\"}},"+trainingCellStages+"{\"$match\": {\"response.offers_accepted\":{\"$elemMatch\":{\"contextual_variable_one\":^contextual_variable_one^, \"contextual_variable_two\":^contextual_variable_two^, \"offer_name\":^option^}}}}," + learning_reward + time_window+"]";
                            }

                            if (!Objects.equals(contextual_variable_one, "") && Objects.equals(contextual_variable_two, "")) {
                                pipelineResponse = "[{\"$match\":{\"predictor\":\"^project_id^\"}},"+trainingCellStages+ "{\"$match\": {\"response.offers_accepted\":{\"$elemMatch\":{\"contextual_variable_one\":^contextual_variable_one^, \"offer_name\":^option^}}}}," + learning_reward + time_window+ "]";
                            }
                            pipelineResponse = pipelineResponse.replace("^project_id^", project_id);

                            if(contextual_variable_one_isString){
                                pipelineResponse = pipelineResponse.replace("^contextual_variable_one^", "\"" + contextual_variable_one + "\"");
                            }else{
                                pipelineResponse = pipelineResponse.replace("^contextual_variable_one^", contextual_variable_one.toString());
                            }

                            if(contextual_variable_two_isString){
                                pipelineResponse = pipelineResponse.replace("^contextual_variable_two^", "\"" + contextual_variable_two + "\"");
                            }else{
                                pipelineResponse = pipelineResponse.replace("^contextual_variable_two^", contextual_variable_two.toString());
                            }

                            if(option_isString){
                                pipelineResponse = pipelineResponse.replace("^option^", "\"" + option + "\"");
                            }else{
                                pipelineResponse = pipelineResponse.replace("^option^", option.toString());
                            }

                            LOGGER.debug("RollingEcosystemRewards:loggingCollection:LOOP:I007 response pipeline: "+pipelineResponse);

                            dbObject = new JSONObject();
                            // A missing response row leaves both response counts at 0.
                            resultArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(getResponseCollectionInstance(), pipelineResponse);
                            if (resultArray.length() > 0) {
                                dbObject = resultArray.getJSONObject(0);
                            }
                            double responseCount =0;
                            double responseCountLearning = 0;
                            if (dbObject.has("response_count")) {

                                int result = dbObject.getInt("response_count");
                                responseCount = (double) DataTypeConversions.getDoubleFromIntLong(result);

                                int resultLearning = dbObject.getInt("response_count_learning");
                                responseCountLearning = (double) DataTypeConversions.getDoubleFromIntLong(resultLearning);

                            }

                                // The success and fail weights come from the randomisation config
                                // and are passed to the strategy together with the counts.
                                double success_reward = DynamicPriors.successReward(randomisation);
                                double fail_reward = DynamicPriors.failReward(randomisation);
                                boolean asymmetric_learning=false;

                                // Learning is asymmetric when exactly one of the two plugin flags
                                // is set.
                                if(learning_for_responses != learning_for_contacts){
                                    asymmetric_learning=true;
                                }

                                //cap responses at contacts unless learning is asymmetric
                                if(responseCount > loggingCount && !asymmetric_learning){
                                    // Example: 120 responses against 100 contacts with symmetric
                                    // learning gives responseCount 100; with asymmetric learning
                                    // it stays 120.
                                    responseCount = loggingCount;
                                }
                                // By default success is the learning-weighted response sum and
                                // fail is contacts minus that sum. Learning on contacts only
                                // switches success to the raw response count; learning on
                                // responses only switches fail to contacts minus the raw count.
                                // With 100 contacts, 30 responses and a learning sum of 25,
                                // contacts-only learning gives success 30 and fail 75.
                                double success_count = responseCountLearning;
                                if(learning_for_contacts & !learning_for_responses){
                                    success_count = responseCount;
                                }
                                double fail_count = loggingCount - responseCountLearning;
                                if (!learning_for_contacts & learning_for_responses){
                                    fail_count = loggingCount - responseCount;
                                }
                                // propensity is the observed response rate, 30 / 100 = 0.3 in the
                                // example above; it is 0 whenever either count is 0.
                                if (loggingCount > 0 && responseCount > 0) {
                                    probability = responseCount / loggingCount;
                                } else {
                                    probability = 0;
                                }

                                // applyBetaPosterior receives the option document and all four
                                // counts; alpha and beta are then read back from that document.
                                applyBetaPosterior(
                                        optionsDoc,
                                        randomisation,
                                        loggingCount,
                                        responseCount,
                                        success_count,
                                        fail_count
                                );

                                // Uses the alpha stored on the option document, or the prior when
                                // the document has none, and passes the value through clampShape;
                                // beta is handled the same way.
                                double alpha = DynamicPriors.clampShape(
                                        DynamicPriors.doubleFrom(optionsDoc, "alpha") == null
                                                ? alpha_zero
                                                : DynamicPriors.doubleFrom(optionsDoc, "alpha")
                                );
                                double beta = DynamicPriors.clampShape(
                                        DynamicPriors.doubleFrom(optionsDoc, "beta") == null
                                                ? beta_zero
                                                : DynamicPriors.doubleFrom(optionsDoc, "beta")
                                );

                                // propensity is written to the document that updateOptionsInstance
                                // saves, the same field that epsilonGreedy scoring and nomination
                                // read.
                                optionsDoc.put("propensity",probability);
                                // accuracy defaults to .0001 here unless the option document sets
                                // its own; it is the inverse cumulative accuracy argument of
                                // BetaDistribution.
                                double accuracy = .0001;
                                if (optionsDoc.containsKey("accuracy")) {
                                    accuracy = (double) DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("accuracy"));
                                }
                                BetaDistribution betaDouble = new BetaDistribution(alpha, beta, accuracy);
                                // The strategy gets the clamped shapes, the reward weights and the
                                // counts, and its result becomes arm_reward unless eg replaces it.
                                arm_reward = rewardStrategy.computeReward(
                                        alpha,
                                        beta,
                                        success_reward,
                                        fail_reward,
                                        loggingCount,
                                        responseCount
                                );
                            } catch (Exception e) {
                                // Any failure for this option, including a plugin reflection
                                // error, is logged and the option is skipped without an update.
                                e.printStackTrace();
                                LOGGER.error("RollingEcosystemRewards:E998:DynamicRecommenderCorpus: " + e.getMessage());
                                continue;
                            }

                    }
                    // epsilonGreedy counts up to the 1000 most recent contacts for the option,
                    // then counts responses since the earliest of those contacts.
                    if(approach.equals("epsilonGreedy")){
                        String contacts_pipeline = epsilonGreedyContactsPipeline(
                                contextual_variable_one.toString(),
                                contextual_variable_two.toString(),
                                project_id,
                                option.toString(),
                                trainingSpecs,
                                trainingCell
                        );

                        JSONObject dbObject = new JSONObject();
                        JSONArray resultArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(getLoggingCollectionInstance(), contacts_pipeline);
                        if (resultArray.length() > 0) {
                            dbObject = resultArray.getJSONObject(0);
                        } else {
                            continue;
                        }

                        double loggingCount = 0.0;
                        // The contact row must carry count and min_date. getInt and the long cast
                        // throw if either is missing or of another type, and the exception leaves
                        // process.
                        int result = dbObject.getInt("count");
                        loggingCount = (double) DataTypeConversions.getDoubleFromIntLong(result);

                        long min_contacts_date = (long) dbObject.get("min_date");


                        //responses
                        String responses_pipeline = epsilonGreedyResponsesPipeline(
                                contextual_variable_one.toString(),
                                contextual_variable_two.toString(),
                                project_id,
                                option.toString(),
                                min_contacts_date,
                                trainingSpecs,
                                trainingCell
                        );

                        dbObject = new JSONObject();
                        resultArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(getResponseCollectionInstance(), responses_pipeline);
                        double responseCount = 0;
                        if (resultArray.length() > 0) {
                            dbObject = resultArray.getJSONObject(0);
                            result = dbObject.getInt("count");
                            responseCount = (double) DataTypeConversions.getDoubleFromIntLong(result);
                        }

                        double probability;

                        // Responses are always capped at contacts here, so the rate is never above
                        // 1.
                        if (responseCount > loggingCount) {
                            responseCount = loggingCount;
                        }

                        // Only the first branch gives a non-zero rate; every other case sets 0.
                        if (loggingCount > 0 && responseCount > 0) {
                            probability = responseCount / loggingCount;
                        } else if (loggingCount > 0 && responseCount == 0) {
                            probability = 0;
                        } else if (loggingCount == 0 && responseCount == 0) {
                            probability = 0;
                        } else {
                            probability = 0;
                        }
                        // Keeps the highest rate of this call for the nomination step after the
                        // loop.
                        if(probability>max_propensity){
                            max_propensity=probability;
                        }
                        optionsDoc.put("propensity",probability);
                        // applyBetaPosterior is called here with only the two counts, and the
                        // strategy is given zero shapes and zero weights along with the counts.
                        applyBetaPosterior(optionsDoc, randomisation, loggingCount, responseCount);
                        arm_reward = rewardStrategy.computeReward(
                                0,
                                0,
                                0,
                                0,
                                loggingCount,
                                responseCount
                        );
                    }

                    // When the epsilon draw set eg, a uniform random value replaces the computed
                    // reward for every options document of this input option.
                    if(eg){
                        arm_reward=MathRandomizer.getRandomDoubleBetweenRange(0.0,1.0);
                    }

                    optionsDoc.put("arm_reward",arm_reward);
                    LOGGER.debug("RollingEcosystemRewards:updateOptions:UUID:D001: "+optionsDoc.get("uuid")+" update: "+optionsDoc.toString());

                    // Saves the updated document under its optionKey, with tsampling and both
                    // passed as they are.
                    updateOptionsInstance(optionsDoc.get("optionKey"), optionsDoc,"tsampling","both");

                    LOGGER.debug("RollingEcosystemRewards:updateOptions:UUID:D002: "+optionsDoc.get("uuid")+" update options: "+optionsDoc.get("optionKey")+" variable one: "+optionsDoc.get("contextual_variable_one")+" variable two: "+optionsDoc.get("contextual_variable_two"));

                }
            }
        }

        // Nomination runs after all options are done. Every option of the uuid is reset to
        // epsilon_nominated 0, then those whose propensity equals max_propensity are set to 1. The
        // reset must come first so earlier nominations do not remain. Ties nominate several
        // options, and when every rate is 0, all options with propensity 0 are nominated. score
        // searches only these options when it does not explore.
        if(approach.equals("epsilonGreedy")){
            getDynamicOptionsCollection().updateMany(new Document("uuid",uuid),new Document("$set",new Document("epsilon_nominated",0)));
            getDynamicOptionsCollection().updateMany(new Document("uuid",uuid).append("propensity", max_propensity),new Document("$set",new Document("epsilon_nominated",1)));

        }

        LOGGER.debug("P================================================================================================");

    }

    /**
     * Builds the extra pipeline text that limits documents to one training cell: the add-fields
     * stage from the specs, then a training_cell match, both ending in commas. It returns empty
     * when the cell is null or blank or when no training fields exist. Backslashes are escaped
     * before quotes so the new quote escapes are not doubled; the cell a"b is written as a\"b.
     */
    static String trainingCellPipelineStages(
            List<DynamicTrainingFields.TrainingFieldSpec> specs,
            String trainingCell) {
        if (trainingCell == null || trainingCell.isBlank()
                || !DynamicTrainingFields.hasTrainingFields(specs)) {
            return "";
        }
        String add = DynamicTrainingFields.mongoAddFieldsStage(specs);
        String escaped = trainingCell.replace("\\", "\\\\").replace("\"", "\\\"");
        return add + "{\"$match\":{\"training_cell\":\"" + escaped + "\"}},";
    }

    /**
     * Overload with no training cell filtering: it passes empty specs and an empty cell, so no
     * training cell stages are added.
     */
    static String epsilonGreedyContactsPipeline(String contextual_variable_one, String contextual_variable_two, String project_id, String option) {
        return epsilonGreedyContactsPipeline(
                contextual_variable_one,
                contextual_variable_two,
                project_id,
                option,
                java.util.List.of(),
                ""
        );
    }

    /**
     * Builds the epsilonGreedy contact count. It matches on predictor and an $elemMatch over
     * final_result for the offer name plus any non-empty contextual variables, then applies the
     * optional training cell stages. It keeps the newest 1000 contacts and adds learning_reward
     * (the first result's value, or 1). One group then sums count and keeps the earliest date_log
     * as min_date in epoch milliseconds. Values are inserted as quoted strings.
     */
    static String epsilonGreedyContactsPipeline(
            String contextual_variable_one,
            String contextual_variable_two,
            String project_id,
            String option,
            java.util.List<DynamicTrainingFields.TrainingFieldSpec> trainingSpecs,
            String trainingCell) {
        String pipeline = "";
        try {
            String con_var_one_match = "";
            String con_var_two_match = "";
            String con_match_stage = "";

            if (!contextual_variable_two.equals("")) {
                con_var_two_match = ",\"result.contextual_variable_two\":\"%s\"".formatted(contextual_variable_two);
            }
            if (!contextual_variable_one.equals("")) {
                con_var_one_match = ",\"result.contextual_variable_one\":\"%s\"".formatted(contextual_variable_one);
            }

            con_match_stage = ",\"final_result\":{\"$elemMatch\":{\"result.offer_name\":\"%s\" %s %s}}\n".formatted(option,con_var_one_match,con_var_two_match);
            String cellStages = trainingCellPipelineStages(trainingSpecs, trainingCell);

            // cellStages arrives with a trailing comma, which is removed, and a leading comma is
            // added so the stages follow the first $match in the array; for stages {A},{B} the
            // inserted text is ,{A},{B}.
            pipeline = ("[\n" +
                    "{\"$match\":{\n" +
                    "    \"predictor\":\"%s\"\n" +
                    "    %s\n" +
                    "}}\n" +
                    "%s\n" +
                    ",{\"$sort\":{\"date_log\":-1}}\n" +
                    ",{\"$limit\":1000}\n" +
                    ",{\"$addFields\":{\"learning_reward\":{\"$ifNull\":[\n" +
                    "                    {\"$arrayElemAt\":[\"$final_result.result.learning_reward\",0]}\n" +
                    "                    ,1\n" +
                    "]}}}\n" +
                    ",{\"$group\":{\n" +
                    "    \"_id\":\"None\"\n" +
                    "    ,\"count\":{\"$sum\":\"$learning_reward\"}\n" +
                    "    ,\"min_date\":{\"$min\":\"$date_log\"}\n" +
                    "}}\n" +
                    ",{\"$addFields\":{\"min_date\":{\"$toLong\":\"$min_date\"}}}\n" +
                    "]\n").formatted(
                            project_id,
                            con_match_stage,
                            cellStages.isEmpty() ? "" : "," + cellStages.replaceAll(",$", "")
                    );

        } catch (Exception e) {
            // Any error while building the text is logged, and the method returns the empty
            // string.
            LOGGER.error("RollingEcosystemRewards:epsilonGreedyContactsPipeline:E001: Unexpected error building epsilon greedy contacts pipeline: " + e.getMessage());
        }
        return pipeline;
    }

    /**
     * Overload with no training cell filtering: empty specs and an empty cell.
     */
    static String epsilonGreedyResponsesPipeline(String contextual_variable_one, String contextual_variable_two, String project_id, String option, long min_contacts_date) {
        return epsilonGreedyResponsesPipeline(
                contextual_variable_one,
                contextual_variable_two,
                project_id,
                option,
                min_contacts_date,
                java.util.List.of(),
                ""
        );
    }

    /**
     * Builds the epsilonGreedy response count. It matches predictor, an $elemMatch over
     * response.offers_accepted for the offer name and non-empty contextual variables, and date_log
     * at or after min_contacts_date in epoch milliseconds. Then come the same training cell stages
     * and a sum of each response's first learning_reward, or 1, as count. On any build error the
     * empty string is returned after logging.
     */
    static String epsilonGreedyResponsesPipeline(
            String contextual_variable_one,
            String contextual_variable_two,
            String project_id,
            String option,
            long min_contacts_date,
            java.util.List<DynamicTrainingFields.TrainingFieldSpec> trainingSpecs,
            String trainingCell) {
        String pipeline = "";
        try {
            String con_var_one_match = "";
            String con_var_two_match = "";
            String con_match_stage = "";

            if (!contextual_variable_two.equals("")) {
                con_var_two_match = ",\"contextual_variable_two\":\"%s\"".formatted(contextual_variable_two);
            }
            if (!contextual_variable_one.equals("")) {
                con_var_one_match = ",\"contextual_variable_one\":\"%s\"".formatted(contextual_variable_one);
            }

            con_match_stage = ",\"response.offers_accepted\":{\"$elemMatch\":{\"offer_name\":\"%s\" %s %s}}\n".formatted(option,con_var_one_match,con_var_two_match);
            String cellStages = trainingCellPipelineStages(trainingSpecs, trainingCell);

            pipeline = ("[\n" +
                    "{\"$match\":{\n" +
                    "    \"predictor\":\"%s\"\n" +
                    "    %s\n" +
                    "    ,\"date_log\":{\"$gte\":{\"$date\":%s}}\n" +
                    "}}\n" +
                    "%s\n" +
                    ",{\"$addFields\":{\"learning_reward\":{\"$ifNull\":[\n" +
                    "                    {\"$arrayElemAt\":[\"$response.offers_accepted.learning_reward\",0]}\n" +
                    "                    ,1\n" +
                    "]}}}\n" +
                    ",{\"$group\":{\n" +
                    "    \"_id\":\"None\"\n" +
                    "    ,\"count\":{\"$sum\":\"$learning_reward\"}\n" +
                    "}}\n" +
                    "]\n").formatted(
                            project_id,
                            con_match_stage,
                            min_contacts_date,
                            cellStages.isEmpty() ? "" : "," + cellStages.replaceAll(",$", "")
                    );


        } catch (Exception e) {
            LOGGER.error("RollingEcosystemRewards:epsilonGreedyResponsePipeline:E001: Unexpected error building epsilon greedy responses pipeline: " + e.getMessage());
        }
        return pipeline;
    }

    /**
     * Ranks the options-store entries that fit a scoring request. It matches options on uuid,
     * contextual variables, training cell, eligibility and whitelist filters, and customer. Each
     * option gets a value, a Beta sample for binaryThompson or a random value or stored propensity
     * for epsilonGreedy, which is multiplied by the plugin reward. Post-probability business logic
     * and rules are applied, and at most resultcount options are kept. The options go under
     * dynamic_engagement_options and the parameters under dynamic_engagement.
     */
    public JSONObject score(Document docParams, JSONObject params, String uuid, boolean update) {
        // Nanosecond start time for the lookup timing logged below, which is divided by 1000000 to
        // report milliseconds.
        double startTimePost = System.nanoTime();
        JSONArray dataArrayFinal = new JSONArray();
        JSONObject paramsCorpora = new JSONObject();
        String approach = params.getString("approach");

        Document contextual_variables = (Document) docParams.get("contextual_variables");
        Document randomisation = (Document) docParams.get("randomisation");
        // Rebuilt from this recommender's randomisation object, as in process.
        configureRewardStrategy(randomisation);

        // Any other approach goes straight to the empty, sorted result at the end.
        if(approach.equals("epsilonGreedy") || approach.equals("binaryThompson")){
            LOGGER.debug("epsilonGreedy/binaryThompson:D001:"+uuid+" - docParams size: "+docParams.size());
            if (getDynamicRecommenderCollection() != null) {
                try {

                    Object contextual_variable_one_inValue = "";
                    Object contextual_variable_two_inValue = "";
                    JSONObject in_params = params.getJSONObject("in_params");
                    // Contextual values come either as a positional value array, where index 0 is
                    // variable one and index 1 is variable two, or as named
                    // contextual_variable_one and contextual_variable_two entries.
                    if(in_params.has("input")) {
                        JSONArray inD = in_params.getJSONArray("input");
                        JSONArray inV = in_params.getJSONArray("value");
                        if(inV.length()>0){
                            contextual_variable_one_inValue = inV.get(0);
                        }
                        if(inV.length()>1){
                            contextual_variable_two_inValue = inV.get(1);
                        }
                    }else{

                        if(in_params.has("contextual_variable_one"))
                            contextual_variable_one_inValue = in_params.get("contextual_variable_one");
                        else
                            contextual_variable_one_inValue = "";
                        if(in_params.has("contextual_variable_two"))
                            contextual_variable_two_inValue = in_params.get("contextual_variable_two");
                        else
                            contextual_variable_two_inValue = "";
                    }

                    boolean customerLevel=false;
                    if(!contextual_variables.getString("tracking_key").isEmpty()){
                        customerLevel=true;
                    }

                     /*
                    * @String oneSearch: Search for contextual variable one at options store level
                     */

                    String  oneSearch = "";
                    if(!Objects.equals(contextual_variable_one_inValue, "")) {
                        if(contextual_variable_one_inValue.getClass().getName().contains("String")){
                            oneSearch = ",\"contextual_variable_one\": "+jsonValue(contextual_variable_one_inValue);
                        }else{
                            oneSearch = ",\"contextual_variable_one\": "+jsonValue(contextual_variable_one_inValue)+" ";
                        }
                    }
                     /*
                    * @String twoSearch: Search for contextual variable two at options store level
                     */

                    String  twoSearch = "";
                    if(!Objects.equals(contextual_variable_two_inValue, "")) {
                        if(contextual_variable_two_inValue.getClass().getName().contains("String")){
                            twoSearch = ",\"contextual_variable_two\": "+jsonValue(contextual_variable_two_inValue);
                        }else{
                            twoSearch = ",\"contextual_variable_two\": "+jsonValue(contextual_variable_two_inValue);
                        }
                    }

                    // These are warnings only: a configured variable name with no input value
                    // still runs the search, just without that filter.
                    if(oneSearch.isEmpty() && !contextual_variables.getString("contextual_variable_one_name").isEmpty()){
                        LOGGER.warn("RollingEcosystemRewards:W001: Contextual variable one configured in Dynamic Interaction configuration but not added to options store search. Check your configuration. in_params: "+in_params.toString());
                    }

                    if(twoSearch.isEmpty() && !contextual_variables.getString("contextual_variable_two_name").isEmpty()){
                        LOGGER.warn("RollingEcosystemRewards:W001: Contextual variable two configured in Dynamic Interaction configuration but not added to options store search. Check your configuration. in_params: "+in_params.toString());
                    }

                     /*
                    * @String customerOption: Customer option for partition level configuration in options store
                     */
                    String customerOption="";
                    // params must carry customer, because it is read before the tracking_key
                    // check.
                    Object customerObj = params.get("customer");

                    if(customerLevel) {
                        if (customerObj.getClass().getName().contains("String")) {
                            customerOption = ",\"customer\": " + jsonValue(customerObj);
                        } else {
                            customerOption = ",\"customer\": " + jsonValue(customerObj) + " ";
                        }
                    }

                    List<DynamicTrainingFields.TrainingFieldSpec> scoreTrainingSpecs =
                            DynamicTrainingFields.resolveTabularSpecs(settings);
                    // The request's training field values form a training cell; when one results,
                    // only options of that cell are matched.
                    JSONObject scoringValues = DynamicTrainingFields.scoringValuesFromParams(params, scoreTrainingSpecs);
                    String scoreTrainingCell = DynamicTrainingFields.buildTrainingCell(scoringValues, scoreTrainingSpecs);
                    String trainingCellSearch = "";
                    if (scoreTrainingCell != null && !scoreTrainingCell.isBlank()) {
                        trainingCellSearch = ",\"training_cell\": " + JSONObject.quote(scoreTrainingCell);
                    }

                    String dynamicEligibiltySearch="";
                    String whitelistSearch="";
                    boolean businessLogicPostProbability = false;
                    boolean rulesPostProbability = false;
                    JSONArray businessLogicPostProbabilityParams = new JSONArray();
                    JSONArray rulesPostProbabilityParams = new JSONArray();
                    JSONArray virtualVariables = new JSONArray();
                    Document projectionOptions = Document.parse("{}");
                    String sortField = "arm_reward";
                    // Virtual variables are computed first and stored in params under
                    // eligibilityRuleVirtualVariables, before the eligibility and whitelist
                    // filters are built from params. Any error is logged, whatever was set before
                    // it is kept, and scoring continues.
                    try {
                        virtualVariables = getDynamicEligibilityParams(params, "virtual_variables");
                        //pregenerate virtual variable maps
                        JSONObject eligibilityRuleVirtualVariables = new JSONObject();
                        if (virtualVariables.length() > 0) {
                            eligibilityRuleVirtualVariables = getRuleVirtualVariables(virtualVariables, params);
                            params.put("eligibilityRuleVirtualVariables", eligibilityRuleVirtualVariables);
                        }
                        dynamicEligibiltySearch = dynamicEligibilityFind(params);
                        whitelistSearch = dynamicWhitelistFind(params);
                        businessLogicPostProbabilityParams = getDynamicEligibilityParams(params, "business_logic_post_probability");
                        if (businessLogicPostProbabilityParams.length() > 0){
                            businessLogicPostProbability = true;
                        }
                        rulesPostProbabilityParams = getDynamicEligibilityParams(params, "rules_post_probability");
                        if(rulesPostProbabilityParams.length() > 0){
                            rulesPostProbability = true;
                        }
                        // Only the first projection entry is used to limit the fields returned for
                        // each option.
                        JSONArray projectionArray = getDynamicEligibilityParams(params, "projection");
                        if (projectionArray.length() > 0) {
                            String projectionString = projectionArray.getJSONObject(0).toString();
                            projectionOptions = Document.parse(projectionString);
                        }
                    } catch (Exception e){
                        LOGGER.warn("EcosystemMaster:loadCorporaDynamic:I010: Error processing dynamic eligibilty criteria Error: "+e.getMessage());
                    }
                    boolean eg=false;
                    String epsilonSearch = "";
                    // eg is set when the draw r is at least epsilon, and every option then gets a
                    // random value. Otherwise only the options flagged epsilon_nominated by
                    // process are searched, each valued by its stored propensity. randomisation
                    // must hold epsilon for this approach.
                    if(approach.equals("epsilonGreedy")){
                        double r = MathRandomizer.getRandomDoubleBetweenRange(0.0,1.0);
                        double rm = (double) DataTypeConversions.getDoubleFromIntLong(randomisation.get("epsilon"));
                        if(r >= rm){
                            eg=true;
                        }else{
                            epsilonSearch = ",\"epsilon_nominated\": 1";
                        }
                    }

                    eligibilityLogging(params,"options store mongo find string: {\"uuid\":" + JSONObject.quote(uuid) + oneSearch + twoSearch + trainingCellSearch + dynamicEligibiltySearch + whitelistSearch + customerOption +"}");
                    // The logged string and the filter are built from the same parts in the same
                    // order.
                    Document findOptions = Document.parse("{\"uuid\":" + JSONObject.quote(uuid) + oneSearch + twoSearch + trainingCellSearch + dynamicEligibiltySearch + whitelistSearch + customerOption + "}");
                    MongoCursor optionsDocs = getOptionsCursorInstance(findOptions, projectionOptions);

                    double endTimePost = System.nanoTime();
                    LOGGER.info("EcosystemMaster:loadCorporaDynamic:I001-01:optionsDocs:UUID: " + uuid + " time in ms: " + String.valueOf((endTimePost - startTimePost)/1000000));
                    int i=0;
                    while (optionsDocs.hasNext()) {
                        Document optionsDoc = (Document) optionsDocs.next();
                        eligibilityLogging(params,"============================options store loop for option: "+optionsDoc.getString("optionKey")+"============================");
                        // Starts at 1, and keeps that value if the Beta sampling fails.
                        double sample = 1;

                        if(approach.equals("binaryThompson")){
                            try {
                                // Shapes come from the option document, or from the priors when it
                                // has none. They are clamped as in process and written back so the
                                // returned options show the values that were sampled from.
                                double alpha = DynamicPriors.clampShape(
                                        DynamicPriors.doubleFrom(optionsDoc, "alpha") == null
                                                ? DynamicPriors.alphaZero(optionsDoc, randomisation)
                                                : DynamicPriors.doubleFrom(optionsDoc, "alpha")
                                );
                                double beta = DynamicPriors.clampShape(
                                        DynamicPriors.doubleFrom(optionsDoc, "beta") == null
                                                ? DynamicPriors.betaZero(optionsDoc, randomisation)
                                                : DynamicPriors.doubleFrom(optionsDoc, "beta")
                                );
                                optionsDoc.put("alpha", alpha);
                                optionsDoc.put("beta", beta);

                                // accuracy defaults to .001 here unless the option document sets
                                // its own.
                                double accuracy = .001;
                                if (optionsDoc.containsKey("accuracy")) {
                                    accuracy = (double) DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("accuracy"));
                                }
                                BetaDistribution betaDouble = new BetaDistribution(alpha, beta, accuracy);
                                // A random draw from Beta(alpha, beta); with alpha 3 and beta 7
                                // the draws centre on a mean of 0.3.
                                sample = betaDouble.sample();                           //Bayesian version..
                            }catch (Exception e){
                                e.printStackTrace();
                                LOGGER.error("EcosystemMaster:E998:DynamicRecommenderCorpus: "+e.getMessage());
                            }
                        }else{
                          // For epsilonGreedy, exploring gives a uniform random value and
                          // exploiting uses the propensity that process stored.
                          if(eg){
                              sample = MathRandomizer.getRandomDoubleBetweenRange(0.0,1.0);
                          }else{
                              sample = (double) DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("propensity"));
                          }
                        }


                        double reward = 1;
                        double learning_reward = 1;
                        try {
                            // The plugin sees the current option and the results so far through
                            // params, and returns rewards.reward and rewards.learning_reward, each
                            // 1 when absent. A reflection error is rethrown and ends the loop in
                            // the outer catch.
                            params.put("optionsDoc", optionsDoc);
                            params.put("dataArrayFinal", dataArrayFinal);
                            JSONObject rewardsObj = (JSONObject) method.invoke(pluginClassObject,params);
                            rewardsObj = rewardsObj.optJSONObject("rewards");

                            if(rewardsObj.has("reward"))
                                reward = rewardsObj.getDouble("reward");
                            if(rewardsObj.has("learning_reward"))
                                learning_reward = rewardsObj.getDouble("learning_reward");
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new RuntimeException(e);
                        }
                        // Example: a sample of 0.4 and a reward of 2 give arm_reward 0.8.
                        sample = sample * reward;
                        optionsDoc.put("arm_reward",sample);
                        optionsDoc.put("learning_reward",learning_reward);

                        eligibilityLogging(params,"propensity for "+optionsDoc.getString("optionKey")+" :"+sample);

                        boolean ruleFilter = false;
                        try {
                            if (businessLogicPostProbability) {
                                eligibilityLogging(params,"============================Start business logic calculation====================================");

                                for (int b = 0; b < businessLogicPostProbabilityParams.length(); b++) {
                                    JSONObject businessLogicPostProbabilityParam = businessLogicPostProbabilityParams.getJSONObject(b);
                                    eligibilityLogging(params,"Adding business logic values to params");
                                    // Each business logic entry recomputes business_logic_results
                                    // from the option and its sample. A sort_field entry switches
                                    // ranking to that result, which is copied onto the option
                                    // document, and the switch stays in force for every later
                                    // option in this call.
                                    params = getBusinessLogicValues(params,businessLogicPostProbabilityParam,optionsDoc, sample,null);

                                    eligibilityLogging(params,"Calculated business logic values: " + params.get("business_logic_results").toString());
                                    if (businessLogicPostProbabilityParam.has("sort_field")) {
                                        sortField = businessLogicPostProbabilityParam.getString("sort_field");
                                        eligibilityLogging(params,"Changing sort field from arm_reward to: " + sortField);
                                        optionsDoc.put(sortField, params.getJSONObject("business_logic_results").getDouble(sortField));
                                    }
                                }
                                eligibilityLogging(params,"============================Completed business logic calculation====================================");

                            }

                            if (rulesPostProbability) {
                                eligibilityLogging(params,"============================Start post probability rules calculation====================================");

                                params.put("optionsDoc", optionsDoc);

                                // Rules are checked in order and the first unmet one filters the
                                // option out, so all of them must hold for the option to be kept.
                                for (int r=0; r < rulesPostProbabilityParams.length(); r++) {
                                    JSONObject rulesPostProbabilityParam = rulesPostProbabilityParams.getJSONObject(r);
                                    if (checkRuleCondition(rulesPostProbabilityParam,params)) {
                                        continue;
                                    } else {
                                        ruleFilter = true;
                                        eligibilityLogging(params,"Rule condition not met, offer will not be added to output array: "+rulesPostProbabilityParam.toString());
                                        eligibilityLogging(params,"============================Completed post probability rules calculation====================================");

                                        break;
                                    }
                                }
                                if (!ruleFilter) {
                                    eligibilityLogging(params,"All post probability rule conditions met, offer is eligible to be added to output array");
                                }
                                eligibilityLogging(params,"============================Completed post probability rules calculation====================================");

                            }
                        } catch (Exception e){
                            // An error in either step is logged, and the option is still
                            // considered unless a rule had already filtered it.
                            LOGGER.error(
                                    "EcosystemMaster:I011:loadCorporaDynamic: Error processing post probability dynamic eligibility criteria" + e
                                            .getMessage());

                        }

                        if (!ruleFilter) {
                            // resultcount defaults to 10000 unless in_params sets it.
                            int resultcount = 10000;
                            if(in_params.has("resultcount")){
                                resultcount = in_params.getInt("resultcount");
                                eligibilityLogging(params,"result_count set in in_params. Only the top "+resultcount+" offers will be returned");
                            }

                            // When the array is full, the option is added only if it beats some
                            // entry. It is appended, the array is sorted descending on sortField,
                            // and the entry at index resultcount, the lowest, is removed. With
                            // resultcount 3 holding 0.9, 0.5 and 0.2, an option at 0.6 leaves 0.9,
                            // 0.6 and 0.5.
                            if (dataArrayFinal.length() >= resultcount) {
                                for (int x=0; x < resultcount; x++) {
                                    if (optionsDoc.getDouble(sortField) > dataArrayFinal.getJSONObject(x)
                                            .getDouble(sortField)){
                                        dataArrayFinal.put(optionsDoc);
                                        dataArrayFinal = JSONArraySort.sortArray(
                                                dataArrayFinal,
                                                sortField,
                                                "double",
                                                "d"
                                        );
                                        dataArrayFinal.remove(resultcount);
                                        eligibilityLogging(params,sortField + " value of " + optionsDoc.getDouble(sortField) + "greater than lowest value currently in array, adding offer to array");
                                        break;
                                    }
                                }
                                eligibilityLogging(params,sortField + " value of " + optionsDoc.getDouble(sortField) + "too low to add offer to array");
                            } else {
                                eligibilityLogging(params,"Less than "+resultcount+" offers in array, adding offer to array");
                                // Until the array is full, options are placed at index i, which
                                // counts the options kept so far and is logged at the end.
                                dataArrayFinal.put(i,optionsDoc);
                                i++;
                                if (i == resultcount) {
                                    dataArrayFinal = JSONArraySort.sortArray(
                                            dataArrayFinal,
                                            sortField,
                                            "double",
                                            "d"
                                    );
                                }
                            }
                        }
                        // Sorting after every option keeps the array in descending sortField order
                        // from one iteration to the next.
                        dataArrayFinal = JSONArraySort.sortArray(dataArrayFinal, sortField, "double", "d");
                    }
                    // These entries are set again after the approach block, which replaces them.
                    paramsCorpora.put("dynamic_engagement_options", new JSONObject().put("data", dataArrayFinal));
                    paramsCorpora.put("dynamic_engagement", new JSONObject().put("data", docParams));
                    eligibilityLogging(params,"Prefiltered options store: "+dataArrayFinal.toString());
                    LOGGER.info("EcosystemMaster:loadCorporaDynamic:I003:UUID: "+uuid+" Options to test: "+String.valueOf(i));

                } catch (Exception e) {
                    // Any error, including a plugin reflection failure, ends the loop, and the
                    // options collected so far are still returned.
                    e.printStackTrace();
                }
            }
        }
        // The final order is always by arm_reward, even when business logic chose another
        // sortField.
        dataArrayFinal = JSONArraySort.sortArray(dataArrayFinal, "arm_reward", "double", "d");
        paramsCorpora.put("dynamic_engagement_options", new JSONObject().put("data", dataArrayFinal));
        paramsCorpora.put("dynamic_engagement", new JSONObject().put("data", docParams));
        LOGGER.debug("score:D005:"+uuid+" - Scoring Done");
        return paramsCorpora;
    }

}
