/*
 * Builds and holds the runtime for one campaign: settings parsed from the supplied properties text
 * (or loaded by campaign id), MongoDB clients, collections, stage-predict and selector services,
 * models, the offer matrix and preloaded static corpora. The constructor runs initialize, and its
 * step order matters, because each step reads fields that earlier steps set: settings, then Mongo
 * connections, corpora (which JSON may override), collections, services, models, offers and
 * corpora preload. Callers read state through getters, and getMongoCollectionLookup can quietly
 * re-run collection setup. Rolling workers are built on first request under double-checked
 * locking. close drops references, shuts rolling worker connections, and closes Mongo clients only
 * when this context opened them.
 */
package com.jalvelio.runtime;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.bootstrap.PreLoadCorpora;
import com.jalvelio.data.file.UserFiles;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.runtime.continuous.RollingBehavior;
import com.jalvelio.runtime.continuous.RollingEcosystemRewards;
import com.jalvelio.runtime.continuous.RollingNaiveBayes;
import com.jalvelio.runtime.continuous.RollingNetwork;
import com.jalvelio.runtime.continuous.RollingQLearning;
import com.jalvelio.stagepredict.prepredict.PrePredictStageOne;
import com.jalvelio.stagepredict.prepredict.PredictionSelector;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.ModelPreloadWorkerDJL;
import com.jalvelio.worker.api.ApiModelClient;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all per-campaign state for multi-campaign execution.
 * Each CampaignContext represents a single campaign with its own:
 * - Properties (epsilon, MOJO config, models path)
 * - Loaded models (H2O, DJL, API)
 * - MongoDB collections (queries, logs, responses)
 * - Corpora and offer matrix
 * - Service instances (selector, corpora loader, stage predict)
 */
public class CampaignContext {

    private static final Logger LOGGER = LogManager.getLogger(CampaignContext.class.getName());
    
    // Campaign identification
    private final String campaignId;
    /**
     * Wall-clock millis taken once in the constructor; getStatus reports it unchanged.
     */
    private final long createdAt;
    /**
     * Atomic so recordExecution can be called from concurrent requests without a lock; close and
     * getStatus only read it.
     */
    private final AtomicLong executionCount = new AtomicLong(0);
    /**
     * Starts equal to createdAt and moves forward on each recordExecution; atomic so readers on
     * other threads see the latest stamp.
     */
    private final AtomicLong lastAccessedAt;
    
    // Settings and configuration
    private GlobalSettings settings;
    
    // H2O models (local MOJO files)
    private EasyPredictModelWrapper[] models = new EasyPredictModelWrapper[255];
    /**
     * Number of comma-separated entries in the mojo setting, counted before any load is tried, so
     * failed or skipped entries are included; -1 when no mojo setting exists.
     */
    private int totalModels = 0;
    /**
     * Slot index to configured entry text. JSONArray.put at an index past the current length pads
     * the gap with JSON null, so slots that failed to load show as nulls.
     */
    private JSONArray modelNames = new JSONArray();
    /**
     * Reverse map from entry text to slot index; if the same entry appears twice, the later index
     * wins.
     */
    private JSONObject modelNamesObj = new JSONObject();
    
    // DJL/TensorFlow/PyTorch models
    private ModelPreloadWorkerDJL modelPreloadWorkerDJL;
    
    // Remote inference endpoints — entries with the `api:`/`api-ref:` prefix in
    // `predictor.mojo` are resolved here instead of being treated as local H2O
    // MOJOs. See com.jalvelio.worker.api.ApiModelClient. Parallel to `models[]`
    // (same index), null for local entries.
    private ApiModelClient[] apiModels = new ApiModelClient[255];

    // MongoDB collections for this campaign
    private MongoCollection[] mongoCollectionLookup = new MongoCollection[10];
    /**
     * Set only when both the logging database and logging collection settings are present;
     * otherwise stays null.
     */
    private MongoCollection loggingCollection;
    /**
     * Needs the logging database plus the response collection setting; null otherwise.
     */
    private MongoCollection responseCollection;
    /**
     * Filled from a corpora entry of type dynamic_engagement with update true; the last matching
     * entry wins.
     */
    private MongoCollection mongoDynamicRecommender;
    /**
     * Filled from a corpora entry of type dynamic_engagement_options with update true.
     */
    private MongoCollection mongoDynamicOptions;
    /**
     * Reactive handle on the same database and table as mongoDynamicOptions, opened from
     * mongoClientAsync.
     */
    private com.mongodb.reactivestreams.client.MongoCollection mongoDynamicOptionsAsync;
    /**
     * Always ecosystem_meta.calendar on whichever client the context ends up with, whatever the
     * settings say.
     */
    private MongoCollection mongoCalendar;
    
    // Cached data
    private JSONArray offerMatrix = new JSONArray();
    /**
     * Filled together with offerMatrix from the same offer collection; stays an empty array when
     * no MongoDB offer matrix is configured.
     */
    private JSONArray offerMatrixStatic = new JSONArray();
    /**
     * Keyed form of the offers, loaded from the same collection as the two arrays above.
     */
    private JSONObject offerMatrixWithKey = new JSONObject();
    /**
     * Starts as the predictor.corpora setting; a non-empty array in the JSON config replaces it
     * before collections and corpora are processed.
     */
    private JSONArray corpora;
    /**
     * Static corpus data keyed by each entry's name; a duplicate name overwrites the earlier
     * entry.
     */
    private JSONObject preloadedCorpora = new JSONObject();
    /**
     * Indexed by position in corpora, not packed; only static MongoDB entries get a collection, so
     * other slots stay null.
     */
    private MongoCollection[] corporaCollections = new MongoCollection[16];
    
    // Service instances
    private PredictionSelector predictionSelector;
    /**
     * Built from the campaign settings during initializeServices; close sets it to null.
     */
    private PreLoadCorpora preLoadCorpora;
    /**
     * Constructed with both Mongo clients and the connection factory as they stand after
     * initializeMongoDBFromSettings.
     */
    private PrePredictStageOne prePredictStageOne;
    /**
     * Reader shared by offer and corpora loading, so it must exist before loadOfferMatrix and
     * loadCorpora run.
     */
    private MongoDBWorkerRead mongoDBWorkerRead;

    /**
     * Volatile so the double-checked locking in the getters publishes a fully built worker to
     * other threads; all five stay null until first requested and are reset by close.
     */
    private volatile RollingEcosystemRewards rollingEcosystemRewards;
    private volatile RollingNaiveBayes rollingNaiveBayes;
    private volatile RollingQLearning rollingQLearning;
    private volatile RollingBehavior rollingBehavior;
    private volatile RollingNetwork rollingNetwork;
    
    // Shared connections passed in by the caller (replaced when the campaign has its own mongo.connect)
    private MongoClient mongoClient;
    /**
     * Reactive twin of mongoClient; replaced together with it when the campaign has its own
     * mongo.connect.
     */
    private com.mongodb.reactivestreams.client.MongoClient mongoClientAsync;
    
