/*
 * Refreshes the stored per-option bandit parameters of one dynamic engagement deployment. It
 * counts how often each option was logged and how often it was accepted in recent interactions.
 * The constructor loads GlobalSettings into a static field and opens the logging, response and
 * calendar collections. It also takes the options collection, the recommender collection and the
 * uuid from the corpora list, and indexes and process both rely on these being set first. process
 * reads the recommender definition, walks each stored option, builds aggregation pipelines as JSON
 * text from window, calendar and decay settings, turns the two counts into new alpha, beta and
 * propensity values, draws an arm reward and upserts the option back. Collections and settings are
 * static, so all instances share whatever the last constructor assigned.
 */
package com.jalvelio.runtime;

import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerFind;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.UpdateOptions;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state holds the dynamic_engagement corpus entry and its uuid. The collection handles
 * and settings are static and are replaced each time an instance is built.
 */
public class RollingMaster {
    private static final Logger LOGGER = LogManager.getLogger(RollingMaster.class.getName());
    /**
     * Holds the corpora entry of type dynamic_engagement and stays an empty object when there is
     * none. indexes then skips the recommender-specific indexes, and process needs this entry to
     * contain a uuid.
     */
    private JSONObject dynamicSettings = new JSONObject();
    public ConnectionFactory settingsConnection;

    /**
     * Options store: one document per option, carrying alpha, beta, the priors, arm_reward and the
     * contextual keys. process reads these documents and upserts them.
     */
    static MongoCollection mongoDynamicOptions;
    /**
     * Recommender definitions; the document whose uuid matches supplies the randomisation and
     * contextual_variables settings.
     */
    static MongoCollection mongoDynamicRecommender;
    /**
     * Logging collection; for each option, process counts entries whose final_result lists that
     * offer.
     */
    static MongoCollection loggingCollection;
    /**
     * Response collection; for each option, process counts entries whose offers_accepted list
     * includes that offer.
     */
    static MongoCollection responseCollection;
    /**
     * Calendar definitions, looked up by name to restrict which logs are counted.
     */
    static MongoCollection mongoCalendar;

    /**
     * Set from the dynamic_engagement corpus and used to select option documents. The recommender
     * lookup reads the same value through dynamicSettings.
     */
    String uuid = "";
    static GlobalSettings settings;

