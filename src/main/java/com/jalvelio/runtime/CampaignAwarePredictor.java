/*
 * Answers one prediction request for a single campaign. It first asks the pre-predict stage for a
 * cached answer, and only when that comes back empty does it run the full pipeline. The full
 * pipeline resolves feature-store inputs, picks a model index, scores it (or skips scoring in
 * similarity mode), refreshes dynamic corpora and engagement scores, and runs post-predict.
 * getFinalResult then builds the response and hands fresh results to async logging.
 * Campaign-scoped resources come from the CampaignContext and the MongoClient given to the
 * constructor. The params JSONObject is filled and reassigned stage by stage, so each step reads
 * keys that earlier steps wrote.
 */
package com.jalvelio.runtime;

import com.jalvelio.data.mongodb.MongoDBWorkerLogging;
import com.jalvelio.runtime.continuous.Utilities;
import com.jalvelio.runtime.debug.InvocationDebug;
import com.jalvelio.stagepredict.postpredict.PostPredictStageOne;
import com.jalvelio.stagepredict.predict.MultiArmedBandit;
import com.jalvelio.stagepredict.predict.PredictPrimary;
import com.jalvelio.utils.ActivityLog;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Random;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Campaign-aware predictor that executes predictions with campaign-specific context.
 * This predictor uses the CampaignContext to ensure all operations are scoped
 * to the specific campaign.
 */
public class CampaignAwarePredictor {
    private final static Logger LOGGER = LogManager.getLogger(CampaignAwarePredictor.class.getName());

    /**
     * Source of the campaign-scoped resources this class reads: settings, models, collections,
     * corpora, random source and scorers. The only other field is the MongoClient.
     */
    private final CampaignContext context;
    /**
     * Passed to the pre-predict stage and used to open and load dynamic corpora.
     */
    private final MongoClient mongoClient;

    /**
     * Both arguments are stored as given, with no null check, so a missing context fails on the
     * first call.
     */
    public CampaignAwarePredictor(CampaignContext context, MongoClient mongoClient) {
        this.context = context;
        this.mongoClient = mongoClient;
    }