    // True when the MongoDB connections were created by this context and must be closed by it
    private boolean ownsMongoDB = false;
    
    // Shared connection factory for helper methods (may be campaign-specific)
    private ConnectionFactory connectionFactory;
    
    // Shared Cassandra session
    private CqlSession session;
    
    // Shared Kafka producer
    private BasicProducerKerberos kafkaProducer;
    
    // Random number generator
    private final Random random = new Random();
    
    /**
     * Create a new CampaignContext for the given campaign.
     * The constructor loads all campaign-specific resources.
     *
     * @param campaignId The campaign identifier
     * @param propertiesContent Raw properties content from wrapper resource
     * @param jsonContent Raw JSON content from wrapper resource
     * @param mongoClient Shared MongoDB client
     * @param mongoClientAsync Shared reactive MongoDB client
     * @param connectionFactory Connection factory for MongoDB
     * @param session Shared Cassandra session
     * @param kafkaProducer Shared Kafka producer
     * @throws Exception if initialization fails
     */
    public CampaignContext(String campaignId, String propertiesContent, String jsonContent,
                          MongoClient mongoClient,
                          com.mongodb.reactivestreams.client.MongoClient mongoClientAsync,
                          ConnectionFactory connectionFactory,
                          CqlSession session,
                          BasicProducerKerberos kafkaProducer) throws Exception {
        // The shared dependencies are stored before initialize runs, because
        // initializeMongoDBFromSettings may overwrite mongoClient, mongoClientAsync and
        // connectionFactory with campaign-owned ones.
        this.campaignId = campaignId;
        // lastAccessedAt is seeded from this same value, so a context that was never executed
        // reports identical created and last-accessed stamps.
        this.createdAt = System.currentTimeMillis();
        this.lastAccessedAt = new AtomicLong(this.createdAt);
        this.mongoClient = mongoClient;
        this.mongoClientAsync = mongoClientAsync;
        this.connectionFactory = connectionFactory;
        this.session = session;
        this.kafkaProducer = kafkaProducer;
        
        // Initialize the context
        initialize(propertiesContent, jsonContent);
        
        // totalModels can be -1 here when the campaign configures no models.
        LOGGER.info("CampaignContext created for: " + campaignId + " with " + totalModels + " models");
    }
    
    /**
     * Initialize all campaign-specific resources.
     */
    private void initialize(String propertiesContent, String jsonContent) throws Exception {
        // Only presence and length of the properties text are logged, never its content.
        LOGGER.info("CampaignContext:initialize: === INITIALIZING CAMPAIGN: " + campaignId + " ===");
        LOGGER.info("CampaignContext:initialize: propertiesContent is " + (propertiesContent == null ? "NULL" : "NOT NULL"));
        LOGGER.info("CampaignContext:initialize: propertiesContent length: " + (propertiesContent != null ? propertiesContent.length() : 0) + " chars");

        // Initialize settings from properties content
        // CRITICAL: Use the properties content from the wrapper resource, NOT from file system!
        if (propertiesContent != null && !propertiesContent.isEmpty()) {
            // Log the size of the properties, not their content
            LOGGER.info("CampaignContext:initialize: Loading from STRING content (" + propertiesContent.length() + " chars)");
            // Non-empty text from the caller takes precedence over any file on disk for this
            // campaign.
            settings = new GlobalSettings(propertiesContent, true);
        } else {
            // Fallback to file system only if no properties content provided
            LOGGER.info("CampaignContext:initialize: No properties content provided, loading from FILE for campaign: " + campaignId);
            // Reached for null or empty text; settings then come from the campaign id.
            settings = GlobalSettings.forCampaign(campaignId);
        }

        // Runs before any connection attempt, so the settings summary is logged even if MongoDB
        // setup fails afterwards.
        logLoadedSettings();

        // Must come before initializeCollections and initializeServices, which use the client and
        // factory this step may replace.
        initializeMongoDBFromSettings();

        // Read before the JSON config so that a corpora array in the JSON can replace it;
        // initializeDynamicCollections and loadCorpora later read the final value.
        corpora = settings.getCorpora();
        LOGGER.info("CampaignContext: Loaded corpora from properties: " + 
            (corpora != null ? corpora.length() + " entries" : "null"));
        
        // JSON config is optional; a parse or apply failure is only logged, so the campaign still
        // starts with the corpora from properties.
        if (jsonContent != null && !jsonContent.isEmpty()) {
            try {
                JSONObject jsonConfig = new JSONObject(jsonContent);
                applyJsonConfig(jsonConfig);
                LOGGER.info("CampaignContext: Applied JSON config for campaign: " + campaignId);
            } catch (Exception e) {
                LOGGER.warn("CampaignContext: Failed to parse JSON config for " + campaignId + ": " + e.getMessage());
            }
        }
        
        // Validate campaign ID consistency
        // The settings from properties should have the predictor.name we're looking for
        String settingsCampaignId = settings.getProjectDeploymentID();
        // A mismatch only warns; the request id stays in campaignId for logs and status, and the
        // settings are used unchanged.
        if (settingsCampaignId != null && !campaignId.equals(settingsCampaignId)) {
            LOGGER.warn("CampaignContext: Campaign ID mismatch - request=" + campaignId + 
                ", properties=" + settingsCampaignId + ". Using request campaign ID.");
        }
        
        // Initialize MongoDB collections and services for this campaign
        initializeCollections();
        // A PrePredictStageOne failure is rethrown from here and aborts the constructor; a
        // PredictionSelector failure is not.
        initializeServices();
        
        // Load models
        loadModels();
        
        // Load cached data
        loadOfferMatrix();
        // Runs after loadOfferMatrix, and both depend on mongoDBWorkerRead and the Mongo client
        // set up by the earlier steps.
        loadCorpora();
        
    }
    