    /**
     * Settings must be loaded before any getter below is used. A failure while loading them is
     * rethrown unchecked, so construction stops there.
     */
    RollingMaster(){
        try {
            settings = new GlobalSettings();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        LOGGER.info("RollingMaster:RollingMaster:I001");
        this.settingsConnection = new ConnectionFactory();
        // These assignments go to static fields, so every existing instance switches to the
        // handles opened here.
        this.loggingCollection = settingsConnection.connectMongoDB(settings.getLoggingDatabase(), settings.getLoggingCollection());
        this.responseCollection = settingsConnection.connectMongoDB(settings.getLoggingDatabase(), settings.getLoggingCollectionResponse());
        // The calendar collection lives in a fixed database and collection, independent of the
        // settings.
        this.mongoCalendar = settingsConnection.connectMongoDB("ecosystem_meta", "calendar");
        // ERD setup
        JSONArray corpora = settings.getCorpora();
        JSONObject corporaOne;
        // Without corpora, the options and recommender handles stay null, the uuid stays empty and
        // dynamicSettings stays empty.
        if(corpora != null){
            // If several entries share a type, the last one wins, because each match overwrites
            // the field.
            for(int j = 0; j < corpora.length(); j++) {
                corporaOne = (JSONObject)corpora.get(j);
                if(corporaOne.getString("type").equals("dynamic_engagement_options")) {
                    mongoDynamicOptions = settingsConnection.connectMongoDB(ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                }
                if(corporaOne.getString("type").equals("dynamic_engagement")) {
                    mongoDynamicRecommender = settingsConnection.connectMongoDB(ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                    dynamicSettings = corporaOne;
                    uuid = corporaOne.getString("uuid");
                }
            }
            LOGGER.info("EcosystemMaster:I001-001:Setup dynamic corpora");
        }
    }

    /**
     * Returns the uuid of the last dynamic_engagement entry, or null when there is no such entry
     * or no corpora. The corpora come from the static settings field, so a RollingMaster must
     * already have been constructed to fill it.
     */
    public static String checkCorpora(GlobalSettings esettings){
        // ERD setup
        JSONArray corpora = settings.getCorpora();
        JSONObject corporaOne;
        String uuid = null;
        if(corpora != null){
            for(int j = 0; j < corpora.length(); j++){
                corporaOne = (JSONObject)corpora.get(j);
                if(corporaOne.getString("type").equals("dynamic_engagement_options")) {
                }
                if(corporaOne.getString("type").equals("dynamic_engagement")) {
                    uuid = corporaOne.getString("uuid");
                }
            }
        }
        return uuid;
    }

    /**
     * Formats the current time with the long localized English style in the system default zone.
     */
    public static String nowDate() {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG)
                .withLocale( Locale.ENGLISH )
                .withZone( ZoneId.systemDefault() );
        ZonedDateTime instant = ZonedDateTime.now();
        return formatter.format( instant );
    }

    /**
     * CREATE SOME INDEXES IF YOU WANT FASTER LOADING
     */
    public void indexes(){
        LOGGER.info("================================================================================================");
        LOGGER.info("RollingMaster:INDEXES: Note that this process could take a while if your collections are big.");
        LOGGER.info("================================================================================================");
        // Ascending single-field indexes on uuid and date_log, then a compound index. In MongoDB,
        // creating an index that already exists with the same keys leaves it in place, so
        // rerunning is harmless.
        Document loggingCollectionIndex = Document.parse("{\"uuid\":1}");
        loggingCollection.createIndex(loggingCollectionIndex);
        loggingCollectionIndex = Document.parse("{\"date_log\":1}");
        loggingCollection.createIndex(loggingCollectionIndex);
        loggingCollectionIndex = Document.parse("{\"stats.predictor\":1, \"params.value\": 1, \"date_log\": 1, \"cache\": 1}");
        loggingCollection.createIndex(loggingCollectionIndex);

        // The recommender-specific indexes are built only when a dynamic_engagement corpus was
        // configured and its definition document exists.
        if(dynamicSettings.has("uuid")) {
            Document findParams = Document.parse("{\"uuid\":\"" + dynamicSettings.getString("uuid") + "\"}");
            Document docParams = (Document) mongoDynamicRecommender.find(findParams).first();
            if(docParams != null){
                Document randomisation = (Document)docParams.get("randomisation");
                Document contextual_variables = (Document)docParams.get("contextual_variables");
                String approach = randomisation.getString("approach"); // binaryThompson //binaryUCB //contextualThompson //multiArmBandit
                LOGGER.info("Indexes for: \n" + contextual_variables.toJson());

                // Fields mirror the predictor, final_result element and date_log filters that
                // process sends to the logging collection.
                loggingCollectionIndex = Document.parse("{\"predictor\":1, \"final_result.result.contextual_variable_one\":1, \"final_result.result.contextual_variable_two\":1, \"final_result.result.offer_name\":1, \"date_log\":1}");
                loggingCollection.createIndex(loggingCollectionIndex);

                // Fields mirror the predictor, offers_accepted element and date_log filters used
                // for the response count.
                Document responseCollectionIndex = Document.parse("{\"predictor\":1, \"response.offers_accepted.contextual_variable_one\":1, \"response.offers_accepted.contextual_variable_two\":1, \"response.offers_accepted.offer_name\":1, \"date_log\":1}");
                responseCollection.createIndex(responseCollectionIndex);
            }
        }
    }


    /**
     * FIND THE LOGS
     */
    public void process(){
        // The deployment id fills the project_id placeholder, so only logs and responses of this
        // predictor are counted.
        String project_id = settings.getProjectDeploymentID();
        LOGGER.debug("RollingMaster:process:I001:START: Process: " + settings.getProjectDeploymentID());

        // The definition document, its randomisation and its contextual_variables are dereferenced
        // without null checks, so all of them must exist.
        Document findParams = Document.parse("{\"uuid\":\"" + dynamicSettings.getString("uuid") + "\"}");
        Document docParams = (Document) mongoDynamicRecommender.find(findParams).first();
        Document randomisation = (Document)docParams.get("randomisation");
        Document contextual_variables = (Document)docParams.get("contextual_variables");
        // Only binaryThompson and epsilonGreedy lead into the update loop below; for any other
        // approach the options are read but never changed.
        String approach = randomisation.getString("approach"); // binaryThompson //binaryUCB //contextualThompson //multiArmBandit

        // a) 1st level we list all the offers / coupons
        // b) for each offer only in the recent time-frame we query the logging for zero/one totals this is used for the
        //    offers/coupons counts
        // c) use the binary model to generate new conversion rates based on the default
        // d) use the binary model to generate new offer accepted posteriors as well

        // step a)
        String pipelineOptions = "[{$match:{\"uuid\": \"" + uuid + "\"}}]";
        // Fetches every option document of this uuid. Each one supplies the contextual values and
        // customer that filter the inner lookup.
        JSONArray resultArrayOptions = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(mongoDynamicOptions, pipelineOptions);
        int i = 0;
        int end = resultArrayOptions.length();
        for (int j = i; j < end; j++) {
            JSONObject optionObj = resultArrayOptions.getJSONObject(j);
            LOGGER.debug("RollingMaster:process:LOOP:I002 Process Option: " + optionObj.toString());
            // An empty string marks an absent contextual value. Later checks compare against it to
            // decide whether the variable takes part in the filters.
            Object contextual_variable_one_inValue = "";
            if(optionObj.has("contextual_variable_one")) {
                contextual_variable_one_inValue = optionObj.get("contextual_variable_one");
            }
            Object contextual_variable_two_inValue = "";
            if(optionObj.has("contextual_variable_two")) {
                contextual_variable_two_inValue = optionObj.get("contextual_variable_two");
            }
            LOGGER.debug("================================================================================================");
            LOGGER.debug("RollingMaster:process:LOOP (" + j + "):I001 Update options store: " + contextual_variable_one_inValue + " - " + contextual_variable_two_inValue);
            LOGGER.debug("================================================================================================");
            //  run for contextual_variable_one
            //  run for contextual_variable_two
            //  run for both contextual variables
            //
            //  step b) for each remove from pipeline for ecosystem_logging to enable the counts // 0/1
            //  use the uuid, and the varying contextual_variables
            //  Also remember that we have customer & non-customer level approaches (and indexes/optionId paths also)
            double success_reward = (double)DataTypeConversions.getDoubleFromIntLong(randomisation.get("success_reward"));
            double fail_reward = (double)DataTypeConversions.getDoubleFromIntLong(randomisation.get("fail_reward"));

            boolean customerLevel = false;
            // A non-empty tracking_key switches to customer-level options. The option's customer
            // value then joins the filter, so the option must carry a customer field, or get
            // throws.
            if(!contextual_variables.getString("tracking_key").isEmpty()){
                customerLevel = true;
            }
            // UUID CATCHES
            //
            String oneSearch = "";
            // Strings are quoted and other values are inserted raw, so the filter keeps the stored
            // type. For example, 5 yields "contextual_variable_one": 5, while A yields
            // "contextual_variable_one": "A".
            if(!Objects.equals(contextual_variable_one_inValue, "")){
                if(contextual_variable_one_inValue.getClass().getName().contains("String")) {
                    oneSearch = ",\"contextual_variable_one\": \"" + contextual_variable_one_inValue + "\"";
                }else{
                    oneSearch = ",\"contextual_variable_one\": "+ contextual_variable_one_inValue + " ";
                }
            }

            String twoSearch = "";
            if(!Objects.equals(contextual_variable_two_inValue, "")){
                if(contextual_variable_two_inValue.getClass().getName().contains("String")) {
                    twoSearch = ",\"contextual_variable_two\": \"" + contextual_variable_two_inValue + "\"";
                }else{
                    twoSearch = ",\"contextual_variable_two\": "+ contextual_variable_two_inValue;
                }
            }

            String customerOption = "";
            if(customerLevel) {
                Object customerObj = optionObj.get("customer");
                if(customerObj.getClass().getName().contains("String")) {
                    customerOption = ",\"customer\": \"" + customerObj + "\"";
                }else{
                    customerOption = ",\"customer\": "+ customerObj + " ";
                }
            }
            // For an option holding only contextual_variable_one A, this gives
            // {"uuid":"<uuid>","contextual_variable_one": "A"}. The same object is later reused as
            // the upsert filter.
            Document findOptions = Document.parse("{\"uuid\":\"" + uuid + "\"" + oneSearch + twoSearch + customerOption  + "}");

            LOGGER.debug("RollingMaster:process:LOOP:I003 options pipeline: " + findOptions.toJson());
            // Reads from the nearest replica set member, at most 1000 documents fetched in batches
            // of 200.
            MongoCursor optionsDocs = mongoDynamicOptions.withReadPreference(ReadPreference.nearest()).find(findOptions).batchSize(200).limit(1000).cursor();
            LOGGER.debug("RollingMaster:process:LOOP:I003 options size: " + optionsDocs.available());
            // eg is decided once per outer option, so every document matched by this filter shares
            // the same epsilon greedy outcome.
            boolean eg = false; // epsilon greedy;
            if(approach.equals("epsilonGreedy")) {
                double r = MathRandomizer.getRandomDoubleBetweenRange(0.0, 1.0);
                double rm = (double)DataTypeConversions.getDoubleFromIntLong(randomisation.get("epsilon"));
                // eg is set when the draw is at least epsilon. With epsilon 0.1, a draw of 0.95
                // gives random rewards, while a draw of 0.05 keeps arm_reward at 1.
                if (r >= rm){
                    eg = true;
                }
            }
            if(approach.equals("binaryThompson") || approach.equals("epsilonGreedy")) {
                JSONArray operationList = new JSONArray();
                int optionIndex = 0;
                while (optionsDocs.hasNext()){

                    Document optionsDoc = (Document)optionsDocs.next();
                    Object contextual_variable_one = "";
                    // A contextual value is copied only when the outer option had one, so the
                    // counting pipelines filter on the same variables as the options filter.
                    if(optionsDoc.containsKey("contextual_variable_one") && !contextual_variable_one_inValue.equals("")) {
                        contextual_variable_one = optionsDoc.get("contextual_variable_one");
                    }
                    Object contextual_variable_two = "";
                    if(optionsDoc.containsKey("contextual_variable_two") && !contextual_variable_two_inValue.equals("")) {
                        contextual_variable_two = optionsDoc.get("contextual_variable_two");
                    }
                    // The value matched against offer_name comes from optionKey and is read only
                    // when the document has an option field; otherwise it stays empty.
                    Object option = "";
                    if(optionsDoc.containsKey("option")) {
                        option = optionsDoc.get("optionKey");
                    }
                    // A reward of 1 is kept for epsilon greedy rounds where eg is false.
                    double arm_reward = 1;
                    if(approach.equals("binaryThompson")) {
                        try {
                            // The current posterior and the priors. Each refresh rebuilds the
                            // posterior from alpha_zero and beta_zero, so counts are not added
                            // twice across runs.
                            double alpha = (double)DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("alpha"));
                            double beta = (double)DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("beta"));
                            double alpha_zero = (double)DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("alpha_zero"));
                            double beta_zero = (double)DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("beta_zero"));
                            // The propensity stays 0 unless both logs and responses are found.
                            double probability =  0;
                            // count - response_count ||| logging count
                            // setup queries/counts
                            boolean contextual_variable_one_isString = false;
                            boolean contextual_variable_two_isString = false;
                            boolean option_isString = false;
                            if(contextual_variable_one.getClass().getName().contains("String")){ contextual_variable_one_isString = true; }
                            if(contextual_variable_two.getClass().getName().contains("String")){ contextual_variable_two_isString = true; }
                            if(option.getClass().getName().contains("String")){ option_isString = true; }

                            Document randomizationDocument = (Document)docParams.get("randomisation");
                            JSONObject calendar = new JSONObject();
                            String calendarName = "";
                            try {
                                calendarName = randomizationDocument.getString("calendar");
                                // none, {} or a missing calendar collection disable the calendar,
                                // and the put changes only the in-memory document. Otherwise the
                                // first calendar with that name is used. A missing setting or
                                // unknown name throws here, and the catch leaves the calendar
                                // empty.
                                if (calendarName.equalsIgnoreCase("none") || calendarName.equalsIgnoreCase("{}") || mongoCalendar == null) {
                                    randomizationDocument.put("calendar", "{}");
                                    calendar = new JSONObject();
                                } else {
                                    calendar = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(mongoCalendar, "[{\"$match\": {\"name\": \"" + calendarName + "\"}}]").getJSONObject(0);
                                }
                            }catch (Exception e){
                                LOGGER.error("EcosystemMaster:getCounts200:E001b:Calendar formatting error, check JSON.");
                                e.printStackTrace();
                                calendar = new JSONObject();
                            }

                            // Values are parsed from their string form, so integer, long and
                            // double BSON values all work. A missing key becomes "null", and the
                            // resulting NumberFormatException sends this option to the outer
                            // catch.
                            long processing_window = Long.valueOf(String.valueOf(randomizationDocument.get("processing_window")));
                            int processing_count = Integer.valueOf(String.valueOf(randomizationDocument.get("processing_count")));
                            double decay_gamma = Double.valueOf(String.valueOf(randomizationDocument.get("decay_gamma")));
                            int interaction_count = Integer.valueOf(String.valueOf(randomizationDocument.get("interaction_count")));
                            long y = 0;

                            // processing_window is subtracted from a millisecond timestamp. For
                            // example, 86400000 sets y to one day before DateUtils.nowDateDate().
                            if(processing_window > 0){
                                long x = DateUtils.nowDateDate().getTime() - processing_window;
                                y = new Date(x).getTime();
                            }

                            // These flags record which limits are active; they decide whether the
                            // response count gets the same start date.
                            boolean timeWindow = false;
                            boolean countWindow = false;
                            LOGGER.debug("RollingMaster:process:LOOP:I004 calendar: " + optionsDocs.available());
                            // only the "events" of the calendar are used
                            String calendar_pipeline = "";
                            // An empty calendar adds no stages.
                            if(!calendar.isEmpty()) {
                                LOGGER.debug("RollingMaster:process:LOOP:I005 calendar: " + calendar.toString());
                                try {
                                    JSONArray events = calendar.getJSONArray("events");
                                    String pipeline_calendar = "";
                                    for (int k = 0; k < events.length(); k++) {// multiple events
                                        JSONArray eventList = events.getJSONObject(k).getJSONArray("list");
                                        JSONObject event = events.getJSONObject(k);

                                        // Dates are parsed as yyyy-MM-dd HH:mm:ss.SSS after a
                                        // literal quoted 'T' is replaced by a space. Both keys
                                        // must be present, or getString throws and the calendar
                                        // stage is dropped.
                                        Long process_from_date = DateUtils.getEpoch(event.getString("process_from_date").replace("'T'", " "), "yyyy-MM-dd HH:mm:ss.SSS");
                                        Long process_end_date = DateUtils.getEpoch(event.getString("process_end_date").replace("'T'", " "), "yyyy-MM-dd HH:mm:ss.SSS");
                                        if(event.has("process_from_date")){
                                            // Restricts logs to the event's processing period.
                                            // Here date_log is compared with plain epoch numbers,
                                            // unlike the $date form used by the time window.
                                            pipeline_calendar = "{\"$match\":{\"date_log\":{\"$gte\": " + process_from_date + ", \"$lte\": " + process_end_date + "}}},";
                                        }
                                        String range = "";
                                        String rangeR = "";
                                        String rangeM = "";
                                        String rangeD = "";
                                        String rangeH = "";
                                        for (int l = 0; l < eventList.length(); l++) {// multiple in list
                                            JSONObject listItem = eventList.getJSONObject(l);
                                            // Range events contribute explicit date_log intervals.
                                            // Other event types contribute month (matched on
                                            // date_index), day and hour equality tests.
                                            if (listItem.has("start_date") && event.getString("type").equals("range")) {
                                                rangeR += ",{\"date_log\":{\"$gte\": "+ listItem.get("start_date") +", \"$lte\": "+ listItem.get("end_date") +"}}";

                                            }
                                            if (listItem.has("month")) {
                                                rangeM += ",{\"date_index\":{\"$eq\": "+ listItem.get("month") +"}}";
                                            }
                                            if (listItem.has("day")) {
                                                rangeD += ",{\"day\":{\"$eq\": "+ listItem.get("day") +"}}";
                                            }
                                            if (listItem.has("hour")) {
                                                rangeH += ",{\"hour\":{\"$eq\": "+ listItem.get("hour") +"}}";
                                            }
                                        }
                                        // substring drops the leading comma, and each non-empty
                                        // list becomes its own $match with $or. Items within a
                                        // list are alternatives, while separate lists must all
                                        // hold: months 1 and 2 plus hour 9 keep logs from either
                                        // month at hour 9.
                                        if(event.getString("type").equals("range") && !rangeR.isEmpty()){
                                            rangeR = "{\"$match\":{\"$or\":[" + rangeR.substring(1) + "] }},";
                                        }
                                        if(!event.getString("type").equals("range") && !rangeM.isEmpty()){
                                            rangeM = "{\"$match\":{\"$or\":[" + rangeM.substring(1) + "] }},";
                                        }
                                        if(!event.getString("type").equals("range") && !rangeD.isEmpty()){
                                            rangeD = "{\"$match\":{\"$or\":[" + rangeD.substring(1) + "] }},";
                                        }
                                        if(!event.getString("type").equals("range") && !rangeH.isEmpty()){
                                            rangeH = "{\"$match\":{\"$or\":[" + rangeH.substring(1) + "] }},";
                                        }
                                        // only the first event whose processing period covers now is applied
                                        Long now = DateUtils.getEpoch(DateUtils.nowDate(), DateUtils.nowDateDefault());
                                        // Each event overwrites pipeline_calendar. If no event
                                        // covers now, calendar_pipeline stays empty and no
                                        // calendar filter is applied.
                                        if(now >= process_from_date && now <= process_end_date){
                                            calendar_pipeline = pipeline_calendar + rangeR + rangeM + rangeD + rangeH;
                                            break;
                                        }
                                    }
                                }catch (Exception e){
                                    LOGGER.error("EcosystemMaster:getCounts200:calendar_pipeline:E002:Calendar error, check settings for: " + calendarName);
                                    e.printStackTrace();
                                    calendar_pipeline = ""; // just in case
                                }
                            }

                            // Leading stages: time-only keeps logs on or after y, count-only keeps
                            // the newest processing_count logs, and both apply the match before
                            // the sort and limit. With neither set, no limit is applied; each
                            // fragment ends in a comma for concatenation.
                            String time_window = "";
                            if(processing_window > 0 && processing_count == 0){ // limit time only
                                timeWindow = true;
                                time_window = "{\"$match\":{\"$or\":[{\"date_log\":{\"$gte\": {\"$date\":"+ y +"} }} ]}}," ;
                            }else if(processing_window == 0 && processing_count > 0) { // only count limit
                                countWindow = true;
                                time_window = "{\"$sort\":{\"date_log\":-1}},{\"$limit\":" + processing_count + "}, ";
                            }else if(processing_window > 0 && processing_count > 0) {// both
                                timeWindow = true;
                                countWindow = true;
                                time_window =  "{\"$match\":{\"$or\":[{\"date_log\":{\"$gte\": {\"$date\":"+ y +"} }} ]}},{\"$sort\":{\"date_log\":-1}},{\"$limit\":"+ processing_count +"}, ";
                            }

                            time_window = time_window + calendar_pipeline; // this will either be blank "" or have a pipeline in it

                            // handle decay if <= 1 then no decay should happen
                            if(decay_gamma > 1 && interaction_count == 0){
                                // Logs are grouped per customer, and each customer's k logs count
                                // as 1 + 1/gamma + ... + 1/gamma^(k-1). For gamma 2 and 3 logs, n
                                // = 2 and 2^-2 * (2^3 - 1) / (2 - 1) = 1.75.
                                time_window += "{\"$group\":{\"_id\":\"$api_params.customer\",\"customer_count\":{\"$sum\":1},\"date_log\":{\"$min\":\"$date_log\"} }},{\"$addFields\":{\"customer_count\":{\"$subtract\":[\"$customer_count\",1]}}},{\"$addFields\":{\"decayed_customer_count\":{\"$divide\":[{\"$multiply\":[{\"$pow\":[^gamma^,{\"$multiply\":[\"$customer_count\",-1]}]},{\"$subtract\":[{\"$pow\":[^gamma^,{\"$add\":[\"$customer_count\",1]}]},1]}]},{\"$subtract\":[^gamma^,1]}]}}},";
                                time_window = time_window.replace("^gamma^", String.valueOf(decay_gamma));
                            }else if(decay_gamma > 1 && interaction_count > 0){
                                // Same decay, but k is first capped at interaction_count. With a
                                // cap of 2, gamma 2 and 5 logs, n = 1 and the customer counts 2^-1
                                // * (2^2 - 1) = 1.5.
                                time_window += "{\"$group\":{\"_id\":\"$api_params.customer\",\"customer_count\":{\"$sum\":1},\"date_log\":{\"$min\":\"$date_log\"} }},{\"$addFields\":{\"cap_customer_count\":{\"$cond\":[{\"$lte\":[\"$customer_count\",^max_interaction_count^]},\"$customer_count\",^max_interaction_count^]}}},{\"$addFields\":{\"cap_customer_count\":{\"$subtract\":[\"$cap_customer_count\",1]}}},{\"$addFields\":{\"decayed_customer_count\":{\"$divide\":[{\"$multiply\":[{\"$pow\":[^gamma^,{\"$multiply\":[\"$cap_customer_count\",-1]}]},{\"$subtract\":[{\"$pow\":[^gamma^,{\"$add\":[\"$cap_customer_count\",1]}]},1]}]},{\"$subtract\":[^gamma^,1]}]}}},";
                                time_window = time_window.replace("^max_interaction_count^", String.valueOf(interaction_count));
                                time_window = time_window.replace("^gamma^", String.valueOf(decay_gamma));
                            }else if(decay_gamma <=1 && interaction_count > 0) {
                                // Without decay, the per-customer count is only capped:
                                // interaction_count 3 turns 10 logs from one customer into 3.
                                time_window += "{\"$group\":{\"_id\":\"$api_params.customer\",\"customer_count\":{\"$sum\":1},\"date_log\":{\"$min\":\"$date_log\"} }},{\"$addFields\":{\"decayed_customer_count\":{\"$cond\":[{\"$lte\":[\"$customer_count\",^max_interaction_count^]},\"$customer_count\",^max_interaction_count^]}}},";
                                time_window = time_window.replace("^max_interaction_count^", String.valueOf(interaction_count));
                                time_window = time_window.replace("^gamma^", String.valueOf(decay_gamma));
                            }else{
                                time_window += "{\"$addFields\":{\"decayed_customer_count\":1}},"; // needed because the count below sums it
                            }

                            // The final $group sums the per-customer weights into one count. With
                            // a count limit it also returns min_date, the earliest date_log kept,
                            // converted to a long epoch for the response window.
                            if(processing_window > 0 && processing_count == 0){ // limit time only
                                timeWindow = true;
                                time_window = time_window +"{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"}}}";
                            }else if(processing_window == 0 && processing_count > 0) { // only count limit
                                countWindow = true;
                                time_window = time_window +"{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"},\"min_date\":{\"$min\":\"$date_log\"}}},{$addFields:{count:$count, min_date:{$toLong:$min_date}}}";
                            }else if(processing_window > 0 && processing_count > 0) {// both
                                timeWindow = true;
                                countWindow = true;
                                time_window = time_window +"{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"},\"min_date\":{\"$min\":\"$date_log\"}}},{$addFields:{count:$count, min_date:{$toLong:$min_date}}}";
                            }else{
                                time_window = time_window +"{\"$group\":{\"_id\":null,\"count\":{\"$sum\":\"$decayed_customer_count\"}}}";
                            }

                            String preMatch = "{\"$match\":{\"predictor\":\"^project_id^\"}}," ;
                            // Matches logs whose final_result holds an element with this
                            // offer_name. The branches below also require the contextual values,
                            // which must sit in that same element because of $elemMatch.
                            String pipeline = "["+preMatch+"{\"$match\": {\"final_result\":{\"$elemMatch\":{\"result.offer_name\":^option^}}} },"+ time_window +"]"; // multi arm bandit key only

                            // add basic variable one
                            if(!Objects.equals(contextual_variable_one, "") && !Objects.equals(contextual_variable_two, "")) {
                                pipeline = "["+preMatch+"{\"$match\": {\"final_result\":{\"$elemMatch\":{\"result.contextual_variable_one\":^contextual_variable_one^, \"result.contextual_variable_two\":^contextual_variable_two^, \"result.offer_name\":^option^}}} },"+ time_window +"]";
                            }
                            if(!Objects.equals(contextual_variable_one, "") && Objects.equals(contextual_variable_two, "")){
                                pipeline = "["+preMatch+"{\"$match\": {\"final_result\":{\"$elemMatch\":{\"result.contextual_variable_one\":^contextual_variable_one^, \"result.offer_name\":^option^}}}}," + time_window + "]";
                            }

                            // add comparison variables
                            pipeline  = pipeline.replace("^project_id^", project_id);
                            // Placeholders are swapped as text: strings get quotes and other
                            // values use toString, so a numeric offer 7 becomes offer_name 7.
                            // Placeholders absent from the chosen template are left untouched by
                            // replace.
                            if(contextual_variable_one_isString){ pipeline  = pipeline.replace("^contextual_variable_one^", "\""+contextual_variable_one+"\""); }
                            else{ pipeline  = pipeline.replace("^contextual_variable_one^", contextual_variable_one.toString()); }
                            if(contextual_variable_two_isString){ pipeline  = pipeline.replace("^contextual_variable_two^", "\""+contextual_variable_two+"\""); }
                            else{ pipeline  = pipeline.replace("^contextual_variable_two^", contextual_variable_two.toString()); }
                            if(option_isString){ pipeline  = pipeline.replace("^option^", "\""+option+"\""); }
                            else{ pipeline  = pipeline.replace("^option^", option.toString()); }

                            // step c)
                            LOGGER.debug("RollingMaster:loggingCollection:LOOP:I006 logging pipeline: " + pipeline);
                            JSONObject dbObject = new JSONObject();
                            // The aggregation returns at most one grouped document, because the
                            // final $group has a null _id.
                            JSONArray resultArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(loggingCollection, pipeline);
                            // no logs for this option: leave it untouched
                            if(resultArray.length() <= 0) {
                                continue;
                            }
                            dbObject = resultArray.getJSONObject(0);
                            // Defaults to 1 if the result lacks a count. getInt truncates a
                            // decayed fractional count, so 1.75 becomes 1.
                            double loggingCount = 1; // starting count
                            if(dbObject.has("count")){
                                loggingCount = (double)DataTypeConversions.getDoubleFromIntLong(dbObject.getInt("count"));
                            }

                            // last inner has count (response count) must be in total
                            time_window = "{\"$group\":{\"_id\":null,\"response_count\":{\"$sum\":1}}}";

                            // if count only then min date to group by
                            if( (countWindow || countWindow && timeWindow) && dbObject.has("min_date")) {
                                y = (long)dbObject.get("min_date");
                            }

                            // Either limit adds a date_log lower bound of y. Responses are not
                            // decayed or capped; each matching document counts once.
                            if(timeWindow || countWindow){
                                time_window =  "{\"$match\":{\"$or\":[{\"date_log\": {\"$gte\":{\"$date\":"+ y +"} }} ]}}," + time_window;
                            }

                            // Response documents are matched on an offers_accepted element with
                            // the same offer_name and contextual values as the logging filter.
                            String pipelineResponse = "[{\"$match\":{\"predictor\":\"^project_id^\"}},{\"$match\": {\"response.offers_accepted\":{\"$elemMatch\":{\"offer_name\":^option^}}}}," + time_window + "]";//multi arm bandit key only
                            // add basic variable one
                            if(!Objects.equals(contextual_variable_one, "") && !Objects.equals(contextual_variable_two, "")) {
                                pipelineResponse = "[{\"$match\":{\"predictor\":\"^project_id^\"}},{\"$match\": {\"response.offers_accepted\":{\"$elemMatch\":{\"contextual_variable_one\":^contextual_variable_one^, \"contextual_variable_two\":^contextual_variable_two^, \"offer_name\":^option^}}}}," + time_window + "]";
                            }
                            if(!Objects.equals(contextual_variable_one, "") && Objects.equals(contextual_variable_two, "")){
                                pipelineResponse = "[{\"$match\":{\"predictor\":\"^project_id^\"}},{\"$match\": {\"response.offers_accepted\":{\"$elemMatch\":{\"contextual_variable_one\":^contextual_variable_one^, \"offer_name\":^option^}}}}," + time_window + "]";
                            }

                            // Same placeholder substitution as for the logging pipeline, so both
                            // queries compare identical values.
                            pipelineResponse  = pipelineResponse.replace("^project_id^", project_id);
                            if(contextual_variable_one_isString){ pipelineResponse  = pipelineResponse.replace("^contextual_variable_one^", "\""+contextual_variable_one+"\""); }
                            else{ pipelineResponse  = pipelineResponse.replace("^contextual_variable_one^", contextual_variable_one.toString()); }
                            if(contextual_variable_two_isString){ pipelineResponse  = pipelineResponse.replace("^contextual_variable_two^", "\""+contextual_variable_two+"\""); }
                            else{ pipelineResponse  = pipelineResponse.replace("^contextual_variable_two^", contextual_variable_two.toString()); }
                            if(option_isString){ pipelineResponse  = pipelineResponse.replace("^option^", "\""+option+"\""); }
                            else{ pipelineResponse  = pipelineResponse.replace("^option^", option.toString()); }

                            // step d)
                            LOGGER.debug("RollingMaster:loggingCollection:LOOP:I007 response pipeline: " + pipelineResponse);
                            dbObject = new JSONObject();
                            resultArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(responseCollection, pipelineResponse);
                            if(resultArray.length() > 0) {
                                dbObject = resultArray.getJSONObject(0);
                            }
                            // Stays 0 when no response matched, because an empty result leaves
                            // dbObject empty.
                            double responseCount = 0;
                            if(dbObject.has("response_count")){
                                responseCount = (double)DataTypeConversions.getDoubleFromIntLong(dbObject.getInt("response_count"));
                            }
                            //count / count response ==> then use that result to refresh priors/posteriors
                            if(loggingCount > 0 && responseCount > 0){
                                probability =   responseCount / loggingCount;
                                alpha = alpha_zero + ( success_reward * responseCount);
                                beta = beta_zero + (fail_reward * (loggingCount - responseCount));
                            }else if(loggingCount > 0 && responseCount ==  0) {
                                alpha = alpha_zero;
                                beta = beta_zero + (fail_reward * (loggingCount - responseCount));
                            }
                            optionsDoc.put("alpha", alpha); // replacement alpha
                            optionsDoc.put("beta", beta); // replacement beta
                            optionsDoc.put("propensity", probability); // replacement propensity

                            // The inverse cumulative probability accuracy handed to the
                            // commons-math BetaDistribution.
                            double accuracy = 0.001; // defaulted
                            if(optionsDoc.containsKey("accuracy")) {
                                accuracy = (double)DataTypeConversions.getDoubleFromIntLong(optionsDoc.get("accuracy"));
                            }
                            // draw initial prob
                            BetaDistribution betaDouble = new BetaDistribution(alpha, beta, accuracy);
                            // Thompson sampling draws a fresh reward from Beta(alpha, beta) on
                            // every refresh, so options with more accepted offers tend to draw
                            // higher values. A non-positive alpha or beta throws and lands in the
                            // catch.
                            arm_reward = betaDouble.sample();

                        } catch (Exception e) {
                            e.printStackTrace();
                            LOGGER.error("RollingMaster:E998:DynamicRecommenderCorpus: " + e.getMessage());
                            continue;
                        }
                    }else if(eg){arm_reward = MathRandomizer.getRandomDoubleBetweenRange(0.0, 1.0); } // catches epsilon greedy
                    optionsDoc.put("arm_reward", arm_reward); // this ensures each option updates to the new arm reward coming from the deployment itself
                    // update the proper store with the path
                    findOptions.put("optionKey", optionsDoc.get("optionKey"));
                    optionsDoc.remove("_id");// _id can't be updated
                    // add date.time
                    optionsDoc.put("date_time", DateUtils.nowDate());
                    Bson update = new Document("$set", optionsDoc);
                    // The upsert creates a new option document when nothing matches the filter.
                    UpdateOptions optionsU = new UpdateOptions().upsert(true);
                    LOGGER.debug("RollingMaster:updateOptions:UUID:D001: " + optionsDoc.get("uuid") + " find options: " + findOptions.toJson() + " update: " + update.toString() + " options U: " + optionsU.toString() );
                    // $set writes every remaining field of the document back, including the
                    // refreshed alpha, beta, propensity and arm_reward.
                    mongoDynamicOptions.updateOne(findOptions, update, optionsU).wasAcknowledged();
                    LOGGER.debug("RollingMaster:updateOptions:UUID:D002: " + optionsDoc.get("uuid") + " update options: " + optionsDoc.get("optionKey") + " variable one: " + optionsDoc.get("contextual_variable_one") + " variable two: " + optionsDoc.get("contextual_variable_two"));
                }
            }
        }
    }
}