    /**
     * Main prediction method that routes to the appropriate prediction logic.
     * @param params Prediction parameters
     * @return Prediction result JSON
     */
    public JSONObject getPredictionResult(JSONObject params) {
        // Runs before any lookup, so every request is counted, including ones that later throw.
        context.recordExecution();

        GlobalSettings settings = context.getSettings();
        double epsilon = settings.getEpsilon();

        // Set userid for logging
        JSONObject logStats = getParamsUserid(params);

        // Log the start timestamp
        logStats = ActivityLog.logStart(logStats);

        // A missing uuid makes getString throw, which ends the request before the cache lookup
        // runs.
        String uuid = params.getString("uuid");
        // An absent name becomes "Ecosystem Campaign". A name that cannot be read as a string
        // yields null from getParamsName.
        params.put("name", getParamsName(params, uuid));

        // For Simple prepredict
        params.put("predictor_param_default", settings.getPredictorParamLookupDefault());

        // For cache prepredict - pass campaign-specific settings
        params.put("_campaignSettings", settings);
        // The settings object and the campaign id ride along in params so that cache pre-predict
        // works with this campaign's settings, not global ones.
        params.put("_campaignId", context.getCampaignId());

        // cache lookup level
        JSONObject predictResult = new JSONObject();
        // 1 marks a cache hit and is reset to 0 when a full prediction runs. The value is echoed
        // in the result and decides whether the result is logged.
        int cache = 1;
        // Nanoseconds held as a double. Dividing by 1,000,000 gives milliseconds, so 2,500,000 ns
        // is logged as 2.5.
        double startTime = System.nanoTime();

        try {
            predictResult = context.getPrePredictStageOne().prePredictCache(params,
                    context.getLoggingCollection(), context.getSession());
        } catch (UnknownHostException e) {
            LOGGER.error("CampaignAwarePredictor:getPredictionResult:E001: " + uuid + " " + e.getMessage());
            // A host lookup failure aborts the request instead of falling back to a full
            // prediction.
            throw new RuntimeException(e);
        }
        double endTime = System.nanoTime();
        logStats.put("duration_cache", (endTime - startTime) / 1000000.0);

        // if no prediction in cache get a predict
        if (predictResult.isEmpty()) {
            cache = 0;
            predictResult = executeFullPrediction(params, logStats, uuid);
            // Read after the full prediction, because the stages it runs may have changed params.
            logStats.put("predictor", params.getString("name"));

            try {
                // Falls back to 0.0 when params has no "mab" object or that object has no numeric
                // epsilon.
                logStats.put("epsilon", params.getJSONObject("mab").getDouble("epsilon"));
            } catch (Exception e) {
                logStats.put("epsilon", 0.0);
            }

        }

        // Final output
        try {
            // Any failure while assembling or logging the result is wrapped and rethrown as a
            // RuntimeException.
            JSONObject result = getFinalResult(params, predictResult, logStats, cache);
            return result;
        } catch (Exception e) {
            LOGGER.error("CampaignAwarePredictor:getPredictionResult:E002: " + uuid + " " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Execute full prediction pipeline when no cache hit.
     */
    private JSONObject executeFullPrediction(JSONObject params, JSONObject logStats, String uuid) {
        GlobalSettings settings = context.getSettings();
        // mh is the 1-based model number parsed from mojo. With the default "1", the exploit path
        // uses model index 0.
        int mh = 0;
        int mojo_main = 0;
        String mojo = "1";
        JSONArray inputArray = new JSONArray();
        JSONArray inputArrayValue = new JSONArray();
        JSONObject featuresObj = new JSONObject();

        /**
         * Type selection: "similarity" bypasses H2O scoring and dynamic corpora.
         */
        boolean similarityMode = "similarity".equalsIgnoreCase(settings.getModelType());

        // If there is a model selector
        if (context.getPredictionSelector() != null) {
            /**
             * Use the model selector to determine the appropriate model for this user
             */
            params = context.getPrePredictStageOne().prePredictParams(params,
                    context.getMongoCollectionLookup(), context.getSession());

            // parameters
            if (!params.has("input")) {
                // Similarity mode tolerates a customer with no feature-store row by substituting
                // empty input and value arrays.
                if (similarityMode) {
                    // Similarity campaigns don't require feature-store rows; continue with empty features.
                    LOGGER.warn("CampaignAwarePredictor:executeFullPrediction:W010-1: " + uuid + " - No feature-store parameters for this customer; continuing with empty features (similarity model type scores from embeddings only).");
                    params.put("input", new JSONArray());
                    params.put("value", new JSONArray());
                } else {
                    LOGGER.error("CampaignAwarePredictor:executeFullPrediction:E010-1: " + uuid + " - No input parameters. Check database connection or input.");
                    logStats.put("error", 1);
                    JSONObject json = new JSONObject();
                    json.put("ErrorMessage", "CampaignAwarePredictor:E010-1: " + uuid + " " + "No input parameters");
                    InvocationDebug.record("CampaignAwarePredictor", "E010-1", "No input parameters after feature-store lookup for " + uuid);
                    // Returns a result whose final_result is empty, with error flagged in
                    // logStats, so the caller still assembles a response.
                    return emptyPredictResult();
                }
            }

            // param is there
            try {
                // Throws, and so returns the error JSON below, when input or value is absent or
                // not an array.
                inputArray = params.getJSONArray("input");
                inputArrayValue = params.getJSONArray("value");
            } catch (Exception e) {
                LOGGER.error("CampaignAwarePredictor:executeFullPrediction:E00a: " + uuid + " Cannot load 'input' or 'value' parameter: " + e);
                logStats.put("error", 1);
                InvocationDebug.record("CampaignAwarePredictor", "E00a", "Cannot load input/value arrays", e);
                return new JSONObject().put("ErrorMessage", "Parameter error, no 'input' provided.");
            }

            // Converting Featurestore JSON Array to JSONObject
            try {
                // Pairs names and values by position. Input ["age","tier"] with value [42,"gold"]
                // gives {"age":42,"tier":"gold"}. org.json returns null when either array is
                // empty, hence the guard.
                featuresObj = inputArrayValue.toJSONObject(inputArray);
                if (featuresObj==null) {featuresObj = new JSONObject();}
                params.put("featuresObj", featuresObj);
            } catch (Exception e) {
                LOGGER.error("CampaignAwarePredictor:executeFullPrediction:E00b: " + uuid + " Cannot create featuresObj: " + e);
                InvocationDebug.record("CampaignAwarePredictor", "E00b", "Cannot load featurestore", e);
                return new JSONObject().put("ErrorMessage", "Cannot load featurestore.");
            }

            /**
             * CORE model selector logic
             */
            try {
                // Fills model_selector from the database. An IOException aborts the whole request.
                params = context.getPredictionSelector().getSelectorParamsFromDatabase(params);
            } catch (IOException e) {
                LOGGER.error("CampaignAwarePredictor:executeFullPrediction:E00c: " + uuid + " " + e.getMessage());
                throw new RuntimeException(e);
            }

            // Get the starting model to try
            JSONObject model_selector = params.getJSONObject("model_selector");
            // A positive first entry becomes the mojo; zero or negative keeps "1". For example,
            // [3] gives mojo "3", so mh is 3 and mojo_main is 2. An empty array throws.
            JSONArray mh_array = model_selector.getJSONArray("model_selected");

            if (mh_array.getInt(0) > 0) {
                mojo = String.valueOf(mh_array.get(0));
                params.put("mojo", mojo);
            }
        }
        else if (params.has("mojo")) {
            try {
                mojo = params.getString("mojo");
            } catch (Exception e) {
                LOGGER.error("CampaignAwarePredictor:executeFullPrediction:E001: Cannot find MOJO: " + uuid);
                logStats.put("error", 1);
                InvocationDebug.record("CampaignAwarePredictor", "E001", "MOJO param error", e);
                return new JSONObject().put("ErrorMessage", "MOJO param error.");
            }
        }

        // A non-numeric mojo throws NumberFormatException. Nothing here catches it, so it leaves
        // getPredictionResult unhandled.
        mh = Integer.parseInt(mojo);

        // Get multi-armed bandit variables
        params = MultiArmedBandit.selectMultiArmedBanditModel(params);

        // Set by the multi-armed bandit step. getInt throws if that step did not set it.
        int explore_model = params.getInt("explore_model");

        // Check the total number of models
        int totalModels = context.getTotalModels();

        // With a negative model count, mojo_main stays 0, the explore/exploit choice is skipped,
        // and params "explore" is set to 0.
        if (totalModels < 0) {
            // If no models exist this model never explores
            explore_model = 0;
            params.put("explore_model", 1);
            params.put("explore", explore_model);
        } else {
            // Place a list of all model names and attributes in params
            params.put("model_names", context.getModelNamesObj());

            // Exploit turns the 1-based mh into an array index (mh 3 becomes index 2). Explore
            // picks a random index within 0 to totalModels-1.
            if (explore_model == 0) {
                mojo_main = mh - 1;
            } else {
                // If explore is > 0 then select a random model. This performs
                // the exploration part of epsilon-greedy.
                mojo_main = (int) MathRandomizer.getRandomIntegerBetweenRange(0, totalModels - 1);
            }
        }

        // Pre-predict with the selected model
        params = context.getPrePredictStageOne().prePredict(params, context.getModels()[mojo_main],
                context.getModels(), mongoClient, context.getSession());

        // Pass campaign-specific resources
        params.put("preloadCorpora", context.getPreloadedCorpora());
        // Offer matrices are placed in params so that scoring and post-predict can read them
        // without the context.
        params.put("offerMatrix", context.getOfferMatrix());
        params.put("offerMatrixStatic", context.getOfferMatrixStatic());
        params.put("offerMatrixWithKey", context.getOfferMatrixWithKey());

        // Type selection (see similarityMode flag set at method entry)
        String pred_detail = "all";

        // Make predictions (or short-circuit when model_type=similarity: skip H2O entirely)
        JSONObject mojoScore;
        // Similarity mode gives mojoScore only a type marker, and post-predict must work from
        // params alone.
        if (similarityMode) {
            mojoScore = new JSONObject();
            mojoScore.put("type", "similarity");
            LOGGER.info("CampaignAwarePredictor:executeFullPrediction: similarity model type — bypassing H2O + dynamic. UUID: " + uuid);
        } else {
            mojoScore = PredictPrimary.predict(inputArray, inputArrayValue, pred_detail,
                    context.getModels()[mojo_main], context.getModels(), context.getModelPreloadWorkerDJL(),
                    context.getApiModels(), params, mojo_main, uuid);
        }
        // Attached in both modes. It is an empty object unless the selector path built one.
        mojoScore.put("featuresObj", featuresObj);

        // Update features from mojoscore
        if (!similarityMode && params.has("features")) {
            // Overwrites features only when params already carries that key.
            params.put("features", mojoScore.get("features"));
        }

        // This and the next check replace only keys that already exist, using the local arrays,
        // which are empty unless the selector path filled them.
        if (params.has("inputArray")) {
            params.put("inputArray", inputArray);
        }

        if (params.has("inputArrayValue")) {
            params.put("inputArrayValue", inputArrayValue);
        }

        // Load dynamic corpora if present (skipped for similarity model type)
        if (!similarityMode) {
            // A failure here is logged and swallowed. Prediction continues with params as they
            // stood when the error occurred.
            try {
                params = loadCorporaDynamic(params);
            } catch (Exception e) {
                LOGGER.error("CampaignAwarePredictor:executeFullPrediction: Error loading dynamic corpora: " + e.getMessage());
                InvocationDebug.record("CampaignAwarePredictor", "E002", "Dynamic corpora load failed", e);
            }
        }

        // Post-predict stage one
        JSONObject predictResult;
        try {
            // If post-predict fails, predictResult is empty, which getFinalResult turns into an
            // empty final_result with explore 0.
            predictResult = PostPredictStageOne.postPredict(settings, mojoScore, params,
                    context.getSession(), context.getModels());
        }
        catch (Exception e) {
            LOGGER.error("CampaignAwarePredictor:executeFullPrediction:E003: PostPredict failed: " + e.getMessage());
            e.printStackTrace();
            InvocationDebug.record("CampaignAwarePredictor", "E003", "Post-predict stage failed", e);
            predictResult = new JSONObject();
        }

        // Set datamodel name
        if (!context.getModelNames().isEmpty()) {
            logStats.put("model", context.getModelNames().get(mojo_main));
        } else if (params.has("network_node_campaign")) {
            logStats.put("model", params.getString("network_node_campaign"));
        } else {
            logStats.put("model", "No Model");
        }

        return predictResult;
    }

    /**
     * Load dynamic corpora for real-time personalization.
     * Uses campaign-specific connections and settings.
     */
    private JSONObject loadCorporaDynamic(JSONObject params) {
        // Without corpora config, params return unchanged and no timing is logged.
        JSONArray corpora = context.getCorpora();
        if (corpora == null) return params;

        double time1 = System.nanoTime();
        Object uuid = params.get("uuid");

        GlobalSettings settings = context.getSettings();
        // Handed to engagement scoring as the probability of setting explore.
        double epsilon = settings.getEpsilon();

        JSONObject dynamic_settings = new JSONObject();

        for (int i = 0; i < corpora.length(); i++) {
            JSONObject corpora_one = corpora.getJSONObject(i);
            String type = corpora_one.optString("type", "");

            // First pass: dynamic and experiment corpora are reloaded on every request. If several
            // dynamic_engagement entries exist, the last one is the one kept.
            if (type.equals("dynamic") || type.equals("experiment")) {
                // Load dynamic corpora data
                try {
                    // Slots line up with the corpora array by index. For a mongodb corpus, slot i
                    // is replaced by a fresh connection before loading.
                    MongoCollection[] corporaCollections = context.getCorporaCollections();

                    if (ValidateParams.getDatabaseType(corpora_one).equalsIgnoreCase("mongodb")) {
                        corporaCollections[i] = context.getConnectionFactory().connectMongoDB(
                                mongoClient, ValidateParams.getDatabase(corpora_one),
                                ValidateParams.getTable(corpora_one));
                    }

                    // The loaded data is stored under the corpus name, replacing any earlier entry
                    // with that name.
                    context.getPreloadedCorpora().put(corpora_one.getString("name"),
                            context.getPreLoadCorpora().loadAny(mongoClient,
                                    context.getMongoDBWorkerRead(),
                                    corpora_one, corporaCollections[i],
                                    context.getSession()));

                } catch (Exception e) {
                    // A failing corpus is logged and the loop moves on to the next one.
                    LOGGER.error("CampaignAwarePredictor:loadCorporaDynamic: Error loading dynamic corpora: " + e.getMessage());
                }
            } else if (type.equals("dynamic_engagement")) {
                dynamic_settings = corpora_one;
            }
        }

        // Second pass: only the first dynamic_engagement_options entry is handled, and the loop
        // breaks there whether or not update is set. Here getString("type") throws for an entry
        // without a type, and the caller catches that.
        for (int i = 0; i < corpora.length(); i++) {
            JSONObject corpora_one = corpora.getJSONObject(i);

            if (corpora_one.getString("type").equals("dynamic_engagement_options")) {
                if (corpora_one.optBoolean("update", false)) {
                    try {
                        // If no dynamic_engagement entry was seen, dynamic_settings is empty,
                        // getString throws, and the catch below logs it.
                        Document query = new Document("uuid", dynamic_settings.getString("uuid"));
                        MongoCollection mDR = context.getMongoDynamicRecommender();

                        // A missing recommender collection or a missing document skips engagement
                        // scoring silently.
                        if (mDR != null) {
                            Document docParams = (Document) mDR.find(query).first();

                            if (docParams != null) {
                                Utilities.ensureRandomisationDefaults(docParams);

                                params = getCorporaDynamicEngagement(corpora_one, dynamic_settings,
                                        params, docParams, epsilon);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("CampaignAwarePredictor:loadCorporaDynamic: Error with dynamic engagement: " + e.getMessage());
                    }
                }
                break;
            }
        }

        double time2 = System.nanoTime();
        // The elapsed time is converted from nanoseconds to milliseconds.
        LOGGER.info("CampaignAwarePredictor:loadCorporaDynamic:UUID: " + uuid + " time in ms: " + ((time2 - time1) / 1e6));

        return params;
    }

    /**
     * Get dynamic engagement (real-time personalization) scores.
     */
    private JSONObject getCorporaDynamicEngagement(JSONObject corpora_one, JSONObject dynamic_settings,
                                                   JSONObject params, Document docParams, double epsilon) {
        JSONObject paramsCorpora = new JSONObject();
        Object uuid = params.get("uuid");

        Utilities.ensureRandomisationDefaults(docParams);
        Document randomisation = (Document) docParams.get("randomisation");

        // The resolved approach chooses the scorer below and is also copied into params.
        String approach = Utilities.resolveRandomisationApproach(randomisation);
        params.put("approach", approach);

        Object corpora_one_uuid = corpora_one.get("uuid");

        Random random = context.getRandom();
        params.put("epsilon", epsilon);

        // explore is set to 1 with probability epsilon, so 0.1 sets it on roughly one call in ten.
        // Otherwise any existing explore value is left alone.
        if (random.nextDouble() < epsilon) {
            params.put("explore", 1);
        }

        // QLearning and the epsilonGreedy/binaryThompson pair pass true as the last scorer
        // argument; the other approaches pass false.
        switch(approach) {
            case "naiveBayes":
                LOGGER.debug("CampaignAwarePredictor:naiveBayes: " + uuid);
                paramsCorpora = context.getRollingNaiveBayes().score(docParams, params,
                        String.valueOf(corpora_one_uuid), false);
                break;

            case "behaviorAlgos":
                LOGGER.debug("CampaignAwarePredictor:behaviorAlgos: " + uuid);
                paramsCorpora = context.getRollingBehavior().score(docParams, params,
                        String.valueOf(corpora_one_uuid), false);
                break;

            case "Network":
                LOGGER.debug("CampaignAwarePredictor:Network: " + uuid);
                paramsCorpora = context.getRollingNetwork().score(docParams, params,
                        String.valueOf(corpora_one_uuid), false);
                break;

            case "QLearning":
                LOGGER.debug("CampaignAwarePredictor:QLearning: " + uuid);
                paramsCorpora = context.getRollingQLearning().score(docParams, params,
                        String.valueOf(corpora_one_uuid), true);
                break;

            case "epsilonGreedy":
            case "binaryThompson":
                LOGGER.debug("CampaignAwarePredictor:epsilonGreedy/binaryThompson: " + uuid);
                paramsCorpora = context.getRollingEcosystemRewards().score(docParams, params,
                        String.valueOf(corpora_one_uuid), true);
                break;

            // For an unknown approach, paramsCorpora stays an empty object.
            default:
                LOGGER.warn("CampaignAwarePredictor: Unknown algorithm approach: " + approach);
                break;
        }

        // Always written, and empty when no scorer ran.
        params.put("dynamicCorpora", paramsCorpora);

        return params;
    }

    /**
     * Build the final result object from prediction results.
     */
    private JSONObject getFinalResult(JSONObject params, JSONObject predictResult,
                                      JSONObject logStats, int cache) throws IOException, ParseException {
        JSONObject result = new JSONObject();
        result.put("cache", cache);

        boolean passover_uuid = false;
        try {
            // The passover uuid is taken from the first final_result entry's result_full.
            // Malformed structure is swallowed at debug level.
            if (predictResult.has("final_result") && predictResult.getJSONArray("final_result").length() > 0) {
                if (predictResult.getJSONArray("final_result").getJSONObject(0).has("result_full") &&
                        predictResult.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").has("passover_uuid")) {
                    passover_uuid = true;
                    result.put("uuid", predictResult.getJSONArray("final_result").getJSONObject(0)
                            .getJSONObject("result_full").getString("passover_uuid"));
                }
            }
        } catch (Exception e) {
            LOGGER.debug("CampaignAwarePredictor:getFinalResult: " + e.getMessage());
        }

        // The response uuid is chosen in order: passover uuid, then network_node_uuid, then the
        // request uuid.
        if (!result.has("uuid")) {
            if (params.has("network_node_uuid")) {
                result.put("uuid", params.getString("network_node_uuid"));
            } else {
                result.put("uuid", params.getString("uuid"));
            }
        }

        result.put("id", params.getString("name"));
        result.put("campaign_id", context.getCampaignId());
        result.put("datetime", DateUtils.nowDate());

        // Look for a pattern selection and set include
        params = context.getPrePredictStageOne().prePredictPatternSelect(params);

        if (params.has("pattern_include")) {
            if (!(boolean) params.get("pattern_include")) {
                predictResult.put("final_result", new JSONArray());
            }
            result.put("pattern_include", params.get("pattern_include"));
        }

        if (predictResult.has("data")) {
            result.put("data", predictResult.get("data"));
        }

        // The same predictResult object is stored, so the explore default added below also appears
        // inside predict_result.
        result.put("predict_result", predictResult);

        if (predictResult.has("final_result")) {
            // A missing explore defaults to 0 so that the response always carries an integer.
            if (!predictResult.has("explore")) {
                predictResult.put("explore", 0);
            }
            result.put("explore", predictResult.getInt("explore"));
            result.put("final_result", predictResult.getJSONArray("final_result"));
        } else {
            result.put("explore", 0);
            result.put("final_result", new JSONArray());
        }

        // The contextual variables from in_params are echoed only when a default was applied to
        // them.
        if (params.optBoolean("contextual_variable_defaulted", false)) {
            result.put("contextual_variable_defaulted", true);
            JSONObject in_params = params.optJSONObject("in_params");
            if (in_params != null) {
                if (in_params.has("contextual_variable_one")) {
                    result.put("contextual_variable_one", in_params.opt("contextual_variable_one"));
                }
                if (in_params.has("contextual_variable_two")) {
                    result.put("contextual_variable_two", in_params.opt("contextual_variable_two"));
                }
            }
        }

        // Log the stop timestamp
        logStats = ActivityLog.logStop(logStats);

        // Stage durations recorded in params are copied into logStats after the stop timestamp is
        // taken.
        if (params.has("duration_paramsdb")) {
            logStats.put("duration_paramsdb", params.get("duration_paramsdb"));
        }

        if (params.has("duration_postscore")) {
            logStats.put("duration_postscore", params.get("duration_postscore"));
        }

        if (params.has("duration_whitelist")) {
            logStats.put("duration_whitelist", params.get("duration_whitelist"));
        }

        // Log the result using campaign-specific resources
        MongoCollection loggingCollection = context.getLoggingCollection();
        BasicProducerKerberos kafkaProducer = context.getKafkaProducer();

        // Only fresh predictions without a passover uuid are logged, and only when the campaign
        // has a logging collection.
        if (loggingCollection != null && cache == 0 && !passover_uuid) {
            MongoDBWorkerLogging.addLoggingAsync(loggingCollection, params, result, logStats,
                    params.getString("uuid"), kafkaProducer);
        }

        // Logged at warn level. The duration comes from logStop.
        LOGGER.warn("FINAL:CampaignAwarePredictor:UUID: " + params.get("uuid") +
                " campaign: " + context.getCampaignId() +
                " Execution time ms: " + logStats.get("duration"));

        return result;
    }

    /**
     * Return an empty prediction result.
     */
    private JSONObject emptyPredictResult() {
        JSONObject result = new JSONObject();
        // Only final_result is set, so getFinalResult reports explore 0 for this result.
        result.put("final_result", new JSONArray());
        return result;
    }

    // ==================== Static Utility Methods ====================

    public static JSONObject getParamsUserid(JSONObject params) {
        // A missing or unreadable userid falls back to "ecosystem".
        JSONObject logStats = new JSONObject();
        try {
            logStats.put("userid", params.getString("userid"));
        } catch (Exception e) {
            logStats.put("userid", "ecosystem");
        }
        return logStats;
    }

    /**
     * Returns "Ecosystem Campaign" when name is absent, and null when it is present but getString
     * fails.
     */
    public static String getParamsName(JSONObject params, String uuid) {
        if (params.has("name")) {
            try {
                return params.getString("name");
            } catch (Exception e) {
                LOGGER.error("CampaignAwarePredictor:getParamsName: Cannot find name: " + uuid + " Error: " + e);
                return null;
            }
        }
        return "Ecosystem Campaign";
    }
}