    /**
     * Initialize campaign-specific MongoDB connections if campaign has dedicated database.
     * This creates NEW MongoDB connections using the campaign's mongo.connect from properties.
     * Without a mongo.connect value the shared connections passed in are kept.
     */
    private void initializeMongoDBFromSettings() {
        // Get mongo.connect directly from the settings (loaded from campaign properties)
        String campaignMongoConnect = settings.getMongoConnect();
        // Reports only whether the value is set, not the connection string itself.
        LOGGER.info("CampaignContext: mongo.connect value from settings: " + 
            (campaignMongoConnect != null ? "set" : "NULL"));
        
        // Also check raw properties for debugging
        if (settings.properties != null) {
            // Reads the raw property directly, so the log shows whether the getter and the
            // underlying properties agree.
            String rawValue = settings.properties.getProperty("mongo.connect");
            LOGGER.info("CampaignContext: Raw mongo.connect from properties: " + 
                (rawValue != null ? "set" : "NULL"));
        }
        
        // An empty string is handled like a missing value and keeps the shared connections.
        if (campaignMongoConnect != null && !campaignMongoConnect.isEmpty()) {
            LOGGER.info("CampaignContext: Creating campaign-specific MongoDB connections for " + campaignId);
            
            try {
                // Create a new ConnectionFactory for this campaign's MongoDB
                // We must pass the campaign's settings so ConnectionFactory reads mongo.connect correctly
                this.connectionFactory = new ConnectionFactory(settings);
                
                // Create campaign-specific MongoDB connections
                this.mongoClient = connectionFactory.getMongoClient();
                // Once replaced, this context holds no reference to the shared clients passed to
                // the constructor.
                this.mongoClientAsync = connectionFactory.getMongoClientAsync();
                // Set even when the factory returns null clients; close then closes only the
                // non-null ones.
                this.ownsMongoDB = true;
                
                // A null client here means initializeCollections will skip every collection for
                // this campaign.
                if (mongoClient != null) {
                    LOGGER.info("CampaignContext: Campaign MongoDB connections created successfully for " + campaignId);
                } else {
                    LOGGER.error("CampaignContext: Failed to create MongoDB client for " + campaignId + " - ConnectionFactory returned null");
                }
            } catch (Exception e) {
                // The exception is swallowed: fields assigned before the throw keep their new
                // values, the rest keep the shared ones, and initialization continues.
                LOGGER.error("CampaignContext: Failed to create MongoDB connections for " + campaignId + ": " + e.getMessage());
                // Print full stack trace for debugging
                e.printStackTrace();
            }
        } else {
            // Reached for a null or empty mongo.connect; the clients passed to the constructor
            // stay in use.
            LOGGER.warn("CampaignContext: No campaign-specific mongo.connect found for " + campaignId);
            LOGGER.warn("CampaignContext: Falling back to shared MongoDB connections");
            
            // If no mongoClient at all, this is a configuration error - log it prominently
            if (this.mongoClient == null) {
                // Both the campaign setting and the shared client are absent, so collection setup
                // will be skipped.
                LOGGER.error("CampaignContext: No MongoDB connection available for campaign " + campaignId
                    + " - check properties file has mongo.connect");
            }
        }
    }
    
    /**
     * Log the loaded settings for debugging.
     * This helps diagnose connection problems where a campaign
     * is connecting to the wrong database.
     */
    private void logLoadedSettings() {
        // Runs right after settings load so that wrong-database problems show up in the log before
        // any connection is made.
        LOGGER.info("CampaignContext: === Settings Loaded for " + campaignId + " ===");
        LOGGER.info("CampaignContext:   predictor.name = " + settings.getProjectDeploymentID());
        LOGGER.info("CampaignContext:   mongo.connect = " + 
            (settings.getMongoConnect() != null ? "set" : "null"));
        LOGGER.info("CampaignContext:   logging.database = " + settings.getLoggingDatabase());
        LOGGER.info("CampaignContext:   logging.collection = " + settings.getLoggingCollection());
        LOGGER.info("CampaignContext:   mojo.key = " + settings.getMojo());
        // Truncated to the first 100 characters, and "..." is always appended; a 40-character
        // lookup prints all 40 characters followed by "...".
        LOGGER.info("CampaignContext:   predictor.param.lookup = " + 
            (settings.getPredictorParamLookup() != null ? settings.getPredictorParamLookup().substring(0, Math.min(100, settings.getPredictorParamLookup().length())) + "..." : "null"));
        LOGGER.info("CampaignContext:   predictor.corpora = " + 
            (settings.getCorpora() != null ? settings.getCorpora().length() + " entries" : "null"));
        LOGGER.info("CampaignContext: === End Settings ===");
    }
    
    /**
     * Apply JSON configuration: corpora overrides, and the first paths_store
     * environment found (validate, experiment, production) is logged.
     */
    private void applyJsonConfig(JSONObject jsonConfig) {
        // The corpora override is applied whether or not paths_store exists.
        applyCorporaFromJson(jsonConfig);

        // Environment sections are only logged; none of their values change the settings.
        if (jsonConfig.has("paths_store")) {
            try {
                JSONObject pathsStore = jsonConfig.getJSONObject("paths_store");
                // Priority order: if both experiment and production exist, only experiment is
                // handled, because the loop breaks after the first match.
                String[] envKeys = {"validate", "experiment", "production"};
                for (String envKey : envKeys) {
                    if (pathsStore.has(envKey)) {
                        JSONObject envConfig = pathsStore.getJSONObject(envKey);
                        applyEnvironmentConfig(envConfig, envKey);
                        break;
                    }
                }
            } catch (Exception e) {
                // A paths_store that is not an object, or an environment that is not an object,
                // lands here and is only logged.
                LOGGER.warn("CampaignContext: Failed to process paths_store: " + e.getMessage());
            }
        }
        // Debug output lists only the top-level key names, not their values.
        LOGGER.debug("CampaignContext: JSON config keys: " + jsonConfig.keySet());
    }

    /**
     * Logs each recognised environment key under its dotted property name; the values are not
     * applied anywhere.
     */
    private void applyEnvironmentConfig(JSONObject envConfig, String envName) {
        LOGGER.info("CampaignContext: Applying paths_store." + envName + " configuration");
        // Only these four keys are looked at; anything else in the environment section is ignored.
        String[] keySettings = {"mongo_connect", "logging_database", "logging_collection",
            "models_path"};
        for (String key : keySettings) {
            if (envConfig.has(key)) {
                // optString yields an empty string for a null JSON value and turns non-strings
                // into their text form.
                String value = envConfig.optString(key, "");
                // Converts, for example, mongo_connect into mongo.connect.
                String dotKey = underscoreToDot(key);
                // Values longer than 50 characters are logged as their first 50 characters plus
                // "...".
                LOGGER.debug("CampaignContext: JSON " + envName + "." + key +
                    " (" + dotKey + ") = " +
                    (value.length() > 50 ? value.substring(0, 50) + "..." : value));
            }
        }
    }

    /**
     * Null-safe and replaces every underscore: "logging_database" becomes "logging.database".
     */
    private String underscoreToDot(String underscoreKey) {
        if (underscoreKey == null) return null;
        return underscoreKey.replace("_", ".");
    }

    /**
     * Inverse of underscoreToDot: "mongo.connect" becomes "mongo_connect"; null stays null.
     */
    private String dotToUnderscore(String dotKey) {
        if (dotKey == null) return null;
        return dotKey.replace(".", "_");
    }

