/*
 * Builds the prediction engine's long-lived state at construction and then serves requests against
 * it. That state is MongoDB collections for logging, responses, a calendar, offers, dynamic
 * corpora and parameter lookups, plus a Cassandra session, the offer matrix and a list of
 * preloaded models. getPredictionResult first asks the pre-predict stage for a cached result. On a
 * miss it resolves features, picks a model through the prediction selector or the "mojo" parameter
 * and the multi-armed bandit, scores, attaches offers and dynamic corpora, and runs
 * post-prediction. getFinalResult shapes the response and logs it asynchronously for non-cached
 * results without a passover uuid. getPredictionResultToKafka wraps the same path and publishes
 * the result, and updateCorporaDynamicEngagement scores dynamic corpora with lazily created
 * rolling scorers.
 */
package com.jalvelio;

import com.jalvelio.bootstrap.PreLoadCorpora;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.file.UserFiles;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerLogging;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.runtime.continuous.RollingBehavior;
import com.jalvelio.runtime.continuous.RollingEcosystemRewards;
import com.jalvelio.runtime.continuous.RollingNaiveBayes;
import com.jalvelio.runtime.continuous.RollingNetwork;
import com.jalvelio.runtime.continuous.RollingQLearning;
import com.jalvelio.runtime.debug.InvocationDebug;
import com.jalvelio.stagepredict.postpredict.PostPredictStageOne;
import com.jalvelio.stagepredict.predict.MultiArmedBandit;
import com.jalvelio.stagepredict.predict.PredictPrimary;
import com.jalvelio.stagepredict.prepredict.PrePredictStageOne;
import com.jalvelio.stagepredict.prepredict.PredictionSelector;
import com.jalvelio.utils.ActivityLog;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.ModelPreloadWorkerDJL;
import com.jalvelio.worker.api.ApiModelClient;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoCollection;
import com.mongodb.reactivestreams.client.MongoClient;

import hex.ModelCategory;
import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor fills fields inherited from EcosystemMasterSuper: collections, models, name
 * maps, offer matrices and the session. It has to complete before any prediction call, because
 * those calls read these fields.
 */
public class EcosystemMaster extends EcosystemMasterSuper {
    private static final Logger LOGGER = LogManager.getLogger(EcosystemMaster.class.getName());

