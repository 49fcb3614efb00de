package com.jalvelio.runtime.continuous;

import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerFind;
import com.jalvelio.plugin.PluginLoader;
import com.jalvelio.plugin.business.BusinessLogic;
import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.runtime.continuous.cache.AggregationCache;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.UpdateResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.util.Precision;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * RollingMasterSuper
 * 
 * Master Reinforcement Training Engine
 */
public class RollingMasterSuper  {

    private static final Logger LOGGER = LogManager.getLogger(RollingMasterSuper.class.getName()); 
    private static final AtomicBoolean LOGGING_INDEXES_ENSURED = new AtomicBoolean(false);
    // Offer extraction from the logged result:
    // final_result.result.offer_name -> final_result.result.offer -> final_result.result_full.* -> "".
    private static final String AGG_OFFER_FROM_FINAL_RESULT = "{\"$ifNull\":[\"$final_result.result.offer_name\",{\"$ifNull\":[\"$final_result.result.offer\",{\"$ifNull\":[\"$final_result.result_full.offer_name\",{\"$ifNull\":[\"$final_result.result_full.offer\",\"\"]}]}]}]}";
    // Accepted-offer element: offer_name first, offer fallback.
    private static final String AGG_OFFER_ACCEPTED_ELEM = "{\"$ifNull\":[\"$$oa.offer_name\",{\"$ifNull\":[\"$$oa.offer\",\"\"]}]}";

    static PluginLoader javaClassLoader = new PluginLoader();
    /** Loaded reward plugin class from settings. */
    Class loadedPluginClass;
    /** Plugin constructor reflection handle. */
    Constructor constructor;

    /** Reward plugin instance. */
    public static Object pluginClassObject;
    /** Reflection method pointer for reward plugin invocation. */
    public static Method method;

    /** Cached dynamic settings from `dynamic_engagement` for the active UUID. */
    public JSONObject dynamicSettings = new JSONObject();
    /** Connection factory used to open settings-target Mongo connections. */
    public ConnectionFactory settingsConnection;
    /** Campaign Mongo client supplied by the runtime host. */
    protected MongoClient campaignMongoClient;
    /** Collection with options engaged with context */
    public static MongoCollection mongoDynamicOptions;
    /** Collection with options engaged with context */
    public static MongoCollection mongoDynamicOptionsTimeSeries;
    /** Collection with all the data - used when reward structure needs huge amount of data (e.g. bandits) */
    public static MongoCollection mongoDynamicRecommender;
    /** Ecosystem Log Store - per decision engined by the system */
    public static MongoCollection loggingCollection;
    /** Ecosystem Response Store - collected responses to offers made (matching by uuid in Log Store) */
    public static MongoCollection responseCollection;
    /** Ecosystem Calendar Store - large contextual calendar details used by current process */
    public static MongoCollection mongoCalendar;
    static Random random = new Random();
    static int processCount = 0;
    static int i = 10;
    static String[] variablesArray;

    String uuid = "";

    Utilities utilities = new Utilities();

    /** Campaign context — source of truth for all settings lookups in the current campaign. */
    public GlobalSettings settings;

    // ── Legacy settings compatibility ─────────────────────────────────────────
    // Provides a shared GlobalSettings instance for convenience reads that
    // have not yet been migrated to the injected campaign-context model.