    /**
     * Keys are tried in order "predictor.corpora", "predictor_corpora", "corpora". The first one
     * that yields a non-empty array wins; a key that is present but empty or unparseable falls
     * through to the next.
     */
    private void applyCorporaFromJson(JSONObject jsonConfig) {
        if (jsonConfig.has("predictor.corpora")) {
            if (tryApplyCorpora(jsonConfig.get("predictor.corpora"), "predictor.corpora")) return;
        }
        if (jsonConfig.has("predictor_corpora")) {
            if (tryApplyCorpora(jsonConfig.get("predictor_corpora"), "predictor_corpora")) return;
        }
        if (jsonConfig.has("corpora")) {
            Object corporaValue = jsonConfig.get("corpora");
            // A nested object form is allowed: the inner "corpora" key is tried first.
            if (corporaValue instanceof JSONObject) {
                JSONObject corporaObj = (JSONObject) corporaValue;
                if (corporaObj.has("corpora")) {
                    if (tryApplyCorpora(corporaObj.get("corpora"), "corpora.corpora")) return;
                }
            }
            // For an object with no usable inner key, parseCorporaValue returns null and nothing
            // changes.
            if (tryApplyCorpora(corporaValue, "corpora")) return;
        }
    }

    /**
     * Returns true only for a non-empty array; an empty or unparseable value leaves the corpora
     * from properties in place.
     */
    private boolean tryApplyCorpora(Object corporaValue, String source) {
        try {
            JSONArray parsedCorpora = parseCorporaValue(corporaValue);
            if (parsedCorpora != null && parsedCorpora.length() > 0) {
                this.corpora = parsedCorpora;
                LOGGER.info("CampaignContext: Loaded corpora from JSON (" + source + "): " + this.corpora.length() + " entries");
                return true;
            }
        } catch (Exception e) {
            // Malformed JSON text is caught here, so the caller simply moves on to the next
            // candidate key.
            LOGGER.warn("CampaignContext: Failed to parse " + source + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * A JSONArray is returned as the same instance. A string is trimmed and parsed only when it
     * starts with "[", so "  [{...}] " parses while "{...}" yields null. Any other type yields
     * null.
     */
    private JSONArray parseCorporaValue(Object value) {
        if (value == null) return null;
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            String strValue = ((String) value).trim();
            if (strValue.isEmpty()) return null;
            if (strValue.startsWith("[")) {
                return new JSONArray(strValue);
            }
        }
        return null;
    }
    
    /**
     * Initialize MongoDB collections for this campaign.
     * Uses logging.* settings from the campaign's properties file.
     * If mongoClient is null, collections remain null.
     */
    private void initializeCollections() {
        // Ensure we have a MongoDB client
        if (mongoClient == null) {
            // Every collection field stays null, and getMongoCollectionLookup may later retry
            // through ensureMongoCollections.
            LOGGER.warn("CampaignContext:initializeCollections: mongoClient is NULL for campaign " + campaignId);
            LOGGER.warn("CampaignContext:initializeCollections: Skipping collection initialization - check mongo.connect in properties");
            return;
        }
        
        // Initialize logging collections
        if (settings.getLoggingDatabase() != null && settings.getLoggingCollection() != null) {
            // connectionFactory is the campaign-owned one when mongo.connect was set, otherwise
            // the one passed in.
            this.loggingCollection = connectionFactory.connectMongoDB(mongoClient, 
                settings.getLoggingDatabase(), settings.getLoggingCollection());
        }
        
        // Shares the logging database and uses the separate response collection setting.
        if (settings.getLoggingDatabase() != null && settings.getLoggingCollectionResponse() != null) {
            this.responseCollection = connectionFactory.connectMongoDB(mongoClient, 
                settings.getLoggingDatabase(), settings.getLoggingCollectionResponse());
        }

        // Connected unconditionally whenever a client exists.
        mongoCalendar = connectionFactory.connectMongoDB(mongoClient, "ecosystem_meta", "calendar");

        // Lookups come before the dynamic collections; a failure in either is logged inside that
        // method and does not stop the other.
        initializeFeatureStoreLookups();
        
        // Initialize dynamic recommender collections
        initializeDynamicCollections();
        
    }

    /**
     * Initialize feature-store lookup collections (mongoCollectionLookup)
     * from predictor.param.lookup, which may be a single object or an array.
     */
    private void initializeFeatureStoreLookups() {
        // Every failure inside, including malformed JSON, is caught below, so constructor progress
        // never depends on the lookup config.
        try {
            String paramLookupString = settings.getPredictorParamLookup();
            if (paramLookupString == null || paramLookupString.isEmpty()) {
                return;
            }
            // The first character chooses the form: "[" means an array of lookup objects, anything
            // else is parsed as a single object.
            if (paramLookupString.charAt(0) == '[') {
                JSONArray paramLookupArray = new JSONArray(paramLookupString);
                for (int i = 0; i < paramLookupArray.length(); i++) {
                    JSONObject paramLookup = paramLookupArray.getJSONObject(i);
                    String database = ValidateParams.getDatabaseType(paramLookup);
                    if (database.equalsIgnoreCase("mongodb")) {
                        String db = ValidateParams.getDatabase(paramLookup);
                        String table = ValidateParams.getTable(paramLookup);
                        // Slot i mirrors position i in the array, and non-MongoDB entries leave
                        // their slot null. The array has 10 slots, so an 11th entry throws and is
                        // caught below, keeping the slots already filled.
                        this.mongoCollectionLookup[i] = connectionFactory.connectMongoDB(mongoClient, db, table);
                    }
                }
            } else {
                JSONObject paramLookup = new JSONObject(paramLookupString);
                String database = ValidateParams.getDatabaseType(paramLookup);
                if (database.equalsIgnoreCase("mongodb")) {
                    String db = ValidateParams.getDatabase(paramLookup);
                    String table = ValidateParams.getTable(paramLookup);
                    // The single-object form always uses slot 0, which ensureMongoCollections
                    // checks to decide whether lookups are missing.
                    this.mongoCollectionLookup[0] = connectionFactory.connectMongoDB(mongoClient, db, table);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so slots filled before the failure remain usable.
            LOGGER.error("CampaignContext:initializeFeatureStoreLookups: " + campaignId + " - " + e.getMessage());
        }
    }

    /**
     * Re-initialize collections on the request path when a lookup is configured
     * but the first lookup collection is missing, reconnecting to MongoDB first
     * if there is no client.
     */
    private synchronized void ensureMongoCollections() {
        // Counts as configured only when the lookup setting is non-blank.
        boolean lookupConfigured = settings != null
            && settings.getPredictorParamLookup() != null
            && !settings.getPredictorParamLookup().trim().isEmpty();
        // Only slot 0 is checked; a null array (as after close) also counts as missing.
        boolean lookupMissing = (mongoCollectionLookup == null)
            || (lookupConfigured && mongoCollectionLookup[0] == null);

        // Fast path when nothing is missing; the method is synchronized, so every
        // getMongoCollectionLookup call still takes this context's lock.
        if (!lookupMissing) {
            return;
        }
        // Rebuilt from this campaign's settings when no factory is held.
        if (connectionFactory == null && settings != null) {
            connectionFactory = new ConnectionFactory(settings);
        }
        // Retries the connection on the request path; ownsMongoDB is set so close will shut the
        // new clients.
        if (mongoClient == null && connectionFactory != null) {
            LOGGER.warn("CampaignContext:ensureMongoCollections: retrying Mongo connect for " + campaignId);
            mongoClient = connectionFactory.getMongoClient();
            // Leaves an existing async client alone and fills it only when absent.
            if (mongoClientAsync == null) {
                mongoClientAsync = connectionFactory.getMongoClientAsync();
            }
            ownsMongoDB = true;
        }
        // Still no client: return without changes, and the next getter call tries again.
        if (mongoClient == null) {
            return;
        }
        LOGGER.info("CampaignContext:ensureMongoCollections: initializing collections for " + campaignId);
        // Re-runs the full setup, so the logging, response, calendar and dynamic collection fields
        // are reconnected too, not just the lookups.
        initializeCollections();
    }

    /**
     * Initialize dynamic recommender collections from corpora config.
     */
    private void initializeDynamicCollections() {
        try {
            // Null corpora means no dynamic collections; both dynamic fields stay null.
            if (corpora == null) {
                LOGGER.info("CampaignContext:initializeDynamicCollections: No corpora configured for " + campaignId);
                return;
            }
            
            LOGGER.info("CampaignContext:initializeDynamicCollections: Processing " + corpora.length() + " corpora entries for " + campaignId);
            
            // Entries must be JSON objects; a non-object throws, and the catch below stops
            // processing the remaining entries.
            for (int j = 0; j < corpora.length(); j++) {
                JSONObject corporaOne = corpora.getJSONObject(j);
                String type = corporaOne.optString("type", "");
                corporaOne.optString("name", "unknown");
                
                // Check for dynamic_engagement_options
                if (type.equals("dynamic_engagement_options") && corporaOne.optBoolean("update", false)) {
                    String db = ValidateParams.getDatabase(corporaOne);
                    String table = ValidateParams.getTable(corporaOne);
                    LOGGER.info("CampaignContext: Connecting dynamic_engagement_options: " + db + "." + table);
                    this.mongoDynamicOptions = connectionFactory.connectMongoDB(mongoClient, db, table);
                    // Both sync and reactive handles point at the same database and table.
                    this.mongoDynamicOptionsAsync = connectionFactory.connectMongoDBAsync(mongoClientAsync, db, table);
                }
                
                // Check for dynamic_engagement
                if (type.equals("dynamic_engagement") && corporaOne.optBoolean("update", false)) {
                    String db = ValidateParams.getDatabase(corporaOne);
                    String table = ValidateParams.getTable(corporaOne);
                    LOGGER.info("CampaignContext: Connecting dynamic_engagement: " + db + "." + table);
                    this.mongoDynamicRecommender = connectionFactory.connectMongoDB(mongoClient, db, table);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so collections connected before the failing entry are kept.
            LOGGER.error("CampaignContext:initializeDynamicCollections: " + campaignId + " - " + e.getMessage());
        }
    }
    
    /**
     * Initialize service instances for this campaign.
     */
    private void initializeServices() throws Exception {
        // Created first because loadOfferMatrix and loadCorpora pass this reader to the
        // PreLoadCorpora loaders.
        this.mongoDBWorkerRead = new MongoDBWorkerRead();
        // Built from the same settings the rest of the context uses.
        this.preLoadCorpora = new PreLoadCorpora(settings);
        
        // Initialize Stage Predict
        try {
            // Receives whichever clients and factory initializeMongoDBFromSettings left in place.
            this.prePredictStageOne = new PrePredictStageOne(mongoClientAsync, mongoClient, settings, connectionFactory);
        } catch (Exception e) {
            LOGGER.error("CampaignContext:initializeServices: PrePredictStageOne failed for " + campaignId + " - " + e.getMessage());
            // Rethrown so the constructor fails and no half-built context is returned.
            throw e;
        }
        
        // Initialize Prediction Selector
        try {
            // Failure is tolerated, so getPredictionSelector can return null and callers must
            // handle that.
            this.predictionSelector = new PredictionSelector(mongoClient, connectionFactory, settings);
        } catch (Exception e) {
            LOGGER.warn("CampaignContext:initializeServices: PredictionSelector not initialized for " + campaignId + " - " + e.getMessage());
        }
    }
    
    /**
     * Load all models for this campaign.
     * Uses campaign-specific models path from settings.
     * If no models are configured, totalModels is set to -1.
     */
    private void loadModels() {
        // Comma-separated list of model entries; each entry's prefix selects how it is loaded.
        String mojoConfig = settings.getMojo();
        
        if (mojoConfig == null || mojoConfig.isEmpty()) {
            LOGGER.info("CampaignContext: No models configured for " + campaignId);
            // -1 separates "nothing configured" from a list whose entries all failed to load.
            totalModels = -1;
            return;
        }
        
        // Get models path from settings
        String baseModelDir = settings.getModels();
        if (baseModelDir == null) {
            // The base directory is joined to entry names by plain concatenation, so it needs a
            // trailing separator: "models/" + "a.zip" gives "models/a.zip", while "models" gives
            // "modelsa.zip".
            baseModelDir = "./";
        }
        
        // For example, "churn.zip, api:scorer" yields two entries, and each is trimmed below.
        String[] modelList = mojoConfig.split(",");
        // Also bounds the slot index; models and apiModels hold 255 slots each.
        this.totalModels = modelList.length;
        
        for (int i = 0; i < totalModels; i++) {
            // The position i is the slot index shared by models, apiModels and modelNames.
            String modelPath = modelList[i].trim();
            
            try {
                // Remote inference endpoint, not a local model file
                if (modelPath.toLowerCase().startsWith("api:") ||
                    modelPath.toLowerCase().startsWith("api-ref:")) {
                    // API entries fill only apiModels[i]; models[i] stays null.
                    loadApiModel(i, modelPath);
                    continue;
                }
                
                if (modelPath.toLowerCase().startsWith("tensorflow:") || 
                    modelPath.toLowerCase().startsWith("pytorch:")) {
                    // A single worker field holds the DJL model, so a later DJL entry replaces an
                    // earlier one, and DJL entries get no slot or name in modelNames.
                    loadDJLModel(modelPath, baseModelDir);
                } else {
                    // Anything without a recognised prefix is treated as an H2O MOJO file under
                    // the base directory.
                    loadH2OModel(i, modelPath, baseModelDir);
                }
            } catch (Exception e) {
                // One failed entry is logged and the loop goes on to the rest.
                LOGGER.error("CampaignContext: Failed to load model " + modelPath + " for " + campaignId + ": " + e.getMessage());
            }
        }
        
        // Reports the entry count, not the number of successful loads.
        LOGGER.info("CampaignContext: Loaded " + totalModels + " models for " + campaignId);
    }
    
    /**
     * Load a DJL/TensorFlow/PyTorch model.
     */
    private void loadDJLModel(String modelPath, String baseModelDir) throws Exception {
        // For example, "pytorch:QUESTION_ANSWER:qa.zip" splits into [pytorch, QUESTION_ANSWER,
        // qa.zip]; anything after a third colon is ignored.
        String[] parts = modelPath.split(":");
        if (parts.length < 3) {
            LOGGER.error("CampaignContext: Invalid DJL model spec: " + modelPath);
            return;
        }
        
        // The second part picks the task letter by prefix: c or q, and t for anything else.
        String deepType = parts[1].startsWith("TEXT_CLASSIFICATION") ? "c" :
                         parts[1].startsWith("QUESTION_ANSWER") ? "q" : "t";
        // Paths starting with "online" or "ai.djl" are passed through unchanged; all others are
        // joined to the base directory.
        String path = parts[2].startsWith("online") || parts[2].startsWith("ai.djl") ?
                     parts[2] : baseModelDir + parts[2];
        
        if (!parts[2].startsWith("online") && !parts[2].startsWith("ai.djl")) {
            // Only local paths are checked on disk; a missing file logs and leaves any earlier DJL
            // worker in place.
            if (!UserFiles.fileExists(path)) {
                LOGGER.error("CampaignContext: DJL model file not found: " + path);
                return;
            }
        }
        
        // Constructing the worker does the actual load, and any exception propagates to the
        // per-entry catch in loadModels.
        this.modelPreloadWorkerDJL = new ModelPreloadWorkerDJL(path, deepType);
        LOGGER.info("CampaignContext: Loaded DJL model " + modelPath + " for " + campaignId);
    }
    
    /**
     * Resolve a remote inference endpoint ( api: / api-ref: ) and register it
     * in the same index-parallel structures the local H2O path uses;
     * models[] stays untouched for this slot.
     */
    private void loadApiModel(int index, String modelPath) {
        // fromEntry returns null for an entry it cannot parse; the slot is then left empty and
        // unnamed.
        ApiModelClient client = ApiModelClient.fromEntry(modelPath, settings);
        if (client == null) {
            LOGGER.error("CampaignContext: Malformed api: entry for " + campaignId + ": " + modelPath);
            return;
        }

        // Same index as the entry's position, so apiModels and models stay parallel.
        apiModels[index] = client;
        // Registered in both name maps like an H2O model, so index lookups by name work for API
        // slots too.
        modelNames.put(index, modelPath);
        modelNamesObj.put(modelPath, index);

        LOGGER.info("CampaignContext: Registered API model " + client.describe() + " for " + campaignId);
    }

    /**
     * Load an H2O MOJO model.
     */
    private void loadH2OModel(int index, String modelPath, String baseModelDir) throws Exception {
        // Plain concatenation of base directory and entry name.
        String fullPath = baseModelDir + modelPath;
        
        // A missing file returns without registering a name, so the slot stays null in models and
        // absent from modelNamesObj.
        if (!UserFiles.fileExists(fullPath)) {
            LOGGER.error("CampaignContext: H2O model file not found: " + fullPath);
            return;
        }
        
        // With these options, invalid numbers and unknown categorical levels become NA at
        // prediction time instead of raising errors.
        EasyPredictModelWrapper.Config config = new EasyPredictModelWrapper.Config()
            .setModel(MojoModel.load(fullPath))
            .setConvertInvalidNumbersToNa(true)
            .setConvertUnknownCategoricalLevelsToNa(true);
        
        // The wrapper is registered before contributions are considered, so a failure below still
        // leaves a usable model.
        this.models[index] = new EasyPredictModelWrapper(config);
        // Names are recorded only after the MOJO has loaded successfully.
        modelNames.put(index, modelPath);
        modelNamesObj.put(modelPath, index);
        
        // Enable contributions for applicable models
        String modelClassName = models[index].m.getClass().getName().toLowerCase();
        String modelCat = models[index].getModelCategory().name();
        
        boolean assignContributionOptions = (modelClassName.contains("xgboost") || 
                                             modelClassName.contains("gbm") || 
                                             modelClassName.contains("drf")) &&
                                          (modelCat.toLowerCase().contains("binomial") || 
                                           modelCat.toLowerCase().contains("regression"));
        
        // Contributions also require the campaign setting; the config object is modified in place
        // and a new wrapper is built from it.
        if (settings.getContributions() && assignContributionOptions) {
            try {
                // If this build throws, models[index] keeps the wrapper created without
                // contributions.
                this.models[index] = new EasyPredictModelWrapper(config.setEnableContributions(true));
            } catch (Exception e) {
                LOGGER.warn("CampaignContext: Could not enable contributions for " + modelPath + ": " + e.getMessage());
            }
        }
        
        LOGGER.info("CampaignContext: Loaded H2O model " + modelPath + " for " + campaignId);
    }
    
    /**
     * Load the offer matrix for this campaign.
     * Uses the campaign's predictor offer matrix setting.
     */
    private void loadOfferMatrix() {
        // All failures here are caught at the end, so a bad offer matrix never stops the
        // constructor.
        try {
            String offerMatrixConfig = settings.getPredictorOfferMatrix();
            
            // A literal "{}" counts as not configured, the same as null or empty.
            if (offerMatrixConfig == null || offerMatrixConfig.isEmpty() || offerMatrixConfig.equals("{}")) {
                LOGGER.info("CampaignContext: No offer matrix configured for " + campaignId);
                return;
            }
            
            JSONObject matrix = new JSONObject(offerMatrixConfig);
            // The setting is parsed as a JSON object describing where the offers are stored.
            String dbTypeOm = ValidateParams.getDatabaseType(matrix);
            
            // Only MongoDB sources are loaded; any other type leaves the empty defaults from the
            // field declarations.
            if (dbTypeOm != null && dbTypeOm.equalsIgnoreCase("mongodb")) {
                // Uses whichever client and factory this context ended up with.
                MongoCollection offerCollection = connectionFactory.connectMongoDB(mongoClient,
                    ValidateParams.getDatabase(matrix), ValidateParams.getTable(matrix));
                
                // Three loaders read the same collection, each producing a different view of the
                // offers.
                this.offerMatrix = PreLoadCorpora.loadOffers(mongoClient, mongoDBWorkerRead, offerCollection, session);
                this.offerMatrixStatic = PreLoadCorpora.loadStaticOffers(mongoClient, mongoDBWorkerRead, offerCollection, session);
                this.offerMatrixWithKey = PreLoadCorpora.loadOffersWithKey(mongoDBWorkerRead, offerCollection, session);
                
                // Logs the count from offerMatrix only.
                LOGGER.info("CampaignContext: Loaded offer matrix with " + offerMatrix.length() + " offers for " + campaignId);
            }
        } catch (Exception e) {
            // Results assigned before the failure stay; the rest keep their previous values.
            LOGGER.error("CampaignContext: Failed to load offer matrix for " + campaignId + ": " + e.getMessage());
        }
    }
    
    /**
     * Load static corpora for this campaign.
     * Uses the campaign's predictor.corpora property.
     */
    private void loadCorpora() {
        // No corpora means preloadedCorpora stays an empty object.
        if (corpora == null) {
            return;
        }
        
        try {
            // i doubles as the corporaCollections slot; the array has 16 slots, so a 17th entry
            // throws and the catch below stops the loop.
            for (int i = 0; i < corpora.length(); i++) {
                JSONObject corporaOne = corpora.getJSONObject(i);
                String type = corporaOne.optString("type", "");
                
                // Only static entries are preloaded here; dynamic entries are handled by
                // initializeDynamicCollections.
                if (type.equals("static")) {
                    String dbType = ValidateParams.getDatabaseType(corporaOne);
                    // A non-MongoDB static entry is still preloaded, with a null collection passed
                    // to loadAny.
                    if (dbType.equalsIgnoreCase("mongodb")) {
                        corporaCollections[i] = connectionFactory.connectMongoDB(mongoClient,
                            ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                    }
                    
                    // getString throws when name is missing, which ends the loop for all later
                    // entries.
                    String name = corporaOne.getString("name");
                    // Preloaded data is keyed by corpus name.
                    preloadedCorpora.put(name, PreLoadCorpora.loadAny(mongoClient, 
                        mongoDBWorkerRead, corporaOne, corporaCollections[i], session));
                    LOGGER.info("CampaignContext: Loaded static corpus '" + name + "' for " + campaignId);
                }
            }
        } catch (Exception e) {
            // Corpora loaded before the failure stay in preloadedCorpora.
            LOGGER.error("CampaignContext: Failed to load corpora for " + campaignId + ": " + e.getMessage());
        }
    }
    
    /**
     * Close all resources held by this context.
     * Closes per-campaign MongoDB connections if owned.
     */
    public void close() {
        // The execution count is logged before the references are cleared.
        LOGGER.info("CampaignContext closing: " + campaignId + " (executions: " + executionCount.get() + ")");
        
        // Close rolling worker MongoDB connections
        closeRollingWorkers();
        
        // Clear references to help GC
        loggingCollection = null;
        // The collection handles are only dropped; they are closed together with their client
        // further down.
        responseCollection = null;
        // Setting this to null makes ensureMongoCollections treat lookups as missing if
        // getMongoCollectionLookup is called after close.
        mongoCollectionLookup = null;
        mongoDynamicRecommender = null;
        mongoDynamicOptions = null;
        mongoDynamicOptionsAsync = null;
        mongoCalendar = null;
        corporaCollections = null;
        
        // Clear models
        if (models != null) {
            // Each slot is cleared before the array itself is released; apiModels is left as it
            // is.
            for (int i = 0; i < models.length; i++) {
                models[i] = null;
            }
            models = null;
        }
        // The DJL worker reference is dropped without any close call.
        modelPreloadWorkerDJL = null;

        // Clear cached data
        offerMatrix = null;
        offerMatrixStatic = null;
        offerMatrixWithKey = null;
        preloadedCorpora = null;
        
        // Clear services
        predictionSelector = null;
        preLoadCorpora = null;
        prePredictStageOne = null;
        mongoDBWorkerRead = null;
        
        // Close per-campaign MongoDB connections if owned
        if (ownsMongoDB) {
            // Shared clients are not closed here, because other contexts may still be using them.
            LOGGER.info("CampaignContext: Closing campaign-owned MongoDB connections for " + campaignId);
            try {
                if (mongoClient != null) {
                    // Each client is closed in its own try, so a failure on the sync client does
                    // not prevent closing the async one.
                    mongoClient.close();
                    LOGGER.info("CampaignContext: Closed mongoClient for " + campaignId);
                }
            } catch (Exception e) {
                LOGGER.warn("CampaignContext: Error closing mongoClient for " + campaignId + ": " + e.getMessage());
            }
            
            try {
                if (mongoClientAsync != null) {
                    mongoClientAsync.close();
                    LOGGER.info("CampaignContext: Closed mongoClientAsync for " + campaignId);
                }
            } catch (Exception e) {
                LOGGER.warn("CampaignContext: Error closing mongoClientAsync for " + campaignId + ": " + e.getMessage());
            }
        }
        
        // Nulled whether owned or shared, so getters return null after close while settings stays
        // available to getStatus.
        mongoClient = null;
        mongoClientAsync = null;
        connectionFactory = null;
        session = null;
        kafkaProducer = null;
        
        LOGGER.info("CampaignContext closed: " + campaignId);
    }
    
    /**
     * Close Rolling worker MongoDB connections to prevent resource leaks.
     */
    private void closeRollingWorkers() {
        // Each worker is handled in its own try so one failing close does not skip the others.
        try {
            if (rollingEcosystemRewards != null) {
                if (rollingEcosystemRewards.settingsConnection != null) {
                    // Closes the worker's own connection, then drops the worker so a later getter
                    // would build a new one.
                    rollingEcosystemRewards.settingsConnection.closeMongoClient();
                }
                rollingEcosystemRewards = null;
            }
        } catch (Exception e) {
            LOGGER.warn("CampaignContext: Error closing rollingEcosystemRewards: " + e.getMessage());
        }
        
        try {
            if (rollingQLearning != null) {
                if (rollingQLearning.settingsConnection != null) {
                    rollingQLearning.settingsConnection.closeMongoClient();
                }
                rollingQLearning = null;
            }
        } catch (Exception e) {
            LOGGER.warn("CampaignContext: Error closing rollingQLearning: " + e.getMessage());
        }
        
        try {
            if (rollingNaiveBayes != null) {
                if (rollingNaiveBayes.settingsConnection != null) {
                    rollingNaiveBayes.settingsConnection.closeMongoClient();
                }
                rollingNaiveBayes = null;
            }
        } catch (Exception e) {
            LOGGER.warn("CampaignContext: Error closing rollingNaiveBayes: " + e.getMessage());
        }
        
        try {
            if (rollingBehavior != null) {
                if (rollingBehavior.settingsConnection != null) {
                    rollingBehavior.settingsConnection.closeMongoClient();
                }
                rollingBehavior = null;
            }
        } catch (Exception e) {
            LOGGER.warn("CampaignContext: Error closing rollingBehavior: " + e.getMessage());
        }
        
        try {
            if (rollingNetwork != null) {
                if (rollingNetwork.settingsConnection != null) {
                    rollingNetwork.settingsConnection.closeMongoClient();
                }
                rollingNetwork = null;
            }
        } catch (Exception e) {
            LOGGER.warn("CampaignContext: Error closing rollingNetwork: " + e.getMessage());
        }
    }
    
    // ==================== Getters ====================
    
    public String getCampaignId() {
        return campaignId;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    public long getLastAccessedAt() {
        // Reads the atomic value, so the result reflects the most recent recordExecution on any
        // thread.
        return lastAccessedAt.get();
    }
    
    public long getExecutionCount() {
        return executionCount.get();
    }
    
    public GlobalSettings getSettings() {
        return settings;
    }
    
    public EasyPredictModelWrapper[] getModels() {
        // The live array, not a copy: slots for API, DJL or failed entries are null, and the array
        // is null after close.
        return models;
    }
    
    public int getTotalModels() {
        // May be -1 when no models are configured; it counts entries, not loaded models.
        return totalModels;
    }
    
    public JSONArray getModelNames() {
        return modelNames;
    }
    
    public JSONObject getModelNamesObj() {
        return modelNamesObj;
    }
    
    public ModelPreloadWorkerDJL getModelPreloadWorkerDJL() {
        return modelPreloadWorkerDJL;
    }

    /** Remote inference endpoint for index i, or null if slot i is a local/DJL model. */
    public ApiModelClient[] getApiModels() {
        return apiModels;
    }

    public MongoCollection[] getMongoCollectionLookup() {
        // Side effect: may reconnect and rebuild all collections before returning, and takes this
        // context's lock on every call.
        ensureMongoCollections();
        return mongoCollectionLookup;
    }
    
    public MongoCollection getLoggingCollection() {
        return loggingCollection;
    }
    
    public MongoCollection getResponseCollection() {
        return responseCollection;
    }
    
    public MongoCollection getMongoDynamicRecommender() {
        return mongoDynamicRecommender;
    }
    
    public MongoCollection getMongoDynamicOptions() {
        return mongoDynamicOptions;
    }
    
    public com.mongodb.reactivestreams.client.MongoCollection getMongoDynamicOptionsAsync() {
        return mongoDynamicOptionsAsync;
    }
    
    public MongoCollection getMongoCalendar() {
        return mongoCalendar;
    }
    
    public JSONArray getOfferMatrix() {
        // Empty until a MongoDB offer matrix loads; null after close.
        return offerMatrix;
    }
    
    public JSONArray getOfferMatrixStatic() {
        return offerMatrixStatic;
    }
    
    public JSONObject getOfferMatrixWithKey() {
        return offerMatrixWithKey;
    }
    
    public JSONArray getCorpora() {
        // Returns the JSON override when one was applied, otherwise the properties value or null.
        return corpora;
    }
    
    public JSONObject getPreloadedCorpora() {
        return preloadedCorpora;
    }
    
    public MongoCollection[] getCorporaCollections() {
        return corporaCollections;
    }
    
    public PredictionSelector getPredictionSelector() {
        return predictionSelector;
    }
    
    public PreLoadCorpora getPreLoadCorpora() {
        return preLoadCorpora;
    }
    
    public PrePredictStageOne getPrePredictStageOne() {
        return prePredictStageOne;
    }
    
    public MongoDBWorkerRead getMongoDBWorkerRead() {
        return mongoDBWorkerRead;
    }
    
    public MongoClient getMongoClient() {
        return mongoClient;
    }
    
    public com.mongodb.reactivestreams.client.MongoClient getMongoClientAsync() {
        return mongoClientAsync;
    }
    
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
    
    public CqlSession getSession() {
        return session;
    }
    
    public BasicProducerKerberos getKafkaProducer() {
        return kafkaProducer;
    }
    
    public Random getRandom() {
        // One generator shared by all callers; java.util.Random is thread-safe, but concurrent
        // callers contend on it.
        return random;
    }

    /**
     * Get the RollingEcosystemRewards worker.
     * Uses lazy initialization with double-checked locking.
     */
    public RollingEcosystemRewards getRollingEcosystemRewards() {
        // The unlocked check lets later calls skip the lock once the worker exists; the second
        // check inside the lock stops two threads from both building one.
        if (rollingEcosystemRewards == null) {
            synchronized (this) {
                if (rollingEcosystemRewards == null) {
                    // Built with the client held at first request, which is the campaign-owned
                    // client when mongo.connect was set.
                    this.rollingEcosystemRewards = new RollingEcosystemRewards(mongoClient, settings);
                }
            }
        }
        return rollingEcosystemRewards;
    }

    /**
     * Same lazy double-checked pattern as getRollingEcosystemRewards, also locking on this
     * context.
     */
    public RollingNaiveBayes getRollingNaiveBayes() {
        if (rollingNaiveBayes == null) {
            synchronized (this) {
                if (rollingNaiveBayes == null) {
                    this.rollingNaiveBayes = new RollingNaiveBayes(mongoClient, settings);
                }
            }
        }
        return rollingNaiveBayes;
    }

    /**
     * Same lazy double-checked pattern, sharing this context's lock with the other workers and
     * with ensureMongoCollections.
     */
    public RollingQLearning getRollingQLearning() {
        if (rollingQLearning == null) {
            synchronized (this) {
                if (rollingQLearning == null) {
                    this.rollingQLearning = new RollingQLearning(mongoClient, settings);
                }
            }
        }
        return rollingQLearning;
    }

    /**
     * Created on first use from the current client and settings.
     */
    public RollingBehavior getRollingBehavior() {
        if (rollingBehavior == null) {
            synchronized (this) {
                if (rollingBehavior == null) {
                    this.rollingBehavior = new RollingBehavior(mongoClient, settings);
                }
            }
        }
        return rollingBehavior;
    }

    /**
     * Created on first use; close resets it so the next call would build a fresh worker.
     */
    public RollingNetwork getRollingNetwork() {
        if (rollingNetwork == null) {
            synchronized (this) {
                if (rollingNetwork == null) {
                    this.rollingNetwork = new RollingNetwork(mongoClient, settings);
                }
            }
        }
        return rollingNetwork;
    }

    /**
     * Count an execution and update the last accessed timestamp.
     */
    public void recordExecution() {
        // Counter and timestamp are updated separately, so a reader may briefly see the new count
        // with the previous timestamp.
        executionCount.incrementAndGet();
        // Wall-clock time of the latest execution, readable through getLastAccessedAt.
        lastAccessedAt.set(System.currentTimeMillis());
    }
    
    /**
     * Get status information for this campaign.
     */
    public JSONObject getStatus() {
        // Built fresh on each call, so callers may modify the returned object.
        JSONObject status = new JSONObject();
        status.put("campaign_id", campaignId);
        // Always reports active, including after close.
        status.put("status", "active");
        status.put("created_at", createdAt);
        status.put("last_accessed_at", lastAccessedAt.get());
        status.put("execution_count", executionCount.get());
        // Reports -1 when no models are configured.
        status.put("models_loaded", totalModels);
        // Reports 0 after close, when offerMatrix has been cleared.
        status.put("offers_loaded", offerMatrix != null ? offerMatrix.length() : 0);
        // settings is not cleared by close, so these lookups still work afterwards.
        status.put("epsilon", settings.getEpsilon());
        status.put("mojo", settings.getMojo());
        status.put("plugin_prescore", settings.getPluginPreScore());
        status.put("plugin_postscore", settings.getPluginPostScore());
        return status;
    }
}