    /**
     * Most setup blocks catch and log their own exceptions, so a failing source leaves its field
     * unset and construction continues. Calls outside a try block can still make the constructor
     * throw: the pre-predict stage, the first three connectMongoDB calls and loadCorporaByType.
     */
    public EcosystemMaster(MongoClient mongoClientAsync, com.mongodb.client.MongoClient mongoClient, ConnectionFactory settingsConnection, GlobalSettings settingsIn) throws Exception {

        // Settings are assigned first because every later block reads its configuration from them.
        settings = settingsIn;
        this.settingsConnection = settingsConnection;

        // The pre-predict stage gets both the reactive and the synchronous client. It is later
        // used for the cache lookup, parameter lookup, pre-prediction and pattern selection.
        prePredictStageOne = new PrePredictStageOne(mongoClientAsync, mongoClient, settings, settingsConnection);
        loggingCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(), settings.getLoggingCollection());
        responseCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(), settings.getLoggingCollectionResponse());
        // The calendar collection comes from fixed database and collection names, not from
        // settings.
        mongoCalendar = settingsConnection.connectMongoDB(mongoClient, "ecosystem_meta", "calendar");

        //CORPORA
        preLoadCorpora = new PreLoadCorpora();
        mongoDBWorkerRead = new MongoDBWorkerRead();
        try {
            // If this throws IOException the selector stays null. getPredictionResult then skips
            // the feature lookup and model selection and takes the model from the "mojo"
            // parameter, or defaults to "1".
            predictionSelector = new PredictionSelector(mongoClient, settingsConnection);
        } catch (IOException e) {
            LOGGER.error("EcosystemMaster:predictionSelector:E001: Cannot instantiate prediction selector.");
            e.printStackTrace();
        }
        try {
            // If no session can be obtained, the field keeps its current value and is still passed
            // on to the offer loaders and to every prediction stage.
            session = CassandraWorker.getCassandraSession();
        } catch (Exception e) {
            LOGGER.error("EcosystemMaster:E002: Cannot obtain Cassandra session.");
            e.printStackTrace();
        }
        //OFFER MATRIX LOAD
        try {
            // Offers are loaded only when the offer matrix setting is non-empty. Otherwise
            // offerMatrix stays unset and the "No Offers Loaded" message below is logged.
            if (settings.getPredictorOfferMatrix() != null && !settings.getPredictorOfferMatrix().isEmpty()) {
                String offerMatrixString = settings.getPredictorOfferMatrix();
                JSONObject matrix;
                try {
                    matrix = new JSONObject(offerMatrixString);
                } catch (JSONException e) {
                    LOGGER.error("Offer matrix properties definition incorrect: " + offerMatrixString + "\n" + e.getMessage());
                    // A malformed definition falls back to an empty object. The database type
                    // lookup then finds no type, offerCollection stays null, and the three loaders
                    // still run with a null collection.
                    matrix = new JSONObject();
                }
                MongoCollection offerCollection = null;
                String dbTypeOm = ValidateParams.getDatabaseType(matrix);
                // Only a "mongodb" type, matched case-insensitively, opens a collection. Any other
                // or missing type hands the loaders a null collection next to the Cassandra
                // session.
                if (dbTypeOm != null && dbTypeOm.equalsIgnoreCase("mongodb")) {
                    offerCollection = settingsConnection.connectMongoDB(mongoClient, ValidateParams.getDatabase(matrix), ValidateParams.getTable(matrix));
                }
                try {
                    // Three views of the same offer source are loaded in sequence: full, static
                    // and keyed. They share one try block, so a failure in an earlier loader
                    // leaves the later fields unassigned.
                    offerMatrix = preLoadCorpora.loadOffers(mongoClient, mongoDBWorkerRead, offerCollection, session);
                    offerMatrixStatic = preLoadCorpora.loadStaticOffers(mongoClient, mongoDBWorkerRead, offerCollection, session);
                    offerMatrixWithKey = preLoadCorpora.loadOffersWithKey(mongoDBWorkerRead, offerCollection, session);
                } catch (Exception e) {
                    LOGGER.error("Failed to connect to the database provided. Review your settings and test database connection: " + obfuscatePassword(settings.getMongoConnect()));
                }
            }
        } catch (Exception e) {
            LOGGER.error("EcosystemMaster:offerMatrix:E003: Cannot set up Offer Matrix as defined in properties: " + settings.getPredictorOfferMatrix());
            e.printStackTrace();
        }
        //DYNAMIC CORPORA LOAD - New Load
        try {
            // Corpora is a JSON array whose entries carry "type" and "update". A missing "type" or
            // a non-Boolean "update" throws, which ends the loop and skips the remaining entries
            // through the E004 catch.
            corpora = settings.getCorpora();
            if (corpora != null) {
                for (int j = 0; j < corpora.length(); j++) {
                    JSONObject corporaOne = (JSONObject) corpora.get(j);
                    // An options corpus with update true gets both a synchronous and an async
                    // handle on the same database and table. If several entries match, the last
                    // one wins.
                    if (corporaOne.getString("type").equals("dynamic_engagement_options") && (Boolean) corporaOne.get("update")) {
                        mongoDynamicOptions = settingsConnection.connectMongoDB(mongoClient, ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                        mongoDynamicOptionsAsync = settingsConnection.connectMongoDBAsync(mongoClientAsync, ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                    }
                    // The recommender corpus gets only a synchronous handle, and a later matching
                    // entry overwrites an earlier one.
                    if (corporaOne.getString("type").equals("dynamic_engagement") && (Boolean) corporaOne.get("update")) {
                        mongoDynamicRecommender = settingsConnection.connectMongoDB(mongoClient, ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                    }
                }
                LOGGER.info("EcosystemMaster:I001-001:Setup dynamic corpora");
            }
        } catch (Exception e) {
            LOGGER.error("EcosystemMaster:E004: Corpora load error: dynamic: " + settings.getCorpora());
            e.printStackTrace();
        }
        //DATABASE -scoring only ----
        try {
            // The lookup setting may be one JSON object or an array of them, and its first
            // character decides which. An empty string throws at charAt(0) and is caught by the
            // E005 handler.
            if (settings.getPredictorParamLookup() != null) {
                String paramLookupString = settings.getPredictorParamLookup();
                // In the array form entry i fills mongoCollectionLookup[i], so the array must have
                // at least as many slots as entries. An overflowing index throws and stops the
                // setup.
                if (paramLookupString.charAt(0) == '[') {
                    JSONArray paramLookupArray = new JSONArray(paramLookupString);
                    for (int i = 0; i < paramLookupArray.length(); i++) {
                        JSONObject paramLookup = paramLookupArray.getJSONObject(i);
                        String database = ValidateParams.getDatabaseType(paramLookup);
                        // A lookup entry with no database type yields null here, which throws and
                        // ends the lookup setup through the catch below.
                        if (database.equalsIgnoreCase("mongodb")) {
                            String db = ValidateParams.getDatabase(paramLookup);
                            String table = ValidateParams.getTable(paramLookup);
                            if (database.equalsIgnoreCase("mongodb")) {
                                mongoCollectionLookup[i] = settingsConnection.connectMongoDB(mongoClient, db, table);
                            }
                        } else {
                            // Non-MongoDB sources set their slot explicitly to null, so the slot
                            // index still lines up with the entry position.
                            mongoCollectionLookup[i] = null;
                        }
                    }
                } else {
                    // The single-object form only ever fills slot 0.
                    JSONObject paramLookup = new JSONObject(paramLookupString);
                    String database = ValidateParams.getDatabaseType(paramLookup);
                    if (database.equalsIgnoreCase("mongodb")) {
                        String db = ValidateParams.getDatabase(paramLookup);
                        String table = ValidateParams.getTable(paramLookup);
                        if (database.equalsIgnoreCase("mongodb")) {
                            mongoCollectionLookup[0] = settingsConnection.connectMongoDB(mongoClient, db, table);
                        }
                    } else {
                        mongoCollectionLookup[0] = null;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("EcosystemMaster:E005: Source not accessible: predictor.param.lookup: " + settings.getPredictorParamLookup());
            e.printStackTrace();
        }
        //PRELOAD CORPORA SETTINGS & MOJOS
        loadCorporaByType(mongoDBWorkerRead, mongoClient, settingsConnection, settings);

        // offerMatrix is still null when no offer matrix was configured or when its loaders
        // failed.
        if (offerMatrix == null) {
            LOGGER.info("PredictorMaster:PredictorMaster:I00a: No Offers Loaded");
        }

        // The mojo setting is a comma-separated list, and each entry's position i is its model
        // index in models, apiModels, modelNames and modelNamesObj. For example, "a.zip,api:x"
        // gives totalModels 2, with a.zip at index 0 and the API entry at index 1. Entries are not
        // trimmed, so a space after a comma becomes part of the name.
        if (settings.getMojo() != null) {
            LOGGER.info("EcosystemMaster:PredictorMaster:I001: PredictorMaster Model Pre-load Service: " + settings.getMojo());
            String baseModelDir = settings.getModels();
            try {
                List<String> list = new ArrayList<>(Arrays.asList(settings.getMojo().split(",")));
                // totalModels counts listed entries whether or not they load, and
                // getPredictionResult uses it to bound random exploration.
                totalModels = list.size();
                for (int i = 0; i < totalModels; i++) {
                    String deepType = "";
                    boolean approve = false;

                    // api: / api-ref: models bypass on-disk lookup entirely. We
                    // still check below that the entry parses to a valid
                    // ApiModelClient before registering.
                    boolean isApi = list.get(i).toLowerCase().startsWith("api:")
                            || list.get(i).toLowerCase().startsWith("api-ref:");

                    String modelMojoPath;
                    // API entries are approved without any file check, and the raw entry string
                    // stands in for the path.
                    if (isApi) {
                        modelMojoPath = list.get(i);
                        approve = true;
                    } else if (list.get(i).toLowerCase().startsWith("tensorflow:") ||
                               list.get(i).toLowerCase().startsWith("pytorch:")) {
                        // Deep-learning entries have the form "framework:TASK:ref" split on
                        // colons, so parts[2] must exist or the outer E007 catch stops loading the
                        // remaining entries. For example, "pytorch:QUESTION_ANSWER:m.pt" gives
                        // deepType "q" and the path baseModelDir + "m.pt". A ref that itself
                        // contains a colon is cut at that colon.
                        String[] parts = list.get(i).split(":");
                        String modelRef = parts[2];
                        // Task names other than the three prefixes leave deepType as an empty
                        // string.
                        if (parts[1].startsWith("TEXT_CLASSIFICATION")) {
                            deepType = "c";
                        } else if (parts[1].startsWith("QUESTION_ANSWER")) {
                            deepType = "q";
                        } else if (parts[1].startsWith("TOKEN_CLASSIFICATION")) {
                            deepType = "t";
                        }
                        // References starting with "online" or "ai.djl" are used as given, with no
                        // file check.
                        if (modelRef.startsWith("online") || modelRef.startsWith("ai.djl")) {
                            modelMojoPath = modelRef;
                            approve = true;
                        } else {
                            // The models directory is concatenated directly with the reference, so
                            // the configured directory needs a trailing separator.
                            modelMojoPath = baseModelDir + modelRef;
                            approve = UserFiles.fileExists(modelMojoPath);
                        }
                    } else {
                        modelMojoPath = baseModelDir + list.get(i);
                        approve = UserFiles.fileExists(modelMojoPath);
                    }
                    // An unapproved entry is logged and leaves its slots empty, but it is still
                    // recorded in modelNamesObj below.
                    if (!approve) {
                        LOGGER.error("NOT FOUND:EcosystemMaster:PredictorMaster:E005-1: MOJO not found: " + baseModelDir + list.get(i));
                    } else if (isApi) {
                        // Register the API client in the shared model slots.
                        ApiModelClient apiClient = ApiModelClient.fromEntry(list.get(i), settings);
                        if (apiClient != null) {
                            apiModels[i] = apiClient;
                            modelNames.put(i, list.get(i));
                            LOGGER.info("EcosystemMaster:PredictorMaster:I002a: API model registered: " + apiClient.describe());
                        } else {
                            LOGGER.error("EcosystemMaster:PredictorMaster:E007: Malformed api: entry, skipping: " + list.get(i));
                        }
                    } else if (list.get(i).toLowerCase().startsWith("tensorflow:") ||
                               list.get(i).toLowerCase().startsWith("pytorch:")) {
                        // The DJL worker is a single field rather than a slot, so each
                        // deep-learning entry replaces the previous worker and the last one listed
                        // is used. No entry in models or modelNames is made for it.
                        modelPreloadWorkerDJL = new ModelPreloadWorkerDJL(modelMojoPath, deepType);
                    } else {
                        // Invalid numbers and unknown categorical levels are turned into NA
                        // instead of raising errors at scoring time.
                        EasyPredictModelWrapper.Config config = new EasyPredictModelWrapper.Config()
                                .setModel(MojoModel.load(modelMojoPath))
                                .setConvertInvalidNumbersToNa(true)
                                .setConvertUnknownCategoricalLevelsToNa(true);
                        // A MojoModel.load failure throws out of this loop into the E007 catch, so
                        // the entries after it are not loaded.
                        models[i] = new EasyPredictModelWrapper(config);
                        modelNames.put(i, list.get(i));

                        ModelCategory modelCategory = models[i].getModelCategory();
                        String modelCat = modelCategory.name();
                        String modelClassName = models[i].m.getClass().getName().toLowerCase();

                        boolean assignContributionOptions = false;
                        // Contributions are only eligible for model classes whose names contain
                        // xgboost, gbm or drf and whose category is binomial or regression. A GBM
                        // binomial model qualifies; a multinomial model or any other class does
                        // not.
                        if ((modelClassName.toLowerCase().contains("xgboost") || modelClassName.toLowerCase().contains("gbm") || modelClassName.toLowerCase().contains("drf")) && (modelCat.toLowerCase().contains("binomial") || modelCat.toLowerCase().contains("regression"))) {
                            assignContributionOptions = true;
                        }
                        // The contributions flag is read from a new GlobalSettings instance, not
                        // from the settingsIn passed to the constructor.
                        boolean assignContributions = new GlobalSettings().getContributions();
                        try {
                            if (assignContributions && assignContributionOptions) {
                                // The wrapper is rebuilt from the same config with contributions
                                // enabled. If that fails, the plain wrapper created above stays in
                                // models[i].
                                models[i] = new EasyPredictModelWrapper(config.setEnableContributions(true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    LOGGER.info("EcosystemMaster:PredictorMaster:I002: MOJO Pre-loading: " + list.get(i));
                    try {
                        // modelNamesObj maps each entry string to its index and is handed to
                        // requests as "model_names". If an entry is duplicated, its last index
                        // overwrites the earlier one.
                        modelNamesObj.put(list.get(i), i);
                    } catch (Exception e) {
                        LOGGER.error("EcosystemMaster:EcosystemMaster:E006: Mojo structure error: " + e);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                LOGGER.error("EcosystemMaster:EcosystemMaster:E007: Check Mojo version number compatibility: " + e);
                e.printStackTrace();
            }
        } else {
            LOGGER.info("EcosystemMaster:EcosystemMaster:I006: No MOJO configured");
            // totalModels of -1 marks the no-model case. getPredictionResult then turns exploring
            // off and does not attach "model_names".
            totalModels = -1;
        }
    }

    //Scores dynamic corpora with the recommender approach set in the randomisation settings.
    @Override
    public JSONObject updateCorporaDynamicEngagement(com.mongodb.client.MongoClient mongoClient, ConnectionFactory settingsConnection, MongoCollection mongoDynamicRecommender, MongoCollection mongoDynamicOptions, JSONObject corporaOne, JSONObject dynamicSettings, JSONObject params, Document docParams, boolean UPDATE_OPTIONS) {
        // The start time feeds the duration log line at the end of the method.
        double startTimePost = System.nanoTime();

        JSONObject paramsCorpora = new JSONObject();
        Object uuid = params.get("uuid");
        // docParams must hold a "randomisation" document with an "approach" string; without it
        // this method throws before any scoring.
        Document randomisation = (Document) docParams.get("randomisation");
        String approach = randomisation.getString("approach");
        // The approach is copied into params so that the chosen scorer can read it.
        params.put("approach", approach);
        Object corporaOneUUID = corporaOne.get("uuid");

        // Each branch records epsilon and, with probability epsilon, sets "explore" to 1. With
        // epsilon 0.1, roughly one call in ten is marked as exploring.
        double epsilon = settings.getEpsilon();

        // Approach names are matched exactly and case-sensitively. An unknown approach leaves
        // paramsCorpora as an empty object, which is still stored under "dynamicCorpora".
        if (approach.equals("naiveBayes")) {
            LOGGER.debug("EcosystemMaster:naiveBayes:D001:" + uuid + " - docParams size: " + docParams.size());
            // Each rolling scorer is created on first use of its approach and reused by later
            // calls.
            if (rollingNaiveBayes == null) {
                rollingNaiveBayes = new RollingNaiveBayes(mongoClient);
            }

            params.put("epsilon", epsilon);
            if (random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingNaiveBayes.score(docParams, params, String.valueOf(corporaOneUUID), false);
        }

        if (approach.equals("behaviorAlgos")) {
            LOGGER.debug("EcosystemMaster:behaviorAlgos:D001:" + uuid + " - docParams size: " + docParams.size());
            if (rollingBehavior == null) {
                rollingBehavior = new RollingBehavior(mongoClient);
            }

            params.put("epsilon", epsilon);
            if (random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingBehavior.score(docParams, params, String.valueOf(corporaOneUUID), false);
        }

        if (approach.equals("Network")) {
            LOGGER.debug("EcosystemMaster:Network:D001:" + uuid + " - docParams size: " + docParams.size());
            if (rollingNetwork == null) {
                rollingNetwork = new RollingNetwork(mongoClient);
            }

            params.put("epsilon", epsilon);
            if (random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingNetwork.score(docParams, params, String.valueOf(corporaOneUUID), false);
        }

        if (approach.equals("QLearning")) {
            LOGGER.debug("EcosystemMaster:QLearning:D001:" + uuid + " - docParams size: " + docParams.size());
            if (rollingQLearning == null) {
                rollingQLearning = new RollingQLearning(mongoClient);
            }

            params.put("epsilon", epsilon);
            if (random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            // QLearning and the rewards scorer receive true as the last score argument, while the
            // naive Bayes, behaviour and network scorers receive false.
            paramsCorpora = rollingQLearning.score(docParams, params, String.valueOf(corporaOneUUID), true);
        }

        //--- EPS GREEDY & TS
        if (approach.equals("epsilonGreedy") || approach.equals("binaryThompson")) {
            LOGGER.debug("EcosystemMaster:epsilonGreedy:binaryThompson:D001:" + uuid + " - docParams size: " + docParams.size());
            // epsilonGreedy and binaryThompson share one rewards scorer, which receives the
            // approach name through params.
            if (rollingEcosystemRewards == null) {
                rollingEcosystemRewards = new RollingEcosystemRewards(mongoClient);
            }

            params.put("epsilon", epsilon);
            if (random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingEcosystemRewards.score(docParams, params, String.valueOf(corporaOneUUID), true);
        }

        // The input params object is modified in place and returned, so the caller's object
        // carries "approach", "epsilon", possibly "explore", and "dynamicCorpora".
        params.put("dynamicCorpora", paramsCorpora);

        double endTimePost = System.nanoTime();
        // The nanoTime difference divided by 1,000,000 gives milliseconds; for example, 2,500,000
        // ns logs as 2.5.
        LOGGER.info("EcosystemMaster:loadCorporaDynamic:I001:UUID: " + uuid + " time in ms: " + String.valueOf((endTimePost - startTimePost) / 1000000));

        return params;
    }

    //MAIN PREDICTION FROM EXTERNAL
    public JSONObject getPredictionResult(com.mongodb.client.MongoClient mongoClient, JSONObject params) {

        // Counts every call to this method, cached or not.
        executionCount += 1;

        //LOGGER params check
        double epsilon = settings.getEpsilon();
        // The activity log record is seeded from the request's user id and then gets its start
        // stamp.
        JSONObject logStats = getParamsUserid(params);
        logStats = ActivityLog.logStart(logStats);
        // A string "uuid" is required; without it the call throws before the cache is consulted.
        String uuid = params.getString("uuid");
        params.put("name", getParamsName(params, uuid));
        params.put("predictor_param_default", settings.getPredictorParamLookupDefault());

        double startTime = System.nanoTime();
        JSONObject predictResult;
        int cache = 1;
        try {
            // A non-empty cached result skips the whole predict block and goes straight to
            // getFinalResult with cache 1. UnknownHostException is rethrown unchecked.
            predictResult = prePredictStageOne.prePredictCache(params, loggingCollection, session);
        } catch (UnknownHostException e) {
            LOGGER.error(e);
            throw new RuntimeException(e);
        }
        // Records the cache lookup time in milliseconds.
        logStats.put("duration_cache", (System.nanoTime() - startTime) / 1000000);

        //PREDICT BLOCK
        if (predictResult.isEmpty()) {

            // mojo "1" is the 1-based default model, so index 0 is used when nothing else chooses
            // a model.
            int modelSelected = 0, mojoMain = 0;
            cache = 0;
            String mojo = "1";
            JSONArray inputArray = new JSONArray(), inputArrayValue = new JSONArray();
            JSONObject mojoScore, featuresObj = new JSONObject();
            if (predictionSelector != null) {
                //SOURCE STANDARD
                params = prePredictStageOne.prePredictParams(params, mongoCollectionLookup, session);
                // Without input the request still returns the normal response shape through
                // getFinalResult, with the empty cache result. Because cache is already 0, the
                // request can also be written to the logging collection.
                if (!params.has("input")) {
                    LOGGER.error("EcosystemMaster:getPredictionResult:E010-1: " + uuid + "\nCheck if your database or input parameters are working sufficiently. " + params.toString());
                    logStats.put("error", 1);
                    JSONObject result;
                    JSONObject message = new JSONObject();
                    message.put("ErrorMessage", "PredictorMaster:getPredictionResult:E010-1: " + uuid + " No input parameters");
                    InvocationDebug.record("EcosystemMaster", "E010-1",
                        "No input parameters after feature-store lookup for " + uuid);
                    result = null;
                    try {
                        result = getFinalResult(params, predictResult, logStats, cache);
                        return result;
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                        throw new RuntimeException(e);
                    }
                }
                try {
                    // A failure here returns a bare ErrorMessage object instead of the full
                    // response shape, and no activity log is written.
                    inputArray = params.getJSONArray("input");
                    inputArrayValue = params.getJSONArray("value");
                } catch (Exception e) {
                    LOGGER.error("EcosystemMaster:getPredictionResult:E00a-0: " + uuid + " Cannot load 'input' or 'value' parameter: " + e);
                    LOGGER.error("EcosystemMaster:getPredictionResult:E00a-1: " + uuid + " params: " + params.toString());
                    logStats.put("error", 1);
                    JSONObject message = new JSONObject();
                    message.put("ErrorMessage", "PredictorMaster:E000-1:getPredictionResult: " + uuid + " Parameter error, no 'input' provided.");
                    InvocationDebug.record("EcosystemMaster", "E00a",
                        "Cannot load input/value arrays", e);
                    return message;
                }
                try {
                    // Names and values are paired by position. For example, input ["age","tier"]
                    // with value [42,"gold"] gives {"age":42,"tier":"gold"}.
                    featuresObj = inputArrayValue.toJSONObject(inputArray);
                    params.put("featuresObj", featuresObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.error("EcosystemMaster:getPredictionResult:E00b-1: " + uuid + " Cannot load featurestore. ");
                    JSONObject message = new JSONObject();
                    message.put("ErrorMessage", "EcosystemMaster:getPredictionResult:E00b-1: " + uuid + " Cannot load featurestore.");
                    InvocationDebug.record("EcosystemMaster", "E00b",
                        "Cannot load featurestore", e);
                    return message;
                }
                //MOJO SELECTION
                try {
                    // The selector adds a "model_selector" object whose "model_selected" array
                    // this code reads next.
                    params = predictionSelector.getSelectorParamsFromDatabase(params);
                } catch (IOException e) {
                    LOGGER.error(e.getMessage());
                    throw new RuntimeException(e);
                }
                JSONArray modelList = params.getJSONObject("model_selector").getJSONArray("model_selected");
                // Only a positive first entry overrides the default. For example, [3] sets mojo
                // "3" (index 2), while 0 keeps "1".
                if (modelList.getInt(0) > 0) {
                    mojo = String.valueOf(modelList.get(0));
                    params.put("mojo", mojo);
                }

            } else if (params.has("mojo")) {
                try {
                    // A "mojo" value that is not a string makes getString throw, which produces
                    // the E001 error response.
                    mojo = params.getString("mojo");
                } catch (Exception e) {
                    LOGGER.error("EcosystemMaster:getPredictionResult:E001: Cannot find MOJO in params string: " + uuid + " Error: " + e);
                    logStats.put("error", 1);
                    JSONObject message = new JSONObject();
                    message.put("ErrorMessage", "PredictorMaster:getPredictionResult:E001: " + uuid + " MOJO param error.");
                    InvocationDebug.record("EcosystemMaster", "E001",
                        "MOJO param error", e);
                    return message;
                }
            } else {
                mojo = "1";
            }

            //PREDICTION
            mojoMain = Integer.parseInt(mojo);
            //Score multi-arm bandit selector
            params = MultiArmedBandit.selectMultiArmedBanditModel(params);
            int explore = (int) params.getInt("explore_model");
            // With no models configured, exploring is forced off and modelSelected stays 0.
            if (totalModels < 0) {
                explore = 0;
                params.put("explore_model", 1); //fixed model selection
                params.put("explore", explore);
            } else {
                params.put("model_names", modelNamesObj);
                if (explore == 0) {
                    // Without exploring, the 1-based mojo becomes a 0-based slot; for example,
                    // mojo "2" selects models[1].
                    modelSelected = mojoMain - 1;
                } else {
                    // When exploring, a random slot between 0 and totalModels - 1 is chosen,
                    // independent of the mojo setting.
                    modelSelected = (int) MathRandomizer.getRandomIntegerBetweenRange(0, totalModels - 1);
                }
            }

            // Pre-prediction receives both the selected wrapper and the whole array so that it can
            // consult other models too.
            params = prePredictStageOne.prePredict(params, models[modelSelected], models, mongoClient, session);

            //MAIN PREDICTION - loop and score all engagement options
            String detail = "all";
            // The corpora preloaded at construction travel with each request in params.
            params.put("preloadCorpora", preloadedCorpora);

            // similarity model type -> skip the H2O scoring and the dynamic corpora stage.
            boolean similarityMode = (settings != null)
                    && "similarity".equalsIgnoreCase(settings.getModelType());
            // A null settings object also counts as non-similarity mode. In similarity mode
            // mojoScore carries only its type, plus featuresObj below.
            if (similarityMode) {
                mojoScore = new JSONObject();
                mojoScore.put("type", "similarity");
                LOGGER.info("EcosystemMaster:getPredictionResult: similarity model type — bypassing H2O + dynamic. UUID: " + uuid);
            } else {
                // Primary prediction receives every model source (H2O wrappers, the DJL worker and
                // API clients) together with the selected index.
                mojoScore = PredictPrimary.predict(inputArray, inputArrayValue, detail, models[modelSelected], models, modelPreloadWorkerDJL, apiModels, params, modelSelected, uuid);
            }
            // The feature map is attached so that post-prediction can see the resolved features.
            mojoScore.put("featuresObj", featuresObj);
            // "features" is only refreshed when an earlier stage already set it, and never in
            // similarity mode, where mojoScore has no features.
            if (!similarityMode && params.has("features")) {
                params.put("features", mojoScore.get("features"));
            }
            // These keys are likewise only refreshed when an earlier stage already placed them in
            // params.
            if (params.has("inputArray")) {
                params.put("inputArray", inputArray);
            }
            if (params.has("inputArrayValue")) {
                params.put("inputArrayValue", inputArrayValue);
            }

            // With org.json, putting a null matrix removes the key, so an unloaded offer matrix is
            // simply absent from params.
            params.put("offerMatrix", offerMatrix);
            params.put("offerMatrixStatic", offerMatrixStatic);
            params.put("offerMatrixWithKey", offerMatrixWithKey);

            if (!similarityMode) {
                try {
                    // Dynamic corpora loading is done by the superclass, and any exception from it
                    // becomes unchecked and ends the request.
                    params = loadCorporaDynamic(mongoDBWorkerRead, mongoClient, params);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            try {
                // If post-prediction fails, predictResult keeps the empty cache result, so the
                // response goes out with an empty final_result.
                predictResult = PostPredictStageOne.postPredict(settings, mojoScore, params, session, models);
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                e.printStackTrace();
                InvocationDebug.record("EcosystemMaster", "E003",
                    "Post-predict stage failed", e);
            }

            logStats.put("predictor", params.getString("name"));
            try {
                // Epsilon is taken from the "mab" object when present; otherwise 0.0 is logged.
                logStats.put("epsilon", params.getJSONObject("mab").getDouble("epsilon"));
            } catch (Exception e) {
                logStats.put("epsilon", 0.0);
            }

            LOGGER.debug("EcosystemMaster:getPredictionResult:I009-1: " + uuid);

            // The model is logged by its selected index. An index with no name stored makes the
            // lookup null, which with org.json leaves the "model" key out of the log record.
            if (!modelNames.isEmpty()) {
                logStats.put("model", modelNames.get(modelSelected));
            } else {
                if (params.has("network_node_campaign")) {
                    logStats.put("model", params.getString("network_node_campaign"));
                } else {
                    logStats.put("model", "No Model");
                }
            }
        }//not cache

        JSONObject result = null;
        try {
            // The cached path and the freshly scored path both end up here.
            result = getFinalResult(params, predictResult, logStats, cache);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * valueJSON is copied through a string round trip, so prediction mutates the copy and not the
     * caller's object. A "kafka" object with producer settings is required, and any failure
     * returns null.
     */
    public String getPredictionResultToKafka(com.mongodb.client.MongoClient mongoClient, JSONObject valueJSON) {
        JSONObject params = new JSONObject();
        try {
            params = new JSONObject(valueJSON.toString());
            try {
                JSONObject kafkaParams = new JSONObject();
                if (!params.has("kafka")) {
                    throw new Exception("Kafka topic not specified.");
                }
                kafkaParams = params.getJSONObject("kafka");
                JSONArray message = new JSONArray();
                // The serialized prediction result is sent as the only element of the message
                // array.
                message.put(0, getPredictionResult(mongoClient, params).toString());
                return basicProducerKerberos.runProducer(kafkaParams, message);

            } catch (Exception e) {
                LOGGER.error("EcosystemMaster:getPredictionResultToKafka:E001: " + params.getString("uuid") + " Cannot find kafka in params string: " + e);
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("EcosystemMaster:getPredictionResultToKafka:E000: " + params.getString("uuid") + " Param error: " + e);
            return null;
        }
    }

    //this is the central NS API prediction call load final params and results for return to API call
    private static JSONObject getFinalResult(JSONObject params, JSONObject predictResult, JSONObject logStats, int cache) throws IOException, ParseException {

        JSONObject result = new JSONObject();
        result.put("cache", cache);

        //check if passover uuid exists
        boolean passover_uuid = false;
        try {
            // The passover uuid is read from the first final_result entry's result_full. A missing
            // level throws, is only debug-logged, and leaves passover_uuid false.
            if (predictResult.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").has("passover_uuid")) {
                passover_uuid = true;
                result.put("uuid", predictResult.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").getString("passover_uuid"));
            }
        } catch (Exception e) {
            LOGGER.debug("EcosystemMaster.getFinalResult:E001: " + e);
        }

        // uuid precedence is the passover uuid, then "network_node_uuid", then the request's own
        // uuid.
        if (!result.has("uuid")) {
            if (params.has("network_node_uuid")) {
                result.put("uuid", params.getString("network_node_uuid"));
            } else {
                result.put("uuid", params.getString("uuid"));
            }
        }
        result.put("id", params.getString("name"));
        result.put("datetime", DateUtils.nowDate());

        //add patterns array to result
        params = prePredictStageOne.prePredictPatternSelect(params);
        if (params.has("pattern_include")) {
            if (!(Boolean) params.get("pattern_include")) {
                predictResult.put("final_result", new JSONArray());
            }
            result.put("pattern_include", params.get("pattern_include"));
        }

        //add data attribute to result
        if (predictResult.has("data")) {
            result.put("data", predictResult.get("data"));
        }

        result.put("predict_result", predictResult);
        // A cached result without "explore" defaults to 0, and a result with no final_result gets
        // an empty array, so callers always see both keys.
        if (predictResult.has("final_result")) {
            if (!predictResult.has("explore")) {
                predictResult.put("explore", 0);    //CACHE BLOCK
            }
            result.put("explore", predictResult.getInt("explore"));
            result.put("final_result", predictResult.getJSONArray("final_result"));
        } else {
            result.put("explore", 0);    //CACHE BLOCK
            JSONArray emptyFinal = new JSONArray();
            result.put("final_result", emptyFinal);
        }

        // When the contextual variables were defaulted, flag it and echo the
        // contextual variables from in_params.
        if (params.optBoolean("contextual_variable_defaulted", false)) {
            result.put("contextual_variable_defaulted", true);
            org.json.JSONObject inParams = params.optJSONObject("in_params");
            if (inParams != null) {
                if (inParams.has("contextual_variable_one")) {
                    result.put("contextual_variable_one", inParams.opt("contextual_variable_one"));
                }
                if (inParams.has("contextual_variable_two")) {
                    result.put("contextual_variable_two", inParams.opt("contextual_variable_two"));
                }
            }
        }

        //ACTIVITY LOGGING
        logStats = ActivityLog.logStop(logStats);

        if (params.has("duration_paramsdb")) {
            logStats.put("duration_paramsdb", params.get("duration_paramsdb"));
        }
        if (params.has("duration_postscore")) {
            logStats.put("duration_postscore", params.get("duration_postscore"));
        }
        if (params.has("duration_whitelist")) {
            logStats.put("duration_whitelist", params.get("duration_whitelist"));
        }
        // Only fresh scores (cache 0) without a passover uuid are logged, and only when a logging
        // collection was opened at construction.
        if (loggingCollection != null && cache == 0 && !passover_uuid) {
            MongoDBWorkerLogging.addLoggingAsync(loggingCollection, params, result, logStats, params.getString("uuid"), basicProducerKerberos);
        }
        // The execution time shown comes from the "duration" entry in logStats after logStop.
        LOGGER.warn("FINAL:EcosystemMaster:getPredictionResult:I009-0:UUID: " + params.get("uuid") + " Execution time in milliseconds: " + logStats.get("duration"));

        return result;
    }
}