    /** Ensures a shared {@code GlobalSettings} instance is initialised. */
    private static GlobalSettings ensureLegacyRollingSettings() {
        // The fast path skips locking once the shared settings exist. The check is repeated inside
        // the lock so that only one instance is ever created.
        GlobalSettings s = legacySettings;
        if (s != null) {
            return s;
        }
        synchronized (RollingMasterSuper.class) {
            s = legacySettings;
            if (s != null) {
                return s;
            }
            try {
                s = new GlobalSettings();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            legacySettings = s;
            return legacySettings;
        }
    }

    /** Returns the shared legacy {@code GlobalSettings}, initialising it if needed. */
    protected static GlobalSettings getLegacySettings() {
        return ensureLegacyRollingSettings();
    }

    protected static GlobalSettings legacySettings;

    /**
     * Creates a RollingMasterSuper with default GlobalSettings context.
     *
     * @param mongoClient open RM connection for campaign reads (settings via {@link #settingsConnection})
     */
    RollingMasterSuper(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    /**
     * Creates a RollingMasterSuper using the supplied campaign {@code GlobalSettings}.
     *
     * @param mongoClient open RM connection for campaign reads (settings via {@link #settingsConnection})
     * @param campaignSettings task-local campaign settings
     */
    RollingMasterSuper(MongoClient mongoClient, GlobalSettings campaignSettings) {
        if (campaignSettings != null) {
            this.settings = campaignSettings;
        } else {
            // Fallback when no campaign settings were supplied
            try {
                this.settings = new GlobalSettings();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // This will be overridden if the extending class needs it
        RunRollingMaster();

        LOGGER.info("RollingMasterSuper:RollingEcosystemRewards:I001");
        campaignMongoClient = mongoClient;
        // settingsConnection must exist before dynamicRecommender below, which connects through
        // it.
        if (settingsConnection == null) {
            settingsConnection = new ConnectionFactory(settings);
        }
        loggingCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(),
                settings.getLoggingCollection());
        responseCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(),
                settings.getLoggingCollectionResponse());
        mongoCalendar = settingsConnection.connectMongoDB(mongoClient, "ecosystem_meta", "calendar");
        ensureLoggingIndexes(loggingCollection, responseCollection);
        // The instance copies keep this campaign's collections after another instance overwrites
        // the shared static fields.
        instanceLoggingCollection = loggingCollection;
        instanceResponseCollection = responseCollection;

        dynamicRecommender(mongoClient, settings);

        // i, variablesArray and the plugin fields are static, so the most recently constructed
        // instance sets them for all instances.
        i = this.settings.getSkipCountProcess();
        variablesArray = Utilities.resolveDynamicTrainingFields(this.settings);
        // The reward plugin needs a public no-argument constructor and a public reward(JSONObject)
        // method. Otherwise construction fails with a RuntimeException.
        loadedPluginClass = javaClassLoader.invokeClassMethod(this.settings.getPluginReward(), "reward");
        try {
            constructor = loadedPluginClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        try {
            pluginClassObject = constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            method = loadedPluginClass.getMethod("reward", JSONObject.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
       
    }

    /**
     * Default constructor for subclasses.
     *
     * <p>Initialises {@code settings} with a new {@code GlobalSettings}, falling back to
     * {@link #legacySettings} if that fails.</p>
     */
    public RollingMasterSuper() {
        try {
           this.settings = new GlobalSettings();
        } catch (Exception e) {
           // The legacy instance is shared, so any change to these settings is visible to every
           // other user of the legacy settings.
           this.settings = ensureLegacyRollingSettings(); 
        }
        
    }

    // This allows the continuous master to run it's own logic outside of the standard ecosystem process
    // This is useful when we want to do things like kick off recommenders which will populate the options store without engaging the users
    public void RunRollingMaster(){
        // Extend if you wish - otherwise the RollingMaster will carry on as usual
    }

    private static void ensureLoggingIndexes(MongoCollection loggingColl, MongoCollection responseColl) {
        // The flag flips before any index is created, so creation is attempted once per JVM. A
        // failure is only logged and never retried.
        if (!LOGGING_INDEXES_ENSURED.compareAndSet(false, true)) {
            return;
        }
        try {
            if (loggingColl != null) {
                // The compound index matches the predictor match followed by the date_log
                // descending sort in the training pipelines.
                loggingColl.createIndex(
                        Indexes.compoundIndex(
                                Indexes.ascending("predictor"),
                                Indexes.descending("date_log")),
                        new IndexOptions().name("predictor_1_date_log_-1").background(true));
                LOGGER.info("ensureLoggingIndexes:I001: Ensured index on " + loggingColl.getNamespace()
                        + " { predictor: 1, date_log: -1 }");
            }
        } catch (Exception e) {
            LOGGER.warn("ensureLoggingIndexes:W001: Could not ensure predictor+date_log index: " + e.getMessage());
        }
        try {
            if (responseColl != null) {
                // The uuid index backs the uuid join between log and response rows.
                responseColl.createIndex(
                        Indexes.ascending("uuid"),
                        new IndexOptions().name("uuid_1").background(true));
                LOGGER.info("ensureLoggingIndexes:I002: Ensured index on " + responseColl.getNamespace()
                        + " { uuid: 1 }");
            }
        } catch (Exception e) {
            LOGGER.warn("ensureLoggingIndexes:W002: Could not ensure uuid index on response collection: " + e.getMessage());
        }
    }

    protected MongoCollection instanceMongoDynamicOptions;
    protected MongoCollection instanceMongoDynamicOptionsTimeSeries;
    protected MongoCollection instanceMongoDynamicRecommender;
    protected MongoCollection instanceLoggingCollection;
    protected MongoCollection instanceResponseCollection;

    protected MongoCollection getDynamicOptionsCollection() {
        return instanceMongoDynamicOptions != null ? instanceMongoDynamicOptions : mongoDynamicOptions;
    }

    protected MongoCollection getDynamicOptionsTimeSeriesCollection() {
        return instanceMongoDynamicOptionsTimeSeries != null ? instanceMongoDynamicOptionsTimeSeries : mongoDynamicOptionsTimeSeries;
    }

    protected MongoCollection getDynamicRecommenderCollection() {
        return instanceMongoDynamicRecommender != null ? instanceMongoDynamicRecommender : mongoDynamicRecommender;
    }

    protected MongoCollection getLoggingCollectionInstance() {
        return instanceLoggingCollection != null ? instanceLoggingCollection : loggingCollection;
    }

    protected MongoCollection getResponseCollectionInstance() {
        return instanceResponseCollection != null ? instanceResponseCollection : responseCollection;
    }

    /**
     * 
     * Check corpora for dynamic engagement
     * the corpora are used for
     * - loading the options store and its time series history
     * - loading the dynamic engagement recommender collection
     * 
     * @param mongoClient
     * @param settingsIn
     */
    public void dynamicRecommender(MongoClient mongoClient, GlobalSettings settingsIn) {
            GlobalSettings effectiveSettings = settingsIn;
            // A null argument makes a fresh GlobalSettings. Connections still go through
            // settingsConnection, so this method must run after settingsConnection is set.
            if (effectiveSettings == null) {
                try {
                    effectiveSettings = new GlobalSettings();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            JSONArray corpora = effectiveSettings.getCorpora();
            if (corpora != null) {
                for (int j = 0; j < corpora.length(); j++) {
                    JSONObject corporaOne = (JSONObject) corpora.get(j);
                    // When several corpora share a type, the last one wins. The options history
                    // goes to the logging collection with "_history" appended.
                    if (corporaOne.getString("type").equals("dynamic_engagement_options")) {
                        mongoDynamicOptions = settingsConnection.connectMongoDB(mongoClient,
                                ValidateParams.getDatabase(corporaOne),
                                ValidateParams.getTable(corporaOne));
                        mongoDynamicOptionsTimeSeries = settingsConnection.connectMongoDB(mongoClient,
                                effectiveSettings.getLoggingDatabase(),
                                effectiveSettings.getLoggingCollection() + "_history");
                        instanceMongoDynamicOptions = mongoDynamicOptions;
                        instanceMongoDynamicOptionsTimeSeries = mongoDynamicOptionsTimeSeries;
                    }
                    if (corporaOne.getString("type").equals("dynamic_engagement")) {
                        mongoDynamicRecommender = settingsConnection.connectMongoDB(mongoClient,
                                ValidateParams.getDatabase(corporaOne),
                                ValidateParams.getTable(corporaOne));
                        instanceMongoDynamicRecommender = mongoDynamicRecommender;
                        // This records the uuid on the instance field, shadowing nothing, and the
                        // last dynamic_engagement corpus sets it.
                        uuid = corporaOne.getString("uuid");
                    }
                }
                LOGGER.info("RollingMasterSuper:dynamicRecommender:I001:Setup dynamic corpora for: " + effectiveSettings.getCampaign());
            }
        }

    /**
     * 
     * Read a set of params from Mongo dynamic_engagement and then load that to an object
     * 
     * we then load up all of the offers that we will be engaging for a uuid
     * 
     */
    public Document getParams(String uuid) {

        // Null or empty uuids return an empty document and leave dynamicSettings unchanged.
        if (uuid == null) { return new Document(); };
        if (uuid.equals("")) { return new Document(); };

        Document findParams = new Document("uuid", uuid);
        Document docParams = new Document();
        
        try {
            MongoClient mongoClient = resolveCampaignMongoClient();
            if (mongoClient == null) {
                LOGGER.error("RollingMasterSuper:getParams:E001: mongoClient is NULL - cannot read dynamic_engagement for uuid: " + uuid);
                return new Document();
            }
            // Parameters are always read from ecosystem_meta.dynamic_engagement, whatever the
            // corpora settings say.
            MongoDatabase db = mongoClient.getDatabase("ecosystem_meta");
            MongoCollection collResult = db.getCollection("dynamic_engagement");
            docParams = (Document) collResult.find(findParams).first();

                LOGGER.info("EcosystemMaster:getParams:I000: Read Dynamic Config: " + uuid);
            }
            catch(Exception e){
                // On a read error, dynamicSettings keeps its previous value, unlike the not-found
                // case below, which resets it.
                e.printStackTrace();
                LOGGER.error("EcosystemMaster:getParams:E001-X: Connection and load error: " + uuid);
                return new Document();
            }

            if (docParams == null) {
                dynamicSettings = new JSONObject();
                docParams = new Document();
                LOGGER.error("EcosystemMaster:getParams:E001:UUID not found in dynamic_engagement: " + uuid);
            } else {
                // Randomisation defaults are filled in before the JSON copy, so dynamicSettings
                // and the returned document agree.
                Utilities.ensureRandomisationDefaults(docParams);
                dynamicSettings = new JSONObject(docParams.toJson());
            }
        
        return docParams;

    }

    /**
     * Get the parameters read back as  a JSONObject
     * 
     */
    public JSONObject getParamsObj(String UUID) {
        Document params = getParams(UUID);
        JSONObject paramsObject = new JSONObject(params.toJson());

        return paramsObject;
    }

    public JSONArray getOptionsInstance(String uuid) {
        return getOptionsInstance(uuid, "");
    }

    /**
     * Get a store for the options instance
     * - this assembles the current store for use in model generating
     * 
     * @param uuid the uuid of the options we are looking for
     * @param context optional contextual search string to filter options
     * @return a list of offers (options) to choose from
     */
    public JSONArray getOptionsInstance(String uuid, String context) {
        // we load up from a single store for now for a recommender system..
        // note that the user can then organize their own lists at a higher level

        MongoCollection collection = instanceMongoDynamicOptions != null ? instanceMongoDynamicOptions : mongoDynamicOptions;
        if (collection == null) {
            LOGGER.warn("RollingMasterSuper:getOptionsInstance: No mongoDynamicOptions collection available for uuid: " + uuid);
            return new JSONArray();
        }

        // context is spliced inside the $match object, so it must be empty or start with a comma,
        // as the getContext fragments do. Rows come back by arm_reward, highest first, capped at
        // 10000.
        String pipelineOptions = "[{\"$match\":{\"uuid\": \"" + uuid + "\"" + context +  "}},{\"$sort\":{\"arm_reward\":-1}},{\"$limit\":10000}]";
        JSONArray returnArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(collection, pipelineOptions);

        return returnArray;

    }

    /**
     * Get a store for the options
     * - this assembles the current store for use in model generating
     * 
     * @param UUID the uuid of the options we are looking for
     * @return a list of offers (options) to choose from
     */
    public static JSONArray getOptions(String UUID) {
        return getOptions(UUID, "");
    }

    public static JSONArray getOptions(String uuid, String context) {
        // we load up from a single store for now for a recommender system..
        // note that the user can then organize their own lists at a higher level

        String pipelineOptions = "[{\"$match\":{\"uuid\": \"" + uuid + "\"" + context +  "}},{\"$sort\":{\"arm_reward\":-1}},{\"$limit\":10000}]";
        // This uses the static options collection only, and fails if it has not been connected.
        JSONArray returnArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(mongoDynamicOptions, pipelineOptions);

        return returnArray;

    }

    /**
     * Retrieves a mongo cursor for lazy-loading options documents from the default options collection.
     *
     * @param findOptions     The MongoDB query document used to filter the options.
     * @param projectionOptions The projection document specifying which fields to include/exclude in the result.
     * @return A {@link com.mongodb.client.MongoCursor} over the matching options documents.
     */
    public static MongoCursor getOptionsCursor(Document findOptions, Document projectionOptions) {
        // At most 1000 documents are fetched, 200 per round trip. The nearest read preference may
        // return data from a secondary that lags the primary.
        return mongoDynamicOptions.withReadPreference(ReadPreference.nearest()).find(findOptions)
                .projection(projectionOptions)
                .batchSize(200).limit(1000).cursor();
    }

    public MongoCursor getOptionsCursorInstance(Document findOptions, Document projectionOptions) {
        MongoCollection collection = getDynamicOptionsCollection();
        if (collection == null) {
            LOGGER.warn("RollingMasterSuper:getOptionsCursorInstance: No mongoDynamicOptions collection available");
            // Callers must handle null when no options collection is connected.
            return null;
        }
        return collection.withReadPreference(ReadPreference.nearest()).find(findOptions)
                .projection(projectionOptions)
                .batchSize(200).limit(1000).cursor();
    }

    /**
     * Get the params doc for the dynamic_engagement corpus configured in settings
     * (the last one found when several are configured).
     * 
     */

    public JSONObject checkCorpora(GlobalSettings settings) {

        JSONArray corpora = settings.getCorpora();

        // With no dynamic_engagement corpus, uuid stays null and an empty object is returned. With
        // several, the last one is used.
        String uuid = null;

        if (corpora != null) {
            for(int j = 0; j < corpora.length(); j++) {
                JSONObject corporaOne = (JSONObject) corpora.get(j);
                if (corporaOne.getString("type").equals("dynamic_engagement")) {

                    uuid = corporaOne.getString("uuid");
                    
                }
            }
        }
        
        JSONObject paramDoc = getParamsObj(uuid);

        return paramDoc;

    }

    /**
     * Check all corpora in settings whose type is "dynamic_engagement" and load each
     * associated uuid param doc.
     *
     * @param settings The GlobalSettings instance with corpora
     * @return JSONArray of param document objects, one per uuid found
     */
    public JSONArray checkAllCorpora(GlobalSettings settings) {

        JSONArray allParamDocs = new JSONArray();

        JSONArray corpora = settings.getCorpora();

        if (corpora != null) {
            for(int j = 0; j < corpora.length(); j++) {
                JSONObject corporaOne = (JSONObject) corpora.get(j);

                if (corporaOne.getString("type").equals("dynamic_engagement")) {
                    String uuid = corporaOne.getString("uuid");
                    try {
                        JSONObject paramDoc = getParamsObj(uuid);
                        // Missing uuids come back as empty objects and are left out, so the array
                        // can be shorter than the number of corpora.
                        if (paramDoc != null && !paramDoc.isEmpty()) {
                            allParamDocs.put(paramDoc);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("RollingMasterSuper:checkAllCorpora:W001: Error loading paramDoc for uuid: " + uuid + " Error: " + e.getMessage());
                    }
                }
            }
        }

        return allParamDocs;
    }

    /**
     * Returns the campaign Mongo client, falling back to the client of
     * {@link #settingsConnection} when no campaign client was injected.
     *
     * @return the Mongo client, or {@code null} if neither is available
     */
    MongoClient resolveCampaignMongoClient() {
        // The injected campaign client is preferred, and the connection factory's client is used
        // only when none was injected.
        if (campaignMongoClient != null) {
            return campaignMongoClient;
        }
        if (settingsConnection != null) {
            return settingsConnection.getMongoClient();
        }
        return null;
    }


    /***
     * Get contextual variable lookup string
     * 
     * This needs to be updated to handle list based values
     * 
     * {"value": [["Edinburgh", "Glasgow"]], "key": "cust_city", "input": "in", "type": "string"}
     * 
     * @param params
     * @return
     */
    public static String getContextVars(JSONObject params) {

        if (params == null) { return ""; };

        // The input/value form takes the first two array entries as contextual values. For
        // example, value ["A","B","C"] matches A and B, and C is ignored.
        if (params.has("in_params")) {

            JSONObject work = params.getJSONObject("in_params");
            Object contextualVariableOne = "";
            Object contextualVariableTwo = "";

            if (work.has("input") && work.has("value")) {
                // Take the first two values as the contextual variables
                JSONArray values = work.getJSONArray("value");
                if (values.length()>0) {
                    contextualVariableOne = values.get(0);
                } 
                if (values.length()>1) {
                    contextualVariableTwo = values.get(1);
                } 
            } else {
                if (work.has("contextual_variable_one")) {
                    contextualVariableOne = work.get("contextual_variable_one"); 
                }

                if (work.has("contextual_variable_two")) {
                    contextualVariableTwo = work.get("contextual_variable_two");
                }
            }

            return appendContextSearch("contextual_variable_one", contextualVariableOne)
                 + appendContextSearch("contextual_variable_two", contextualVariableTwo);
        } else {
            return "";
        }

    }

    /**
     * Appends an optional contextual variable match fragment to a Mongo JSON query.
     * Strings are quoted; other values are emitted in numeric/raw literal form. Empty/null values return an empty string.
     *
     * @param field Document field name (e.g. contextual_variable_one)
     * @param value The match value (may be String or numeric)
     * @return JSON fragment including leading comma, or empty string
     */
    static String appendContextSearch(String field, Object value) {
        if (value == null) return "";
        if (Objects.equals(value, "")) {
            return "";
        }
        // The class-name test sends only String values to the quoted branch. Everything else goes
        // through toJsonLiteral, so a JSONArray value is emitted as an array literal.
        if (value.getClass().getName().contains("String")) {
            return ",\"" + field + "\": " + JSONObject.quote(String.valueOf(value));
        }
        return ",\"" + field + "\": " + toJsonLiteral(value) + " ";
    }

    /**
     * Renders a value as a JSON literal for embedding in a Mongo JSON query.
     * Numbers, booleans and arrays keep their JSON form; other values become quoted strings.
     */
    private static String toJsonLiteral(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof JSONArray) {
            return value.toString();
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Canonical key for options/metrics rows (matches {@code offer_key} training field).
     */
    protected static String resolveOfferKeyFromDocParams(Document docParams) {
        // Without contextual_variables, the offer key falls back to "offer".
        if (docParams == null) {
            return "offer";
        }
        Document contextualVariables = (Document) docParams.get("contextual_variables");
        if (contextualVariables == null) {
            return "offer";
        }
        return Utilities.normalizeOfferTrainingKey(contextualVariables.getString("offer_key"));
    }

    /***
     * getDefaultFeatures
     * 
     * Processes the feature list in the settings dynamic params config
     * 
     * This allows the user to add and remove features from the params utilised
     * in model training
     * 
     * @param params
     * @return list of features to be loaded into the model
     */
    
    public static String[] getDefaultFeatures(JSONObject params) {

        try {
            
            String s = params.getString("predictor_param_default");

            // An object form lists feature names as keys. For example, {"age":1,"city":1} gives
            // age and city, in the key order org.json returns, which is not fixed.
            if (s.startsWith("{")) {
                JSONObject o = new JSONObject(s);
                String t = "";
                for (String key : o.keySet()) {
                    t = t + "," + key;
                }
                s = t.substring(1);
            }

            return s.split(",");

        } catch (Exception e) {

            // Callers receive null on error, including when predictor_param_default is missing.
            // The getString in this log line then throws again.
            LOGGER.error("RollingMasterSuper:getDefaultFeatures:E001: Error in feature list for training: " + params.getString("predictor_param_default"));

        }

        return null;

    }


    /**
     * 
     * Current date / time - once we get to processing at a distance
     * then we will want to correct this
     * 
     * Basic time and date utils - to promote to resource
     * 
     * @return
     */
    public static String nowDate() {
        // This uses the JVM default zone with a localized LONG English format, so the string is
        // for display and is not meant for parsing.
        DateTimeFormatter formatter =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG)
            .withLocale(Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());
        ZonedDateTime instant = ZonedDateTime.now();
        return formatter.format(instant);
    }

    public static JSONObject findJSONObjectByKeyValue(JSONArray jsonArray, String searchKey, Object searchValue) {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
    
            // equals is type-sensitive, so an Integer 1 does not match a Long 1 or the String "1".
            if (jsonObject.has(searchKey) && jsonObject.get(searchKey).equals(searchValue)) {
                return jsonObject;
            }
        }

        return null; // Object not found
    }

    /**
     * 
     * Get a context filtering on the basis of the full options data set
     * 
     * @param customerLevel
     * @param optionObj
     * @return
     */
    public static String getContext(boolean customerLevel, JSONObject optionObj) {

        //customer level tracking yes / no
        String customerOption = "";
        // customer must be present even when customerLevel is false, because get throws on a
        // missing key.
        Object customerObj = optionObj.get("customer");
        if (customerLevel) { 

            // is this a string or not...
            if (customerObj.getClass().getName().contains("String")) {
                customerOption = ",\"customer\": " + JSONObject.quote(String.valueOf(customerObj));
            } else {
                customerOption = ",\"customer\": " + toJsonLiteral(customerObj) + " ";
            }
        }

        //context
        //get contextual variables
        Object contextual_variable_one_inValue = "";
        if (optionObj.has("contextual_variable_one")) {
            contextual_variable_one_inValue = optionObj.get("contextual_variable_one"); 
        }
        // for default unspecified no comparison needed
        String oneSearch = "";
        // An empty contextual value adds no filter, so the match then spans every value of that
        // field.
        if (!Objects.equals(contextual_variable_one_inValue, "")) {
            if (contextual_variable_one_inValue.getClass().getName().contains("String")) {
                oneSearch = ",\"contextual_variable_one\": " + JSONObject.quote(String.valueOf(contextual_variable_one_inValue));
            } else {
                oneSearch = ",\"contextual_variable_one\": " + toJsonLiteral(contextual_variable_one_inValue) + " ";
            }
        }
        Object contextual_variable_two_inValue = "";
        if (optionObj.has("contextual_variable_two")) {
            contextual_variable_two_inValue = optionObj.get("contextual_variable_two");
        }
        // for default unspecified no comparison needed
        String twoSearch = "";
        if (!Objects.equals(contextual_variable_two_inValue, "")) {
            if (contextual_variable_two_inValue.getClass().getName().contains("String")) {
                twoSearch = ",\"contextual_variable_two\": " + JSONObject.quote(String.valueOf(contextual_variable_two_inValue));
            } else {
                twoSearch = ",\"contextual_variable_two\": " + toJsonLiteral(contextual_variable_two_inValue);
            }
        }

        LOGGER.debug("RollingMasterSuper:getContext::I001 Update options store: " + contextual_variable_one_inValue + " - " + contextual_variable_two_inValue);

        String context = customerOption  + oneSearch + twoSearch;

        return context;
    }

    /**
     * Resolves the effective calendar name for a randomisation document.
     *
     * <p>A missing, blank or {@code "null"} calendar field is normalised to {@code "None"}
     * and written back to the document so that subsequent callers see a consistent string.</p>
     *
     * @param randomizationDocument randomisation subdocument for a predictor, may be {@code null}
     * @return the resolved calendar name, never {@code null}
     */
    private static String resolveCalendarName(Document randomizationDocument) {
        if (randomizationDocument == null) {
            return "None";
        }
        String calendarName = randomizationDocument.getString("calendar");
        // The text "null" in any case is treated like a missing value. For example, " NULL "
        // becomes None.
        if (calendarName == null || calendarName.isBlank()
                || "null".equalsIgnoreCase(calendarName.trim())) {
            calendarName = "None";
            randomizationDocument.put("calendar", calendarName);
        }
        return calendarName;
    }

    /**
     * Resolves the calendar definition referenced from randomisation config.
     *
     * <ol>
     *   <li>Null randomisation document -- return empty calendar.</li>
     *   <li>Resolved calendar name {@code "None"} or {@code "{}"}, or {@code mongoCalendar} is
     *       null -- set {@code calendar} to {@code "{}"} and return empty calendar (no filter).</li>
     *   <li>Calendar document not found or error -- warn and continue without filter.</li>
     * </ol>
     *
     * @param randomizationDocument randomisation subdocument for a predictor, may be {@code null}
     * @return calendar JSON object, or empty object when filtering should be skipped
     */
    public static JSONObject getCalendar(Document randomizationDocument) {
        JSONObject calendar = new JSONObject();

        if (randomizationDocument == null) {
            return calendar;
        }

        try {
            String calendarName = resolveCalendarName(randomizationDocument);

            // "None" and "{}" both mean no calendar. The document is rewritten to "{}" so later
            // reads skip the lookup.
            if (calendarName.equalsIgnoreCase("none")
                    || calendarName.equalsIgnoreCase("{}")
                    || mongoCalendar == null) {
                // Without a calendar collection, filtering is switched off rather than treated as
                // an error.
                randomizationDocument.put("calendar", "{}");
                return calendar;
            }

            JSONArray calendarResults = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(mongoCalendar,
                    "[{\"$match\": {\"name\": \"" + calendarName + "\"}}]");

            if (calendarResults == null || calendarResults.isEmpty()) {
                LOGGER.warn("RollingMasterSuper:getCalendar:W001: Calendar '" + calendarName
                        + "' not found - continuing without calendar filter");
                randomizationDocument.put("calendar", "{}");
                return calendar;
            }

            // Only the first document with a matching name is used.
            calendar = calendarResults.getJSONObject(0);
        } catch (Exception e) {
            LOGGER.warn("RollingMasterSuper:getCalendar:W002: Calendar error, continuing without calendar filter: " 
                + e.getMessage());
            randomizationDocument.put("calendar", "{}");
        }

        return calendar;
    }

    /**
     * Returns mongo aggregation json based on calendar provided, or as calculated via getCalendar.
     *
     * <p>The pipeline of the first event whose processing window contains the current time is
     * returned; an empty calendar or a calendar error yields an empty string.</p>
     *
     * @param calendar JSONObject for calendar, this can either be provided, or calculated based on context outside of function
     * @return json format string, or empty string
     */
    public static String getCalendarPipeline(JSONObject calendar) {
        String calendar_pipeline = "";

        if (calendar.isEmpty()) {
            return calendar_pipeline;
        }

        LOGGER.debug("RollingEcosystemRewards:process:LOOP:I005 calendar: " + calendar.toString());

        try {
            JSONArray events = calendar.getJSONArray("events");
            String pipeline_calendar = "";

            // only need one event to fall in the time range that we want to process reward
            for (int eventIndex = 0; eventIndex < events.length(); eventIndex++) {
                JSONArray eventList = events.getJSONObject(eventIndex).getJSONArray("list");
                JSONObject event = events.getJSONObject(eventIndex);

                // The literal 'T' text is replaced by a space before parsing. Both dates are read
                // before the has check below, so an event missing either date throws and the whole
                // calendar yields "".
                Long process_from_date = DateUtils.getEpoch(event.getString("process_from_date").replace("'T'", " "), "yyyy-MM-dd HH:mm:ss.SSS");
                Long process_end_date = DateUtils.getEpoch(event.getString("process_end_date").replace("'T'", " "), "yyyy-MM-dd HH:mm:ss.SSS");
                if (event.has("process_from_date")) {
                    // pipeline_calendar is rebuilt for each event, so only the date window of the
                    // returned event is used.
                    pipeline_calendar = "{\"$match\":{\"date_log\":{\"$gte\": " + process_from_date + ", \"$lte\": " + process_end_date + "}}},";
                }

                String range = "";
                String rangeR = "";
                String rangeM = "";
                String rangeD = "";
                String rangeH = "";

                for (int itemIndex = 0; itemIndex < eventList.length(); itemIndex++) {
                    JSONObject listItem = eventList.getJSONObject(itemIndex);

                    // Start and end ranges apply only to events of type range. Month, day and hour
                    // items are used only for other types, and each kind becomes its own $or
                    // stage, so the kinds combine as AND.
                    if (listItem.has("start_date") && event.getString("type").equals("range")) {
                            rangeR = rangeR + ",{\"date_log\":{\"$gte\": " + listItem.get("start_date") + ", \"$lte\": " + listItem.get("end_date") + "}}";
                    } 
                    if (listItem.has("month")) {
                        // month items are matched against the date_index field, not a field named
                        // month.
                        rangeM = rangeM + ",{\"date_index\":{\"$eq\": " + listItem.get("month")   + "}}";
                    }
                    if (listItem.has("day")) {
                        rangeD = rangeD + ",{\"day\":{\"$eq\": " + listItem.get("day")   + "}}";
                    }
                    if (listItem.has("hour")) {
                        rangeH = rangeH + ",{\"hour\":{\"$eq\": " + listItem.get("hour")   + "}}";
                    }
                }

                if (event.getString("type").equals("range") && !rangeR.isEmpty()) {
                    rangeR = "{\"$match\":{\"$or\":[" + rangeR.substring(1) + "] }},";
                }
                if (!event.getString("type").equals("range") && !rangeM.isEmpty()) {
                    rangeM = "{\"$match\":{\"$or\":[" + rangeM.substring(1) + "] }},";
                }
                if (!event.getString("type").equals("range") && !rangeD.isEmpty()) {
                    rangeD = "{\"$match\":{\"$or\":[" + rangeD.substring(1) + "] }},";
                }
                if (!event.getString("type").equals("range") && !rangeH.isEmpty()) {
                    rangeH = "{\"$match\":{\"$or\":[" + rangeH.substring(1) + "] }},";
                }

                Long now = DateUtils.getEpoch(DateUtils.nowDate(), DateUtils.nowDateDefault());

                // The first event whose process window contains now wins, and later events are
                // never examined. If no window contains now, the result is "" and no calendar
                // filter applies.
                if (now >= process_from_date && now <= process_end_date) {
                    calendar_pipeline = pipeline_calendar + rangeR + rangeM + rangeD + rangeH;
                    return calendar_pipeline;
                }
            }
        } catch (Exception e) {
            LOGGER.error("EcosystemMaster:getCounts200:calendar_pipeline:E002:Calendar error, check settings.");
            e.printStackTrace(); 
            calendar_pipeline = ""; 
        }

        return calendar_pipeline;
    }

    /***
     * getLoggingAndResponses
     * 
     * similar to get counts and by offer - but with the rewards - mongo crunched...
     * uses dynamic vs static context...  ======== NOT IN USE TO BE FINISHED
     * 
     * @param uuid
     * @param docParams   - randomisation and contextual variables config
     * @param params      - request params (customer value for tracking)
     */
    public static JSONArray getLoggingAndResponses(String uuid, Document docParams, JSONObject params, boolean customer_level) {

        Utilities.ensureRandomisationDefaults(docParams);
        Document randomisation = (Document) docParams.get("randomisation");

        Document contextual_variables = (Document) docParams.get("contextual_variables");

        // if we want to morph this to agg then need super flat approach in each of the aggregation steps...
        String tracking_key = "";
        if (contextual_variables == null) {
            LOGGER.warn("getLoggingAndResponses:W001:" + uuid + " - contextual_variables is missing; continuing without tracking_key");
        } else if (contextual_variables.getString("tracking_key") == null) {
            LOGGER.warn("getLoggingAndResponses:W002:" + uuid + " - tracking_key not set in contextual_variables; continuing without customer-level tracking");
        } else {
            tracking_key = contextual_variables.getString("tracking_key");
        }

        long processing_window = Utilities.parseRandomisationLong(randomisation, "processing_window", 0);
        int processing_count = Utilities.parseRandomisationInt(randomisation, "processing_count", 0);
        // Zero, whether configured or missing, means the latest 5000 logs.
        if (processing_count == 0) {
            LOGGER.debug("getLoggingAndResponses:D000:" + uuid + " - processing_count (default of 5000 used): " + processing_count);
            processing_count = 5000;
        } else {
            LOGGER.debug("getLoggingAndResponses:D001:" + uuid + " - processing_count: " + processing_count);
        }

        long y = 0;
        String time_window = "";
        if (processing_window > 0) {
            // processing_window is in milliseconds and counts back from now. For example, 86400000
            // keeps only the last 24 hours of logs.
            long x = DateUtils.nowDateDate().getTime() - processing_window;
            y = new Date(x).getTime();
            // date_log is compared as a date: {"$date": epoch milliseconds}
            time_window = "{\"$match\":{\"$or\":[{\"date_log\":{\"$gte\": {\"$date\":" + y + "} }} ]}},";
        }

        JSONObject calendar = getCalendar(randomisation);
        String calendar_pipeline = getCalendarPipeline(calendar);
        // The calendar stages follow the time-window stage, so both filters must pass.
        time_window = time_window + calendar_pipeline;

        String customer_tracking = "";
        if (!tracking_key.isEmpty() && customer_level) {
            // Customer tracking needs a customer entry in params. If it is absent, get throws.
            customer_tracking = ",\"params.value\":" + toJsonLiteral(params.get("customer")) + "";
        }

        // The predictor and response collection come from the legacy shared settings, not from the
        // campaign settings.
        String pipeline = "[" + 
                      "    {\"$match\":{\"predictor\":\"" + Utilities.getProject(getLegacySettings()) + "\"" + customer_tracking + "}}," +  
                    time_window + 
                    "    {\"$sort\":{\"date_log\":-1}}," + 
                    "    {\"$limit\": " + processing_count + "}," + 
                    "    {\"$unwind\":\"$final_result\"}," + 
                    "    {\"$lookup\":{" +
                    "            \"from\":\"" + getLegacySettings().getLoggingCollectionResponse() + "\"," +
                    "            \"localField\":\"uuid\"," + 
                    "            \"foreignField\":\"uuid\"," + 
                    "            \"as\":\"_response\"" +
                    "            }" + 
                    "    }," + 
                    "    {\"$project\":" +
                    "       {\"scoring_data\": 1, \"_response\": 1, \"final_result\": 1, \"offer\":" + AGG_OFFER_FROM_FINAL_RESULT + ", \"offer_accepted\":\"$_response.response.offers_accepted.offer_name\"}" +
                    "    }" + 
                    "]";

        LOGGER.debug("getLoggingAndResponses:D005:" + uuid + " - pipeline: " + pipeline);

        // The static logging collection is the one set by the most recently constructed instance.
        JSONArray returnArray = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(loggingCollection, pipeline);

        return returnArray;

    }

    /**
     * Aggregation-based logging and response counts per offer for predictor training.
     *
     * <p>Applies the processing window, calendar filter, optional customer tracking and the
     * processing count limit, then joins logging rows to responses (or uses the denormalized
     * response fields when configured). Optional contextual fields are derived via
     * {@code Utilities.splitTrainingFields}.</p>
     *
     * <p>Returns {@code {returnArray: rows[], returnOffers: offers[]}} where each row has
     * {@code offer}, {@code count}, {@code accepted}, {@code rejected}, optional training dims,
     * and {@code contextual_variable_one}/{@code two}.</p>
     *
     * <p>Results are cached in {@link AggregationCache} keyed by predictor, logging collection
     * namespace, processing window/count, tracking key, context fields, customer level, customer
     * and hashes of time_window/group/project, using the aggregation cache TTL from settings.</p>
     *
     * @param uuid Predictor UUID
     * @param docParams Parameter document for the active predictor
     * @param params Offer matrix / context document (customer value read here)
     * @param customer_level Prefix customer-level tracking when true
     * @param contextualVariableString Comma/semicolon-delimited context field list
     * @return JSONObject with returnArray and returnOffers
     */
    public static JSONObject getLoggingAndResponsesCounts(String uuid, Document docParams, JSONObject params, boolean customer_level, String contextualVariableString) {
        // The static entry point uses the legacy settings and the static training fields, which
        // the last constructor call set.
        return getLoggingAndResponsesCountsInternal(uuid, docParams, params, customer_level, contextualVariableString,
                getLegacySettings(), loggingCollection, variablesArray);
    }

    /**
     * Campaign-scoped aggregation path (RM supplies GlobalSettings and logging collection).
     */
    public JSONObject getLoggingAndResponsesCountsInstance(String uuid, Document docParams, JSONObject params, boolean customer_level, String contextualVariableString) {
        // Training fields are resolved on every call from the campaign settings, so the shared
        // static array set by other instances does not affect this path.
        String[] localVariablesArray = Utilities.resolveDynamicTrainingFields(settings);
        
        return getLoggingAndResponsesCountsInternal(uuid, docParams, params, customer_level, contextualVariableString,
                settings != null ? settings : getLegacySettings(), getLoggingCollectionInstance(), localVariablesArray);
        
    }

    /**
     * Get the {@link JSONObject} containing the list of offers to compute, along with related metadata.
     */
    private static  JSONObject getLoggingAndResponsesCountsInternal(
            String uuid,
            Document docParams,
            JSONObject params,
            boolean customer_level,
            String contextualVariableString,
            GlobalSettings aggregationSettings,
            MongoCollection aggregationLoggingCollection,
            String[] aggregationVariablesArray) {
        Utilities.ensureRandomisationDefaults(docParams);
        Document randomisation = (Document) docParams.get("randomisation");

        Document contextual_variables = (Document) docParams.get("contextual_variables");

        String tracking_key = "";
        if (contextual_variables == null) {
            LOGGER.warn("getLoggingAndResponsesCounts:W001:" + uuid + " - contextual_variables is missing; continuing without tracking_key");
        } else if (contextual_variables.getString("tracking_key") == null) {
            LOGGER.warn("getLoggingAndResponsesCounts:W002:" + uuid + " - tracking_key not set in contextual_variables; continuing without customer-level tracking");
        } else {
            tracking_key = contextual_variables.getString("tracking_key");
        }

        long processing_window = Utilities.parseRandomisationLong(randomisation, "processing_window", 0);
        int processing_count = Utilities.parseRandomisationInt(randomisation, "processing_count", 0);
        if (processing_count == 0) {
            LOGGER.debug("getLoggingAndResponsesCounts:D000:" + uuid + " - processing_count (default of 5000 used): " + processing_count);
            processing_count = 5000;
        } else {
            LOGGER.debug("getLoggingAndResponsesCounts:D001:" + uuid + " - processing_count: " + processing_count);
        }

        long y = 0;
        String time_window = "";
        if (processing_window > 0) {
            long x = DateUtils.nowDateDate().getTime() - processing_window;
            y = new Date(x).getTime();
            time_window = "{\"$match\":{\"$or\":[{\"date_log\":{\"$gte\": {\"$date\":" + y + "} }} ]}},";
        }

        JSONObject calendar = getCalendar(randomisation);
        String calendar_pipeline = getCalendarPipeline(calendar);
        time_window = time_window + calendar_pipeline;

        String customer_tracking = "";
        String match = "";
        String group = "";
        String project = "";
        String customer_value_for_key = "";
        // On the customer-level path, group and project stay empty. Rows are then grouped only by
        // predictor and offer, and no training dimensions are added.
        if (!tracking_key.isEmpty() && customer_level) {
            if (params.get("customer").getClass().getName().contains("String")) {
                customer_tracking = ",\"params.value\": " + JSONObject.quote(String.valueOf(params.get("customer")));
            } else {
                customer_tracking = ",\"params.value\":" + toJsonLiteral(params.get("customer")) + " ";
            }
            customer_value_for_key = String.valueOf(params.get("customer"));
        } else {
            // With no configured training fields, the offer_key (default "offer") becomes the
            // single dimension. That dimension is then skipped by the loop below when it equals
            // "offer", leaving grouping on predictor and offer only.
            if (aggregationVariablesArray == null || aggregationVariablesArray.length == 0) {
                // No training dimensions configured — use offer_key as the dimension.
                String offerKey = "offer";
                if (contextual_variables != null && contextual_variables.getString("offer_key") != null) {
                    String configured = contextual_variables.getString("offer_key").trim();
                    if (!configured.isEmpty()) {
                        offerKey = configured;
                    }
                }
    
                aggregationVariablesArray = new String[] { offerKey };
                LOGGER.info("RollingMasterSuper:getLoggingAndResponsesCounts:I001: No dynamic training fields configured. Offer key used as default: " + offerKey);
            }
            for (int i = 0; i < aggregationVariablesArray.length; i++) {
                String var = aggregationVariablesArray[i];
                // This strips one surrounding quote from each end. For example, "\"segment\""
                // becomes segment. It assumes a leading quote always comes with a trailing one.
                if (var.startsWith("\"")) {
                    var = var.substring(1, var.length()-1);
                }
    
                // predictor and offer are already fixed _id keys of the $group stage
                if (var.equalsIgnoreCase("predictor") || var.equalsIgnoreCase("offer")) {
                    LOGGER.debug("Skipping aggregation variable '{}' to prevent duplicate _id key", var);
                    continue;
                }
    
                // Each dimension is grouped from scoring_data.<field> and lifted back to the top
                // level of the row in the final $project.
                group = group + ",\"" + var + "\":\"$scoring_data." + var + "\"";
                project = project + ",\"" + var + "\":\"$_id." + var + "\"";
    
            }
        }

        String predictorName = Utilities.getProject(aggregationSettings);
        long aggCacheTtlMs = aggregationSettings.getAggregationCacheTtlMs();
        String loggingNamespace = aggregationLoggingCollection != null ? aggregationLoggingCollection.getNamespace().getFullName() : "";
        
        // The cache key must change whenever anything that shapes the pipeline changes. The time
        // window, group and project fragments enter as hashCodes, so two different fragments with
        // equal hashes would share a cached result. Customer value and tracking key are part of
        // the key, so customer-level requests are cached per customer.
        String cacheKey = predictorName + "|lc=" + loggingNamespace
                + "|pw=" + processing_window + "|pc=" + processing_count + "|tk=" + tracking_key
                + "|cv=" + (contextualVariableString == null ? "" : contextualVariableString)
                + "|cl=" + customer_level + "|cust=" + customer_value_for_key
                + "|tw=" + time_window.hashCode() + "|gp=" + group.hashCode() + "|pj=" + project.hashCode();

        // Lambda capture must be effectively final: no reassignment of locals used below.
        final String customerTrackingF = customer_tracking;
        final String matchF = match;
        final String timeWindowF = time_window;
        final String groupF = group;
        final String projectF = project;
        final int processingCountF = processing_count;
        final String contextualVariableStringF = contextualVariableString;
        final String uuidF = uuid;
        final MongoCollection loggingCollectionF = aggregationLoggingCollection;
        final GlobalSettings aggregationSettingsF = aggregationSettings;

        // The supplier runs only on a cache miss or after the TTL expires. Every value it uses was
        // copied into final locals above, so reassigning a local later in this method would not
        // compile.
        return AggregationCache.getOrCompute(cacheKey, aggCacheTtlMs,
                () -> executeLoggingAndResponsesAggregate(
                        uuidF, predictorName, aggregationSettingsF, loggingCollectionF, matchF, customerTrackingF, timeWindowF,
                        processingCountF, groupF, projectF, contextualVariableStringF));
    }

    /**
     * Builds and runs the mongo aggregation pipeline; returns {@code returnArray} + {@code returnOffers}.
     */
    private static JSONObject executeLoggingAndResponsesAggregate(
            String uuid,
            String predictorName,
            GlobalSettings aggregationSettings,
            MongoCollection aggregationLoggingCollection,
            String match,
            String customer_tracking,
            String time_window,
            int processing_count,
            String group,
            String project,
            String contextualVariableString) {
        String pipelineA;
        boolean useDenorm = aggregationSettings.getAggregationUseDenorm();
        // The denormalized path counts a response only when the log row has responded set to true
        // and its resolved offer appears in accepted_offers. A missing accepted_offers is treated
        // as an empty list.
        if (useDenorm) {
            // Denormalized logging rows: response fields are on the log document, no lookup.
            pipelineA = "[" +
                    "{\"$match\":{\"predictor\":\"" + predictorName + "\"" + match + customer_tracking + "}}," +
                    time_window +
                    "{\"$sort\":{\"date_log\":-1}}," +
                    "{\"$limit\": " + processing_count + "}," +
                    "{\"$unwind\":\"$final_result\"}," +
                    "{\"$addFields\":{" +
                    "   \"offer\":" + AGG_OFFER_FROM_FINAL_RESULT + "," +
                    "   \"response_count_inc\":{" +
                    "       \"$cond\":[{" +
                    "           \"$and\":[" +
                    "               {\"$eq\":[\"$responded\", true]}," +
                    "               {\"$in\":[" + AGG_OFFER_FROM_FINAL_RESULT + ", {\"$ifNull\":[\"$accepted_offers\", []]}]}" +
                    "           ]" +
                    "       }, 1, 0]" +
                    "   }" +
                    "}}," +
                    "{\"$group\":" +
                    "   {\"_id\":" +
                    "       {\"predictor\":\"$predictor\", \"offer\":\"$offer\" " + group + "}," +
                    "    \"count\":{\"$sum\":1}," +
                    "    \"response_count\":{\"$sum\":\"$response_count_inc\"}" +
                    "   }" +
                    "}," +
                    "{\"$project\":" +
                    "   {\n" +
                    "      \"offer\":\"$_id.offer\",\n" +
                    "      \"count\":\"$count\",\n" +
                    "      \"response_count\":\"$response_count\",\n" +
                    "      \"_id\":0" +
                    project +
                    "   }\n" +
                    "}" +
                    "]";
        } else {
            // The lookup path joins responses on uuid and keeps only those whose accepted offers,
            // read as offer_name with offer as fallback, include this row's offer. response_count
            // then counts rows whose joined list is not empty.
            pipelineA = "[" +
                        "{\"$match\":{\"predictor\":\"" + predictorName + "\"" + match + customer_tracking + "}}," +
                        time_window + 
                        "{\"$sort\":{\"date_log\":-1}}," +
                        "{\"$limit\": " + processing_count + "}," + 
                        "{\"$unwind\":\"$final_result\"}," +
                        "{\"$lookup\": {\n" +
                        "    \"from\":\"" + aggregationSettings.getLoggingCollectionResponse() + "\"," +
                        "    \"let\": {\n" + 
                        "      \"uuid\": \"$uuid\",\n" +
                        "      \"offer\": " + AGG_OFFER_FROM_FINAL_RESULT + "\n" +
                        "    },\n" +
                        "    \"pipeline\": [\n" + 
                        "      {\n" + 
                        "        \"$match\": {\n" + 
                        "          \"$expr\": {\n" + 
                        "            \"$and\": [\n" + 
                        "              { \"$eq\": [ \"$uuid\", \"$$uuid\" ] },\n" + 
                        "              {\n" + 
                        "                \"$in\": [\n" + 
                        "                  \"$$offer\",\n" + 
                        "                  {\n" + 
                        "                    \"$map\": {\n" + 
                        "                      \"input\": \"$response.offers_accepted\",\n" + 
                        "                      \"as\": \"oa\",\n" + 
                        "                      \"in\": " + AGG_OFFER_ACCEPTED_ELEM + "\n" +
                        "                    }\n" + 
                        "                  }\n" + 
                        "                ]\n" + 
                        "              }\n" + 
                        "            ]\n" + 
                        "          }\n" + 
                        "        }\n" + 
                        "      }\n" + 
                        "    ],\n" + 
                        "    \"as\": \"_response\"\n" + 
                        "  }\n" + 
                        "},\n" +
                        "{\"$sort\":{\"date_log\":1}},\n" +
                        "{\"$project\":" + 
                        "   {\"predictor\": 1, \"scoring_data\": 1, \"_response\": 1, \"final_result\": 1, \"offer\":" + AGG_OFFER_FROM_FINAL_RESULT + ", \"offer_accepted\":\"$_response.response.offers_accepted.offer_name\"}" +
                        "}, " + 
                        "{\"$group\":" + 
                        "    {\"_id\":" + 
                        "       {\"predictor\": \"$predictor\", \"offer\": \"$offer\" " + group + "}," + 
                        " \"count\":{\"$sum\":1}," +
                        "\"response_count\": {\"$sum\": {\"$cond\": [{ \"$ne\": [\"$_response\", []] }, 1, 0]}}" +
                        "       } },"+
                        "{\"$project\":" + 
                        "   {\n" + 
                        "      \"offer\":\"$_id.offer\",\n" +
                        "      \"count\":\"$count\",\n" +
                        "      \"response_count\":\"$response_count\",\n" +
                        "      \"_id\":0" + 
                        project + 
                        "   }\n" + 
                        "}]";
        }

        JSONArray logs = new JSONArray();

        // If the aggregation throws, logs stays an empty array, and an empty result is returned
        // and cached like any other.
        try{ logs = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(aggregationLoggingCollection, pipelineA); } catch(Exception e){ e.printStackTrace(); } 
        
        JSONArray returnOffers = new JSONArray();
        JSONArray returnArray = new JSONArray();

        for (int i=0;i<logs.length();i++) {
            JSONObject o = logs.getJSONObject(i);
            String offer = o.optString("offer", "").trim();
            // Rows whose offer resolved to "" through every $ifNull fallback are dropped. They are
            // not added to either returnArray or returnOffers.
            if (offer.isEmpty()) {
                LOGGER.warn("getLoggingAndResponsesCounts: skipping aggregate row with no resolvable offer (expected final_result.result or result_full offer / offer_name): " + o);
                continue;
            }
            // These casts rely on the aggregation returning 32-bit integers for count and
            // response_count, which a $sum of the literal 1 or of a 0/1 $cond produces. A 64-bit
            // or double value here would throw and end the whole loop.
            int count = (int) o.get("count");
            int countAccepted = (int) o.get("response_count");
            // accepted is written before the cap below, so a row can report more accepted than
            // count while rejected stays at zero. For example, count 3 and response_count 5 give
            // accepted 5 and rejected 0.
            o.put("accepted", countAccepted);
            // Cap accepted at count so that rejected never goes below zero.
            if (countAccepted > count) {
                countAccepted = count;
            }
            o.put("rejected", count - countAccepted);
            o.put("contextual_variable_one", "none");
            o.put("contextual_variable_two", "none");
            
            // returnOffers gets one entry per grouped row, so the same offer repeats once for each
            // distinct dimension cell.
            returnOffers.put(offer);

            //now add in the contextual buckets
            int f = 0;
            if (contextualVariableString != null) {
                for (String var : Utilities.splitTrainingFields(contextualVariableString)) {
                    if (var.isEmpty()) {
                        // An empty token stops the scan, so any fields listed after it are never
                        // copied onto the row.
                        break;
                    }

                    try {
                        String varTrim = var.trim();
                        if (o.has(varTrim)) {
                            // This re-puts the grouped value so the row keeps it. A field missing
                            // from the row becomes the literal "none", the same marker used for
                            // the contextual defaults above.
                            o.put(varTrim, o.get(varTrim));
                        } else {
                            o.put(varTrim, "none");
                        }
                        
                        // Only the first two training fields feed contextual_variable_one and
                        // contextual_variable_two. A third field or later one is still copied onto
                        // the row but never becomes a contextual variable.
                        if (f==0) {
                            o.put("contextual_variable_one", o.get(varTrim));
                        }
                        if (f==1) {
                            o.put("contextual_variable_two", o.get(varTrim));
                        }
                        f++;
                    } catch(Exception e){
                        e.printStackTrace();
                        LOGGER.error("");
                    }
                }
            }

            returnArray.put(o);
        }

        return new JSONObject().put("returnArray", returnArray).put("returnOffers", returnOffers);

    }

    /***
     * 
     * For seeding and exploring - randomly generated unform probability 
     * 
     */
    public static JSONObject randomScoresOffers(JSONArray offers) {

        JSONObject uptakeProbabilityPerProduct = new JSONObject();

        for(int i =0;i<offers.length();i++) {
            // The score is uniform in [0, 1) and rounded to 6 decimals. Duplicate offer names keep
            // only the last score.
            double probability = Precision.round(random.nextDouble(),6);
            uptakeProbabilityPerProduct.put(offers.getString(i), probability);
        }

        return uptakeProbabilityPerProduct;

    }

    /**
    *
    * Create the offer to be inserted into the options store
    *
    * note that the alpha and beta are the values for this campaign config
    *
    * @param offer
    * @param alpha
    * @param beta
    * @param weighting - the weighting given to the success / failure event
    * @param arm_reward - the current value calculated for reward
    */
    static Document setupOptionsDoc(String offer, String option, String contextual_variable_one, String contextual_variable_two, double alpha, double beta, double weighting, double arm_reward) {
        return setupOptionsDoc(offer, option, contextual_variable_one, contextual_variable_two, alpha, beta, weighting, arm_reward, null);
    }

    static Document setupOptionsDoc(String offer, String option, String contextual_variable_one, String contextual_variable_two,
            double alpha, double beta, double weighting, double arm_reward, String trainingCell) {

        Document optionsDoc = new Document();
        optionsDoc.put("optionKey", offer);
        optionsDoc.put("option", option);
        optionsDoc.put("contextual_variable_one", contextual_variable_one);
        optionsDoc.put("contextual_variable_two", contextual_variable_two);
        optionsDoc.put("alpha", alpha);
        optionsDoc.put("beta", beta);
        optionsDoc.put("weighting", weighting);
        optionsDoc.put("arm_reward", arm_reward);
        // propensity: alpha rounded to three decimals
        double propensity = Math.round(alpha*1000);
        optionsDoc.put("propensity", propensity/1000);

        putTrainingCell(optionsDoc, trainingCell);

        return optionsDoc;
    }

    /**
     * Stores the training cell on an options row. Null or blank values leave the document unchanged.
     */
    static void putTrainingCell(Document optionsDoc, String trainingCell) {
        if (optionsDoc == null) {
            return;
        }
        if (trainingCell == null || trainingCell.isBlank()) {
            return;
        }
        optionsDoc.put("training_cell", trainingCell);
        
    }

    /**
     * 
     * Applies a Beta shape ({@code alpha} / {@code beta}) to the supplied options doc
     * based on the observed logging and acceptance counts.
     * 
     * The prior shape comes from {@link DynamicPriors#alphaZero} / {@link DynamicPriors#betaZero};
     * successes are weighted by {@link DynamicPriors#successReward(Document)} and failures by
     * {@link DynamicPriors#failReward(Document)}.
     * 
     * <ul>
     *   <li>Logging and responses observed: {@code alpha = alpha0 + successReward * successes},
     *       {@code beta = beta0 + failReward * failures}.</li>
     *   <li>Logging but no responses: {@code alpha = alpha0}, {@code beta = beta0 + failReward * failures}.</li>
     *   <li>No logging: the prior shape is kept.</li>
     * </ul>
     * 
     * Both values are clamped via {@link DynamicPriors#clampShape}, and the prior values are
     * stored as {@code alpha_zero} / {@code beta_zero}.
     * 
     * The success / failure counts are derived from {@code loggingCount} / {@code responseCount}, but may
     * be supplied via {@link #applyBetaPosterior(Document, Document, double, double, double, double)}.
     * 
     * @param optionsDoc        options record being written.
     * @param randomisation     {@code randomisation} document from the predictor doc.
     * @param loggingCount     total logging rows attributed to this option.
     * @param responseCount acceptances attributed to this option.
     */
    public static void applyBetaPosterior(Document optionsDoc,
                                          Document randomisation,
                                          double loggingCount,
                                          double responseCount) {
        double successCount = responseCount;
        // failures are logging minus responses. For example, 100 logged and 7 responses give 7
        // successes and 93 failures.
        double failCount = loggingCount - responseCount;
        applyBetaPosterior(optionsDoc, randomisation, loggingCount, responseCount, successCount, failCount);
    }

    public static void applyBetaPosterior(
            Document optionsDoc,
            Document randomisation,
            double loggingCount,
            double responseCount,
            double successCount,
            double failCount) {
        if (optionsDoc == null) {
            return;
        }

        double alphaZero = DynamicPriors.alphaZero(optionsDoc, randomisation);
        double betaZero = DynamicPriors.betaZero(optionsDoc, randomisation);
        double successReward = DynamicPriors.successReward(randomisation);
        double failReward = DynamicPriors.failReward(randomisation);

        double safeLogging = Math.max(0.0, loggingCount);
        double safeResponse = Math.max(0.0, responseCount);
        double safeSuccess = Math.max(0.0, successCount);
        double safeFail = Math.max(0.0, failCount);
        // This branch cannot trigger after the Math.max above. Negative inputs are already raised
        // to zero, so a response count above the logging count does not reduce beta. For example,
        // logging 3 and response 5 give fail -2, which becomes 0.
        if (safeFail < 0.0) {
            safeFail = 0.0;
        }

        double alpha;
        double beta;

        // Success weighting applies only when both logging and responses are positive. With
        // responses at zero, successCount is ignored even if a caller passed a positive value.
        if (safeLogging > 0.0 && safeResponse > 0.0) {
            alpha = alphaZero + (successReward * safeSuccess);
            beta = betaZero + (failReward * safeFail);
        } else if (safeLogging > 0.0) {
            // No accepts observed: keep the prior alpha, only failures count.
            alpha = alphaZero;
            beta = betaZero + (failReward * safeFail);
        } else {
            alpha = alphaZero;
            beta = betaZero;
        }

        // alpha and beta are clamped on output. alpha_zero and beta_zero are stored unclamped, so
        // they can differ from a prior that clamping changed.
        optionsDoc.put("alpha", DynamicPriors.clampShape(alpha));
        optionsDoc.put("beta", DynamicPriors.clampShape(beta));
        optionsDoc.put("alpha_zero", alphaZero);
        optionsDoc.put("beta_zero", betaZero);
    }

    /**
     * Applies {@link #applyBetaPosterior(Document, Document, double, double)} using the
     * aggregation row fields ({@code count}, {@code response_count} / {@code accepted}).
     *
     * @param optionsDoc  options record being written.
     * @param randomisation   {@code randomisation} document from the predictor doc.
     * @param row         counts row from {@link #getLoggingAndResponsesCounts} /
     *                    {@link #getLoggingAndResponsesCountsInstance}.
     */
    public static void applyBetaPosteriorFromRow(Document optionsDoc,
                                                 Document randomisation,
                                                 JSONObject row) {
        double loggingCount = 0.0;
        double responseCount = 0.0;
        if (row != null) {
            if (row.has("count")) {
                loggingCount = row.optDouble("count", 0.0);
            }
            if (row.has("response_count")) {
                // response_count is preferred over accepted, because accepted on aggregation rows
                // is stored before capping at count.
                responseCount = row.optDouble("response_count", 0.0);
            } else if (row.has("accepted")) {
                responseCount = row.optDouble("accepted", 0.0);
            }
        }
        applyBetaPosterior(optionsDoc, randomisation, loggingCount, responseCount);
    }

    /**
     * 
     * Update the offers in the option store - note this will potentially create
     * a new set of options in time series...
     */
    public static void updateOptionsAsync(Object optionKey, Document optionsDoc, String algo) {

        // The update runs on the common fork-join pool after this method returns. The caller must
        // not change optionsDoc afterwards, because the task still reads and mutates it.
        CompletableFuture.runAsync(() -> {
            String result = updateOptions(optionKey, optionsDoc, algo, "both");
            if (result.equals("Success")) {
                LOGGER.debug("RollingMasterSuper:updateOptionsAsync:D001: " + optionKey +" - " + optionsDoc.toString());
            } else {
                LOGGER.error("RollingMasterSuper:updateOptionsAsync:E001: " + optionKey +" - " + optionsDoc.toString());
            }
        });

    }

    /**
     * Instance-scoped options update - writes to the resolved campaign collections.
     */
    public void updateOptionsAsyncInstance(Object optionKey, Document optionsDoc, String algo) {
        // The same rule as the static variant applies: optionsDoc is mutated on another thread
        // after this call returns.
        CompletableFuture.runAsync(() -> {
            String result = updateOptionsInstance(optionKey, optionsDoc, algo, "both");
            if (result.equals("Success")) {
                LOGGER.debug("RollingMasterSuper:updateOptionsAsyncInstance:D001: " + optionKey + " - " + optionsDoc.toString());
            } else {
                LOGGER.error("RollingMasterSuper:updateOptionsAsyncInstance:E001: " + optionKey + " - " + optionsDoc.toString());
            }
        });
    }

    public static String updateOptions(Object optionKey, Document optionsDoc, String algo, String type) {
        try {

            // _id is removed so that $set never tries to change the immutable _id of an existing
            // matched row.
            optionsDoc.remove("_id");
            // date_time is written into the caller's document. The caller's optionsDoc is mutated
            // by this method and also gains date_log, engagement_type and predictor.
            optionsDoc.put("date_time", DateUtils.nowDate());

            if (type.equals("both") || type.equals("options")) {

                Document findOptions = buildOptionsUpdateFilter(optionKey, optionsDoc);
                Bson update = new Document("$set", optionsDoc);
                UpdateOptions optionsU = new UpdateOptions().upsert(true);
                // The upsert creates the row when no document matches the filter built from uuid,
                // optionKey, context, customer and training_cell. When a match exists, its listed
                // fields are overwritten.
                UpdateResult result = mongoDynamicOptions.updateOne(findOptions, update, optionsU);
                // An unacknowledged write (unacknowledged write concern) is reported as Failure
                // even though the request may have been applied.
                if (!result.wasAcknowledged()) {
                    return "Failure";
                }
            }

            if (type.equals("both") || type.equals("timeseries")) {
                // The time-series fields are added after the options upsert, so they reach the
                // options row only on a later call that reuses the same document.
                optionsDoc.put("date_log", DateUtils.nowDateDateTime());
                optionsDoc.put("engagement_type", algo);
                optionsDoc.put("predictor",Utilities.getProject(getLegacySettings()));
                LOGGER.debug("RollingMasterSuper:updateOptions:UUID:D002: " + optionsDoc.get("uuid") + " create: " + optionsDoc.toString());
                // A copy is inserted so that the _id the driver assigns on insert stays off
                // optionsDoc.
                mongoDynamicOptionsTimeSeries.insertOne(new Document(optionsDoc));
            }

            return "Success";

        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
            return "Failure";
        }
    }

    /**
     * Instance-scoped varient of {@link #updateOptions} that writes to the resolved
     * campaign collections ({@code instanceMongoDynamicOptions} etc.) instead of the static field.
     */
    public String updateOptionsInstance(Object optionKey, Document optionsDoc, String algo, String type) {
        try {
            optionsDoc.remove("_id");
            optionsDoc.put("date_time", DateUtils.nowDate());

            if (type.equals("both") || type.equals("options")) {
                Document findOptions = buildOptionsUpdateFilter(optionKey, optionsDoc);
                Bson update = new Document("$set", optionsDoc);
                UpdateOptions optionsU = new UpdateOptions().upsert(true);
                // If no instance or static options collection is set, this throws a
                // NullPointerException, which the catch turns into Failure.
                UpdateResult result = getDynamicOptionsCollection().updateOne(findOptions, update, optionsU);
                if (!result.wasAcknowledged()) {
                    return "Failure";
                }
            }

            if (type.equals("both") || type.equals("timeseries")) {
                optionsDoc.put("date_log", DateUtils.nowDateDateTime());
                optionsDoc.put("engagement_type", algo);
                optionsDoc.put("predictor", settings != null ? Utilities.getProject(settings)
                        : Utilities.getProject(getLegacySettings()));
                LOGGER.debug("RollingMasterSuper:updateOptionsInstance:UUID:D002: " + optionsDoc.get("uuid") + " create: " + optionsDoc.toString());
                getDynamicOptionsTimeSeriesCollection().insertOne(new Document(optionsDoc));
            }

            return "Success";
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
            return "Failure";
        }
    }

    /**
     * Learner update run (train and write the options store), using the document's own uuid.
     */
    public void process(JSONObject paramDoc) {
        score(Document.parse(paramDoc.toString()), new JSONObject(), paramDoc.getString("uuid"), true);
    }

    /**
     * Scores the options of uuid with a learner's model (naiveBayes, behaviorAlgos, Network): the
     * logged counts per offer and training cell train the model through {@link #learnedScores},
     * each option gets the model's score as propensity and arm_reward and its Beta posterior from
     * the offer's counts. An update run (process) writes the scored options to the options store.
     */
    public JSONObject score(Document docParams, JSONObject params, String uuid, boolean update) {
        JSONArray dataArrayFinal = new JSONArray();
        JSONObject paramsCorpora = new JSONObject();
        Document randomisation = docParams.get("randomisation", Document.class);
        String algo = Utilities.resolveRandomisationApproach(randomisation);

        // Update runs learn across all contexts; scoring calls only read the request's context.
        List<Document> options = new ArrayList<>();
        MongoCursor optionsDocs = getOptionsCursorInstance(Document.parse("{\"uuid\":" + JSONObject.quote(uuid)
                + (update ? "" : getContextVars(params)) + "}"), new Document());
        while (optionsDocs != null && optionsDocs.hasNext()) {
            options.add((Document) optionsDocs.next());
        }
        String contextualVariableString = Utilities.resolveDynamicTrainingFieldsStringWithOfferFallback(settings,
                resolveOfferKeyFromDocParams(docParams));
        JSONArray history = getLoggingAndResponsesCountsInstance(uuid, docParams, params, false, contextualVariableString)
                .getJSONArray("returnArray");

        // Training fields are bucketed the same way in the history and in the request, so the
        // model sees strings such as "q3" or "none".
        List<DynamicTrainingFields.TrainingFieldSpec> specs = DynamicTrainingFields.resolveTabularSpecs(settings);
        String[] variables = specs.stream().map(DynamicTrainingFields.TrainingFieldSpec::name).toArray(String[]::new);
        JSONObject scoringValues = DynamicTrainingFields.scoringValuesFromParams(params, specs);
        JSONArray binnedHistory = new JSONArray();
        JSONObject offerCounts = new JSONObject();
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = new JSONObject(history.getJSONObject(i).toString());
            for (DynamicTrainingFields.TrainingFieldSpec spec : specs) {
                row.put(spec.name(), DynamicTrainingFields.binValue(row.opt(spec.name()), spec, null));
            }
            binnedHistory.put(row);
            JSONObject counts = offerCounts.optJSONObject(row.getString("offer"), new JSONObject().put("count", 0).put("response_count", 0));
            counts.put("count", counts.getInt("count") + row.getInt("count"));
            counts.put("response_count", counts.getInt("response_count") + row.getInt("response_count"));
            offerCounts.put(row.getString("offer"), counts);
        }
        JSONArray interactions = new JSONArray();
        for (Document optionsDoc : options) {
            JSONObject interaction = new JSONObject().put("offer", String.valueOf(optionsDoc.get("optionKey")));
            for (DynamicTrainingFields.TrainingFieldSpec spec : specs) {
                interaction.put(spec.name(), DynamicTrainingFields.binValue(scoringValues.opt(spec.name()), spec, null));
            }
            interactions.put(interaction);
        }

        // With no history there is nothing to train on: each option keeps its propensity and gets a
        // uniform random arm_reward, so the sort below gives a random order, and nothing is written.
        JSONObject scores = new JSONObject();
        if (!history.isEmpty()) {
            scores = learnedScores(docParams, params, binnedHistory, interactions, variables, update);
        }
        boolean explore = params.optInt("explore", 0) == 1;
        for (Document optionsDoc : options) {
            String offer = String.valueOf(optionsDoc.get("optionKey"));
            Double propensity = DynamicPriors.doubleFrom(optionsDoc, "propensity");
            double p = scores.optDouble(offer, propensity == null ? 0 : propensity);
            double arm_reward = history.isEmpty() || explore ? random.nextDouble() : p;
            optionsDoc.put("propensity", p);
            optionsDoc.put("arm_reward", arm_reward);
            applyBetaPosteriorFromRow(optionsDoc, randomisation, offerCounts.optJSONObject(offer));
            if (update && !history.isEmpty()) {
                updateOptionsInstance(optionsDoc.get("optionKey"), optionsDoc, algo, "both");
            }
            dataArrayFinal.put(optionsDoc);
        }
        dataArrayFinal = JSONArraySort.sortArray(dataArrayFinal, "arm_reward", "double", "d");

        paramsCorpora.put("dynamic_engagement_options", new JSONObject().put("data", dataArrayFinal));
        paramsCorpora.put("dynamic_engagement", new JSONObject().put("data", docParams));
        LOGGER.debug("RollingMasterSuper:score:D001:" + uuid + " - " + algo + " scored " + dataArrayFinal.length() + " options");
        return paramsCorpora;
    }

    /**
     * The learner's score per offer for the interactions (one per option, with the request's
     * bucketed training fields); update runs retrain the model.
     */
    protected JSONObject learnedScores(Document docParams, JSONObject params, JSONArray history, JSONArray interactions,
            String[] variables, boolean update) {
        return new JSONObject();
    }


    /**
     * Builds the options-store upsert filter. Includes {@code training_cell} when set so
     * each training cell writes its own row instead of overwriting a single offer doc.
     */
    static Document buildOptionsUpdateFilter(Object optionKey, Document optionsDoc) {
        Document findOptions = new Document();
        if (optionsDoc.containsKey("uuid")) {
            findOptions.put("uuid", optionsDoc.get("uuid"));
        }
        findOptions.put("optionKey", optionKey);
        if (optionsDoc.containsKey("contextual_variable_one")) {
            findOptions.put("contextual_variable_one", optionsDoc.get("contextual_variable_one"));
        }
        if (optionsDoc.containsKey("contextual_variable_two")) {
            findOptions.put("contextual_variable_two", optionsDoc.get("contextual_variable_two"));
        }
        if (optionsDoc.containsKey("customer")) {
            findOptions.put("customer", optionsDoc.get("customer"));
        }
        // training_cell joins the filter only when it is non-blank. Null or blank cells therefore
        // share one row per offer and context.
        if (optionsDoc.containsKey("training_cell")
                && optionsDoc.get("training_cell") != null
                && !String.valueOf(optionsDoc.get("training_cell")).isBlank()) {
            findOptions.put("training_cell", optionsDoc.get("training_cell"));
        }
        return findOptions;
    }

/**
 * Logs eligibility debug messages when {@code eligibility_logging} is enabled in request params.
 *
 * @param params request context containing optional {@code in_params.eligibility_logging} flag
 * @param logMessage message to emit on {@code EligibilityLogging} prefix
 */
public static void eligibilityLogging(JSONObject params, String logMessage) {
    try{
        // Logging is on only when in_params.eligibility_logging is exactly "y". Any other value,
        // or a read error, leaves it off.
        if (params.has("in_params") && params.getJSONObject("in_params").has("eligibility_logging") && params.getJSONObject("in_params").getString("eligibility_logging").equals("y")) {
            LOGGER.info("EligibilityLogging: " + logMessage);
        }
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:eligibilityLogging:E001:Error logging eligibility. Error: " + e.getMessage());
    }
}   

/**
 * Evaluates an eligibility rule condition between two objects using MongoDB-style operators.
 *
 * @param params request context for optional eligibility logging
 * @param leftFieldObject left operand for the comparison
 * @param rightFieldObject right operand for the comparison
 * @param operator one of {@code $eq}, {@code $ne}, {@code $gt}, {@code $lt}, {@code $gte}, {@code $lte}
 * @return {@code true} when the comparison succeeds; {@code false} on invalid operator or comparison error
 */
public static boolean ruleCompareMongoSyntax(JSONObject params, Object leftFieldObject, Object rightFieldObject, String operator) {
    try {

        // The type of the left operand picks the mode. String mode supports only $eq and $ne, and
        // every other operator fails the comparison.
        if (leftFieldObject.getClass().getName().toLowerCase().contains("string")) {
            eligibilityLogging(params, "Comparing string values");
            String leftFieldValue = leftFieldObject.toString();
            String rightFieldValue = rightFieldObject.toString();

            if (operator.equals("$eq")) {
                eligibilityLogging(params, "Comparing string values for equality: " + leftFieldValue + " == " + rightFieldValue);
                return leftFieldValue.equals(rightFieldValue);
            } else if (operator.equals("$ne")) {
                eligibilityLogging(params, "Comparing string values for inequality: " + leftFieldValue + " != " + rightFieldValue);
                return !leftFieldValue.equals(rightFieldValue);
            } else {
                LOGGER.error("EcosystemMasterSuper:ruleCompareMongoSyntax:E001:Invalid string operator " + operator + " defaulting to failed compare");
                return false;
            }


        }

        eligibilityLogging(params, "Comparing double values");
        // Both sides are parsed from their text, so 1 and "1.0" compare equal. A non-numeric side
        // throws and the comparison fails.
        Double leftFieldValue = Double.valueOf(leftFieldObject.toString());
        Double rightFieldValue = Double.valueOf(rightFieldObject.toString());

        if (operator.equals("$eq")) {
            eligibilityLogging(params, "Comparing double values for equality: " + leftFieldValue + " == " + rightFieldValue);
            return leftFieldValue.equals(rightFieldValue);
        } else if (operator.equals("$ne")) {
            eligibilityLogging(params, "Comparing double values for inequality: " + leftFieldValue + " != " + rightFieldValue);
            return !leftFieldValue.equals(rightFieldValue);
        } else if (operator.equals("$gt")) {  
            eligibilityLogging(params, "Comparing double values for greater than: " + leftFieldValue + " > " + rightFieldValue);  
            return leftFieldValue > rightFieldValue;
        } else if (operator.equals("$lt")) {
            eligibilityLogging(params, "Comparing double values for less than: " + leftFieldValue + " < " + rightFieldValue);
            return leftFieldValue < rightFieldValue;
        } else if (operator.equals("$gte")) {
            eligibilityLogging(params, "Comparing double values for greater than or equal to: " + leftFieldValue + " >= " + rightFieldValue);
            return leftFieldValue >= rightFieldValue;
        } else if (operator.equals("$lte")) {
            eligibilityLogging(params, "Comparing double values for less than or equal to: " + leftFieldValue + " <= " + rightFieldValue);
            return leftFieldValue <= rightFieldValue;
        } else {
            LOGGER.error("EcosystemMasterSuper:ruleCompareMongoSyntax:E001:Invalid double operator " + operator + " defaulting to failed compare");
            return false;
        }

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:ruleCompareMongoSyntax:E002:Error comparing values for rule condition, defaulting to failed. Error: " + e.getMessage());
        return false;
    }
}

/**
 * Resolves a nested value from request params by walking the source path segments.
 *
 * @param params root request context
 * @param config lookup config including an optional {@code default}
 * @param source path segments to walk under {@code params}
 * @return resolved value, the configured default, or a new empty object when the path cannot be resolved
 */
public static Object getLookupValueFromParams(JSONObject params, JSONObject config, JSONArray source) {
    try {
        JSONObject working_extract = params;

        String lookup_key = "";

        if (params.has("lookup")) {
            lookup_key = params.getJSONObject("lookup").getString("key");
        }


        // For each item in the source array we need to go one level down
        for (int i = 0; i < source.length(); i++) {

            String lookup = source.getString(i);

            
            // The segment named by lookup.key is replaced with the customer value. For example,
            // source ["whitelists","cust_id"] with customer C1 walks params.whitelists.C1.
            if (lookup.equals(lookup_key)) {
                lookup = params.get("customer").toString();
            }


            if (!working_extract.has(lookup)) {

                if (config.has("default")) {
                    eligibilityLogging(params, "Setting value of to default value " + config.get("default") + " as " + lookup + " not found in " + working_extract.toString());
                    return config.get("default");
                } else {
                    LOGGER.error("EcosystemMasterSuper:getLookupValueFromParams:E001: Error getting " + source.toString() + " from " + params.toString() + ". lookup " + lookup + " not found in " + working_extract.toString() + "and no default configured");
                    // A bare Object is returned as a sentinel. Its text is not numeric, so numeric
                    // rules compare false and string rules compare against text that cannot match.
                    return new Object();
                }

            } else {
                if (i == source.length() - 1) {
                    return working_extract.get(lookup);
                } else {
                    // A middle segment that is not an object throws, and the catch returns the
                    // sentinel.
                    working_extract = working_extract.getJSONObject(lookup);
                }
            }
        }

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:getLookupValueFromParams:E002:Error getting " + source.toString() + " from " + params.toString() + ". Error: " + e.getMessage());
        return new Object();
    }

    LOGGER.error("EcosystemMasterSuper:getLookupValueFromParams:E003:No value returned when trying to get " + source.toString() + " from " + params.toString());
    return new Object();

}

/**
 * Resolves a lookup value and stores it on {@code work} under {@code name}.
 *
 * @param params source context for lookup resolution
 * @param work object that receives the resolved value
 * @param config lookup config containing {@code source} path
 * @param name target field name on {@code work}
 * @return updated {@code work} object
 */
public static JSONObject putLookupValueInObject(JSONObject params, JSONObject work, JSONObject config, String name) {
    try {
        JSONArray source = config.getJSONArray("source");
        work.put(name, getLookupValueFromParams(params, config, source));
        eligibilityLogging(params, "Setting value of " + name + " to " + work.get(name));
        
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:putLookupValueInObject:E001:Error getting " + config.toString() + " from " + params.toString() + ". Error: " + e.getMessage());
    }

    return work;

}

/**
 * Applies a basic arithmetic operator to the current virtual variable value.
 *
 * @param virtualValue current accumulated value
 * @param updateValue next operand from a configured field
 * @param operator one of {@code add}, {@code subtract}, {@code multiply}, {@code divide}
 * @return updated accumulated value, or {@code virtualValue} on invalid inputs
 */
public static Double updateRuleVirtualValue(Double virtualValue, Double updateValue, String operator) {
    try {

        if (operator.equals("add")) {
            return virtualValue + updateValue;
        } else if (operator.equals("subtract")) {
            return virtualValue - updateValue;
        } else if (operator.equals("multiply")) {
            return virtualValue * updateValue;
        } else if (operator.equals("divide")) {
            // Double division by zero gives Infinity or NaN instead of throwing. A null operand
            // throws on unboxing and returns virtualValue unchanged.
            return virtualValue / updateValue;
        } else {
            LOGGER.error("EcosystemMasterSuper:updateRuleVirtualValue:E001:Invalid operator " + operator + " defaulting to failed compare");
            return virtualValue;
        }

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:updateRuleVirtualValue:E002:Error updating virtual value for rule, defaulting to failed. Error: " + e.getMessage());
        return virtualValue;
    }
}

/**
 * Builds dynamic eligibility virtual variables (constant, conditional, or operator-derived).
 *
 * @param virtualVariables configuration array for virtual variable creation
 * @param params request context used by conditions and lookups
 * @return map of computed virtual variables
 */
public static JSONObject getRuleVirtualVariables(JSONArray virtualVariables, JSONObject params) {
    JSONObject eligibilityRuleVirtualVariables = new JSONObject();

    try {

        eligibilityLogging(params, "=========================================Start virtual variable creation=================================");

        eligibilityLogging(params, "Creating virtual variables for rules");

        for (int v = 0; v < virtualVariables.length(); v++) {
            JSONObject virtualVariable = virtualVariables.getJSONObject(v);

            eligibilityLogging(params, "Creating virtual variable: " + virtualVariable.toString());

            // We assume that the virtual variable value will be a number here

            double variableValue = 0;
            String operator = virtualVariable.getString("type");

            if (operator.equals("constant")) {
                eligibilityLogging(params, "Setting constant value for virtual variable: " + virtualVariable.getString("name") + " to " + virtualVariable.get("value"));
                eligibilityRuleVirtualVariables.put(virtualVariable.getString("name"), virtualVariable.get("value"));
            } else if (operator.equals("conditional")) {
                eligibilityLogging(params, "Setting conditional value for virtual variable: " + virtualVariable.getString("name"));
                JSONArray conditions = virtualVariable.getJSONArray("conditions");
                boolean conditionChecks = true;
                for (int c = 0; c < conditions.length(); c++) {
                    JSONObject condition = conditions.getJSONObject(c);
                    eligibilityLogging(params, "Checking condition " + condition.toString());

                    boolean conditionCheck = checkRuleCondition(condition, params);

                    if (!conditionCheck) {
                        eligibilityLogging(params, "Condition " + condition.toString() + " failed for virtual variable " + virtualVariable.getString("name"));
                        conditionChecks = false;
                        break;
                    }
                }

                if (conditionChecks) {
                    eligibilityLogging(params, "Conditions passed for virtual variable " + virtualVariable.getString("name"));
                    eligibilityRuleVirtualVariables = putLookupValueInObject(params, eligibilityRuleVirtualVariables, virtualVariable.getJSONObject("value_if_true"), virtualVariable.getString("name"));
                } else {
                    eligibilityLogging(params, "Conditions failed for virtual variable " + virtualVariable.getString("name"));
                    eligibilityRuleVirtualVariables = putLookupValueInObject(params, eligibilityRuleVirtualVariables, virtualVariable.getJSONObject("value_if_false"), virtualVariable.getString("name"));
                }
            } else {
                JSONArray fieldList = virtualVariable.getJSONArray("fields");

                eligibilityLogging(params, "Setting virtual variable " + virtualVariable.getString("name") + " using fields: " + fieldList.toString() + " with operator " + operator);

                for (int f = 0; f < fieldList.length(); f++) {
                    JSONObject field = fieldList.getJSONObject(f);

                    // check for a default value in case field not found as default operator is multiply
                    double defaultFieldValue = 1;

                    if (field.has("default")) {
                        defaultFieldValue = DataTypeConversions.getDouble(field,"default");
                    }

                    try {

                        JSONArray source = field.getJSONArray("source");
                        Object fieldObject = getLookupValueFromParams(params, field, source);

                        if (f == 0) {
                            variableValue = Double.valueOf(fieldObject.toString());
                        } else {
                            variableValue = updateRuleVirtualValue(variableValue, Double.valueOf(fieldObject.toString()), operator);
                        }

                    } catch (Exception e) {
                        eligibilityLogging(params, "Using default value of " + defaultFieldValue + ". Error: " + e.getMessage());
                        variableValue = updateRuleVirtualValue(variableValue, defaultFieldValue, operator);
                    }

                    eligibilityLogging(params, "Updating virtual variable " + virtualVariable.getString("name") + " with field " + field.toString() + " to " + variableValue);
                }
                eligibilityRuleVirtualVariables.put(virtualVariable.getString("name"), variableValue);
                eligibilityLogging(params, "Virtual variable " + virtualVariable.getString("name") + " set to " + variableValue);
            }

            // params is refreshed after each variable, so later conditions can read earlier
            // variables through eligibilityRuleVirtualVariables.
            params.put("eligibilityRuleVirtualVariables", eligibilityRuleVirtualVariables);

            
        }

        eligibilityLogging(params, "Virtual variables created: " + eligibilityRuleVirtualVariables.toString());
        eligibilityLogging(params, "========================================================Virtual variable creation completed=============================");

        return eligibilityRuleVirtualVariables;

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:getRuleVirtualVariables:E001:Error creating virtual variable for rules. Error: " + e.getMessage());
        return eligibilityRuleVirtualVariables;
    }
}

/**
 * Evaluates a configured dynamic eligibility condition against the current request context.
 *
 * @param condition condition config, including nested conditions and lookup sources
 * @param params request context for field resolution and logging
 * @return {@code true} when the condition passes, otherwise {@code false}
 */
public static boolean checkRuleCondition(JSONObject condition, JSONObject params) {

    boolean conditionPassed = false;

    eligibilityLogging(params, "Checking condition " + condition.toString());

    try {
        
        // A failing sub-condition returns true at once. When every sub-condition passes, the left
        // and right comparison below decides.
        if (condition.has("conditions")) {
            // Nested sub conditions: if any of them fails the condition passes without further checks
            eligibilityLogging(params, "Checking sub conditions for condition " + condition.toString());

            JSONArray conditions = condition.getJSONArray("conditions");
            for (int c = 0; c<conditions.length(); c++) {
                JSONObject subCondition = conditions.getJSONObject(c);
                boolean subConditionCheck = checkRuleCondition(subCondition, params);
                if (!subConditionCheck) {
                    // If any of the sub conditions fail we return true so that the main condition passes
                    eligibilityLogging(params, "Sub condition check failed for, returning true for condition");
                    return true;
                }
                eligibilityLogging(params, "Sub condition " + subCondition.toString() + " passed for condition " + condition.toString());
            }
        }

        // Both sources use this condition's default when a path is missing.
        Object leftFieldObject = null;
        JSONArray left_source = condition.getJSONArray("left_source");
        leftFieldObject = getLookupValueFromParams(params, condition, left_source);

        eligibilityLogging(params, "Loaded left field value: " + leftFieldObject.toString());

        Object rightFieldObject = null;
        JSONArray right_source = condition.getJSONArray("right_source");
        rightFieldObject = getLookupValueFromParams(params, condition, right_source);
        
        eligibilityLogging(params, "Loaded right field value: " + rightFieldObject.toString());

        return ruleCompareMongoSyntax(params, leftFieldObject, rightFieldObject, condition.getString("operator"));

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:checkRuleCondition:E001:Error checking rule condition, defaulting to failed. Error: " + e.getMessage());
        return conditionPassed;
    }

}

/**
 * Builds a MongoDB subquery fragment from one dynamic eligibility rule when conditions pass.
 *
 * @param rule eligibility rule definition (conditions, comparison source, operator, field)
 * @param params request context for lookups and logging
 * @return Mongo find fragment starting with a leading comma, or empty string when this rule does not apply
 */
public static String getMongoFindFromRule(JSONObject rule, JSONObject params) {
    String mongoFind = "";

    try {

        JSONArray conditions = new JSONArray();

        if (rule.has("conditions")) {
            conditions = rule.getJSONArray("conditions");
        }

        eligibilityLogging(params, "========================================Started rule " + rule.getString("name") + " check==============================================");
        eligibilityLogging(params, "Loaded conditions for rule " + rule.getString("name") + ": " + conditions.toString());

        for (int c = 0; c<conditions.length(); c++) {
            JSONObject condition = conditions.getJSONObject(c);

            boolean conditionCheck = false;

            try {
                conditionCheck = checkRuleCondition(condition, params);
            } catch (Exception e) {
                LOGGER.error("EcosystemMasterSuper:getMongoFindFromRule:E001:Error checking condition for rule " + rule.getString("name") + ", assuming condition fails. Error: " + e.getMessage());
            }

            // The first failing condition drops the whole rule, and it contributes no fragment.
            if (!conditionCheck) {
                eligibilityLogging(params, "Condition " + condition.toString() + " failed for rule " + rule.getString("name") + ", skipping rule");
                eligibilityLogging(params, "========================================rule " + rule.getString("name") + 
                " completed==============================================");
                return mongoFind;
            }

            eligibilityLogging(params, "Condition " + condition.toString() + " passed for rule " + rule.getString("name"));
            
        }
    
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:getMongoFindFromRule:E002:Error checking conditions for rule " + rule.getString("name") + ", assuming condition fails. Error: " + e.getMessage());
        return "";
    }


    try {

        eligibilityLogging(params, "All conditions passed for rule " + rule.getString("name") + ", generating mongo find string");

        JSONArray comparison_source = rule.getJSONArray("comparison_source");

        Object comparisonObject = getLookupValueFromParams(params, rule, comparison_source);

        eligibilityLogging(params, "Loaded comparison value for rule " + rule.getString("name") + ": " + comparisonObject.toString());

        // The fragment's operator and options_field are written as given, so the operator must be
        // a Mongo query operator such as $eq or $in.
        boolean comparisonValueTypeIsString = comparisonObject.getClass().getName().toLowerCase().contains("string");

        String comparisonValue = comparisonObject.toString();

        // strings are quoted, numbers are not
        if (comparisonValueTypeIsString) {

            mongoFind = ",\"" + rule.getString("options_field") + "\":{\"" + rule.getString("operator") + "\":" + JSONObject.quote(comparisonValue) + "}";

            eligibilityLogging(params, "Comparison value is a string, generating mongo find string: " + mongoFind);

        } else {

            mongoFind = ",\"" + rule.getString("options_field") + "\":{\"" + rule.getString("operator") + "\":" + toJsonLiteral(comparisonObject) + "}";

            eligibilityLogging(params, "Comparison value is a number, generating mongo find string: " + mongoFind);

        }

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:getMongoFindFromRule:E002:Error generating mongo find for rule " + rule.getString("name") + " Error: " + e.getMessage());
        return "";
    }
    
    eligibilityLogging(params, "========================================rule " + rule.getString("name") + " completed==============================================");

    return mongoFind;

}

/**
 * Extracts a named dynamic eligibility array from dynamicCorporaPreScore config.
 *
 * @param params request context containing dynamic eligibility settings
 * @param key config key to load (e.g. {@code rules}, {@code options_store_fields})
 * @return loaded array, or an empty array when config is absent or invalid
 */
public static JSONArray getDynamicEligibilityParams(JSONObject params, String key) {

    JSONArray eligibilityParams = new JSONArray();

    try {
        JSONObject dynamicEligibility = new JSONObject();

        if (!params.has("dynamicCorporaPreScore")) {
            eligibilityLogging(params, "dynamicCorporaPreScore not found in params so dynamic_eligibility not configured. Check that your prescoring logic calls getDynamicSettings");
            return eligibilityParams;   
        }

        // dynamicCorporaPreScore must be a JSONObject. Anything else throws here and yields an
        // empty array.
        if (!((JSONObject) params.get("dynamicCorporaPreScore")).has("dynamic_eligibility")) {
            eligibilityLogging(params, "dynamic_eligibility not found in dynamicCorporaPreScore so dynamic_eligibility not configured. Check that you have configured dynamic eligibility rules");
            return eligibilityParams;
        }

        dynamicEligibility = params.getJSONObject("dynamicCorporaPreScore").getJSONObject("dynamic_eligibility");

        eligibilityLogging(params, "Dynamic eligibility config loaded: " + dynamicEligibility.toString());

        if (dynamicEligibility.has(key)) {
            eligibilityParams = dynamicEligibility.getJSONArray(key);
            eligibilityLogging(params, "Dynamic eligibility " + key+ " loaded: " + eligibilityParams.toString());
        } else {
            eligibilityLogging(params, "Dynamic eligibility config does not contain key: " + key);
        }
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:getBusinessInLoop:E001:Error loading dynamic eligibility params for "+ key +" Error:" + e.getMessage());
    }

    return eligibilityParams;

}

/**
 *  Aggregate dynamic eligibility rule fragments into one Mongo find string fragment.
 *
 * @param params request context including resolved rule inputs
 * @return concatenated find fragments (possibly empty when no rules match)
 */
public static String dynamicEligibilityFind(JSONObject params) {

    JSONArray rules = new JSONArray();
    JSONArray optionsFields = new JSONArray();
    
    try{

        rules = getDynamicEligibilityParams(params,"rules");

        if (rules.length() == 0) {
            eligibilityLogging(params, "No dynamic eligibility rules found, no options store filtering will be applied.");
            return "";
        }

    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:dynamicEligibilityFind:E001:Error loading dynamic eligibility rules. Error: " + e.getMessage());
        return "";
    }

    String dynamicEligibiltyFindString = "";

    try {
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
    
            String mongoFind = getMongoFindFromRule(rule, params);

            // Fragments are concatenated in rule order. Two rules on the same options_field give
            // duplicate keys in the final find.
            dynamicEligibiltyFindString = dynamicEligibiltyFindString + mongoFind;
    
        }
    
        eligibilityLogging(params, "Applying eligibility rules resulted in mongo find string: " + dynamicEligibiltyFindString);
    
        return dynamicEligibiltyFindString;
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:dynamicEligibilityFind:E002:Error generating dynamic eligibility find string. Error: " + e.getMessage());
        return "";
    }
  
}

/**
 * Optional whitelist-driven offer filter; returns empty string when whitelist logic does not apply.
 *
 * @param params request context including optional {@code whitelist} configuration
 * @return whitelist find fragment for options queries, or empty string
 */
public static String dynamicWhitelistFind(JSONObject params) {

    String dynamicWhitelistFindString = "";

    try {

        eligibilityLogging(params, "======================================Start whitelist logic==============================================");
        
        ArrayList<String> offerWhiteList = new ArrayList<String>();
        boolean whitelist = false;
        boolean whitelistConfigured = false;


        if (params.has("whitelist")) {
            eligibilityLogging(params, "Whitelist lookup configured. Whitelist configuration for customer is : " + params.getJSONObject("whitelist").toString());

            whitelistConfigured = true;
            // Process whitelist
            if (!params.getJSONObject("whitelist").isEmpty()) {
                // we have a whitelist for this customer 
    
                
                offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
    
                eligibilityLogging(params, "Whitelist lookup configured. Looked up whitelist is : " + offerWhiteList.toString());
    
                // confirm the number of offers to look up will be that on the list
                params.put("resultcount", offerWhiteList.size());

                eligibilityLogging(params, "Setting number of offers to be returned to : " + offerWhiteList.size());
                
                // logicin decides whether the list filters. When it is false, the list is loaded
                // but unused, and the exclusive-offer branch below applies.
                whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin"));
                
                eligibilityLogging(params, "Whitelist true/false value set using logicin to : " + whitelist);
            }
        }
        
        // Create the white list find string if required.
        if (whitelist) {

            dynamicWhitelistFindString = ",\"optionKey\":{\"$in\":[";
    
            for (int i = 0; i < offerWhiteList.size(); i++) {
                dynamicWhitelistFindString = dynamicWhitelistFindString + JSONObject.quote(String.valueOf((Object) offerWhiteList.get(i)));
                if (i < offerWhiteList.size() - 1) {
                    dynamicWhitelistFindString = dynamicWhitelistFindString + ",";
                }
            }
    
            dynamicWhitelistFindString = dynamicWhitelistFindString + "]}";

            eligibilityLogging(params, "Whitelist mongo find string for filtering options store is : " + dynamicWhitelistFindString);
        }

        // A configured but inactive whitelist hides whitelist-only offers, but only when some
        // options_store_fields entry lists whitelist_only_yn.
        if (whitelistConfigured && !whitelist) {
            // We need to filter out any exclusive offers

            // To capture if there any options store fields in the dynamic eligibility that relate to whitelist_only_yn
            JSONArray ruleOptionsStoreFields = getDynamicEligibilityParams(params, "options_store_fields");

            boolean whitelistInOfferMatrix = false;

            if (ruleOptionsStoreFields.length() > 0) {
                // rule fields are configured
                for (int i = 0; i < ruleOptionsStoreFields.length(); i++) {
                    JSONArray optionsFields = ruleOptionsStoreFields.getJSONObject(i).getJSONArray("fields");

                    for (int j = 0; j < optionsFields.length(); j++) {
                        if (optionsFields.getString(j).equals("whitelist_only_yn")) {
                            whitelistInOfferMatrix = true;
                        }
                    }

                }

                if (whitelistInOfferMatrix) {
                    // customer not on a whitelist: only offers not restricted to whitelists
                    eligibilityLogging(params, "Whitelist functionality configured, customer not found in whitelist lookup and whitelist_only_yn field found in options store. Filter offers to those with whitelist_only_yn set to 'n'");
                    dynamicWhitelistFindString = ",\"whitelist_only_yn\":\"n\"";
                    
                } 
            } 

        }

        eligibilityLogging(params, "======================================End whitelist logic==============================================");
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:dynamicWhitelistFind:E001:Error generating dynamic whitelist find string. Error: " + e.getMessage());
    }

    return dynamicWhitelistFindString;

}

/**
 * Resolves inputs for the post-probability business logic function and invokes {@link BusinessLogic#getValues}.
 *
 * @param params request context populated with business logic inputs
 * @param businessLogicPostProbabilityParam business logic config block (function name and inputs)
 * @param optionsDoc current option document for this offer
 * @param sample sampled decision probability for the offer
 * @param singleOffer optional single offer used instead of the offer matrix lookup
 * @return {@code params} with {@code business_logic} outputs merged
 */
public static JSONObject getBusinessLogicValues(JSONObject params, JSONObject businessLogicPostProbabilityParam, Document optionsDoc, Double sample, JSONObject singleOffer) {
    try {

        params.put("business_logic", businessLogicPostProbabilityParam.getString("function_name"));

        for (int i = 0; i < businessLogicPostProbabilityParam.getJSONArray("inputs").length(); i++) {

            JSONObject input = businessLogicPostProbabilityParam.getJSONArray("inputs").getJSONObject(i);

            String inputName = input.getString("name");
            String inputSource = input.getString("source");
            String inputValue = input.getString("value");

            if (inputSource.equals("top_level")) {

                if (inputValue.equals("sample")) {
                    params.put(inputName, sample);
                } else if (inputValue.equals("singleOffer")) {

                    // check if we are in single offer mode
                    // If we are we assume that business logic will only run on one offer
                    if (singleOffer != null) {
                        params.put(inputName, singleOffer);

                    } else {
                        JSONObject offerMatrixWithKey = new JSONObject();

                        if (params.has("offerMatrixWithKey")) {
                            offerMatrixWithKey = params.getJSONObject("offerMatrixWithKey");
                        } else {
                            LOGGER.warn("EcosystemMaster:loadCorporaDynamic:I002: offerMatrixWithKey not found in params when calculating business logic post probability.");
                        }

                        // Without an offer matrix, the empty default makes this lookup throw. The
                        // catch then skips the remaining inputs.
                        params.put(inputName, offerMatrixWithKey.getJSONObject(optionsDoc.getString("optionKey")));
                    }
                } else {
                    if (params.has(inputValue)) {
                        params.put(inputName, params.get(inputValue));
                    } else {
                        LOGGER.warn("EcosystemMaster:loadCorporaDynamic:I002: " + inputValue + " not found in params when calculating business logic post probability.");
                    }
                }

            } else if (inputSource.equals("optionsDoc")) {
                params.put(inputName, optionsDoc.get(inputValue));
            } else {
                if (params.has(inputSource)) {
                    params.put(inputName, params.getJSONObject(inputSource).get(inputValue));
                } else {
                    LOGGER.warn("EcosystemMaster:loadCorporaDynamic:I002: " + inputSource + " not found in params when calculating business logic post probability.");
                }

            }
        }
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:businessLogic:E001:Error processing business logic arguments. Error: " + e.getMessage());
    }
    
    try {
        // Business logic runs even when input resolution failed part-way, using whatever inputs
        // were already set.
        params = BusinessLogic.getValues(params);
    } catch (Exception e) {
        LOGGER.error("EcosystemMasterSuper:businessLogic:E002:Error processing business logic. Error: " + e.getMessage());
    }
    
    return params;

}

}
