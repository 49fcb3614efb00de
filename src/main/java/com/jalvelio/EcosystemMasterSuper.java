/*
 * Loads the reference data sets ("corpora") a prediction deployment needs and prepares the dynamic
 * data for each prediction request. At startup loadCorporaByType loads each corpus typed "static"
 * from settings, either itself through PreLoadCorpora.loadAny or, for corpora whose database type
 * is "runtime", by one call per url to an external runtime. Per request loadCorporaDynamic does
 * the same for "dynamic" and "experiment" corpora, assigns the caller an experiment group, and may
 * hand on to updateCorporaDynamicEngagement, which scores options with a rolling algorithm picked
 * by a stored approach. Results are kept in preloadedCorpora and in params. The static Mongo
 * collections and the instance fields corpora, settings and settingsConnection must be set before
 * the per-request path runs.
 */
package com.jalvelio;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.bootstrap.PreLoadCorpora;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerFind;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.plugin.lib.ExternalRuntimeSync;
import com.jalvelio.runtime.ProductMasterSuper;
import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.runtime.continuous.RollingBehavior;
import com.jalvelio.runtime.continuous.RollingEcosystemRewards;
import com.jalvelio.runtime.continuous.RollingNaiveBayes;
import com.jalvelio.runtime.continuous.RollingNetwork;
import com.jalvelio.runtime.continuous.RollingQLearning;
import com.jalvelio.stagepredict.prepredict.PrePredictStageOne;
import com.jalvelio.stagepredict.prepredict.PredictionSelector;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.ModelPreloadWorkerDJL;
import com.jalvelio.worker.api.ApiModelClient;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import hex.genmodel.easy.EasyPredictModelWrapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class EcosystemMasterSuper {

    /**
     * Read by updateCorporaDynamicEngagement for epsilon; loadCorporaByType uses its own settings
     * argument instead.
     */
    public GlobalSettings settings;
    /**
     * Opens the Mongo collections for "mongodb" corpora in loadCorporaDynamic, so it must be set
     * before the first request.
     */
    public ConnectionFactory settingsConnection;

    /**
     * Log lines from this class are written under the ProductMasterSuper logger name.
     */
    private static final Logger LOGGER = LogManager.getLogger(ProductMasterSuper.class.getName());
    public static int totalModels = 0;
    public long executionCount = 0 ;
    /**
     * Passed unchanged to every PreLoadCorpora.loadAny call; it is never assigned here.
     */
    public CqlSession session;

    /**
     * loggingCollection is where loadCorporaDynamic looks up a customer's earlier experiment
     * group.
     */
    public static MongoCollection loggingCollection, responseCollection;


    //Hold a maximum of 10 targets, lookup which mongodbcollection to query
    public static MongoCollection[] mongoCollectionLookup = new MongoCollection[10];


    /**
     * Holds one document per dynamic engagement setup, found by the uuid of the
     * "dynamic_engagement" corpus; its "randomisation.approach" selects the scorer.
     */
    public static MongoCollection mongoDynamicRecommender;
    public static MongoCollection mongoDynamicOptions;
    public static com.mongodb.reactivestreams.client.MongoCollection mongoDynamicOptionsAsync;
    public static MongoCollection mongoCalendar;

    static ExternalRuntimeSync externalRuntimeSync;

    public static PredictionSelector predictionSelector;
    public static PreLoadCorpora preLoadCorpora;
    public static PrePredictStageOne prePredictStageOne;

    public MongoDBWorkerRead mongoDBWorkerRead = null;

    /**
     * Corpus definitions read by loadCorporaDynamic on each request; while null, that method
     * returns params untouched.
     */
    public JSONArray corpora;

    public static JSONArray offerMatrix = new JSONArray();
    public static JSONArray offerMatrixStatic = new JSONArray();
    public static JSONObject offerMatrixWithKey = new JSONObject();

    /**
     * Loaded corpus data keyed by corpus name, filled by both loaders. A later load under the same
     * name replaces the earlier entry, and a failed external load stores an empty object under the
     * name.
     */
    public JSONObject preloadedCorpora = new JSONObject();

    public JSONArray modelNames = new JSONArray();
    public JSONObject modelNamesObj = new JSONObject();

    public EasyPredictModelWrapper[] models = new EasyPredictModelWrapper[255];
    public ModelPreloadWorkerDJL modelPreloadWorkerDJL = null;
    public ApiModelClient[] apiModels = new ApiModelClient[255];

    private static final int MAX_NUM_CORPORA = 15;
    /**
     * Indexed by a corpus's position in the corpora array, so that position must stay below 16
     * (MAX_NUM_CORPORA + 1). A slot is written only for "mongodb" corpora, and it keeps its value
     * across calls.
     */
    public MongoCollection[] corporaCollections = new MongoCollection[MAX_NUM_CORPORA + 1];

    public static BasicProducerKerberos basicProducerKerberos;

    /**
     * Drives the epsilon exploration draw in updateCorporaDynamicEngagement.
     */
    public final Random random = new Random();

    /**
     * The scorers below start null and are created on first use in updateCorporaDynamicEngagement.
     * Each is then kept on this instance and reused by later requests with the same approach.
     */
    public RollingEcosystemRewards rollingEcosystemRewards = null;
    public RollingNaiveBayes rollingNaiveBayes = null;
    public RollingQLearning rollingQLearning = null;
    public RollingBehavior rollingBehavior = null;
    public RollingNetwork rollingNetwork = null;

    static{
        // Runs once when the class loads. If the producer cannot be built, the stack trace is
        // printed and the static field stays null.
        try {
            basicProducerKerberos = new BasicProducerKerberos();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * The runtime sync helper is static, so each new instance replaces the one used by every
     * instance.
     */
    public EcosystemMasterSuper(){
        externalRuntimeSync = new ExternalRuntimeSync();

    }

    /**
     * loadCorporaByType, load corpora configured for product via loadAny (corpora as defined in corpora definition within project)
     *
     * @param mongoDBWorkerRead the mongodb worker read to be passed on to loadAny for generic calls
     * @param mongoClient the mongodb client to be passed on to loadAny for generic calls
     * @param settingsConnection the mongodb connection factory
     * @param settings the settings used for configuration
     * @throws IOException if the function can't be executed download files or read files
     * @throws NoSuchAlgorithmException if the function can't be executed
     * @throws KeyStoreException if the function can't be executed
     * @throws KeyManagementException if the function can't be executed
     */
    public void loadCorporaByType( MongoDBWorkerRead mongoDBWorkerRead, MongoClient mongoClient, ConnectionFactory settingsConnection, GlobalSettings settings) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // With no corpora in settings nothing is loaded. Errors in the first loop, such as a
        // corpus without "type" or "name", propagate to the caller. Errors in the external-runtime
        // phase are only logged.
        if(settings.getCorpora() != null) {
            JSONArray corpora = settings.getCorpora();

            // Maps each external runtime url to the array of corpus definitions it serves, so each
            // url is called once however many corpora it provides.
            JSONObject externalCorpora = new JSONObject();

            for (int i = 0; i < corpora.length(); i++) {
                JSONObject corporaOne = (JSONObject) corpora.get(i);
                // Corpora of any other type are skipped here and left to loadCorporaDynamic.
                if (corporaOne.getString("type").equals("static")) {
                    if(ValidateParams.getDatabaseType(corporaOne).equalsIgnoreCase("runtime")){
                        String url = "";
                        if(corporaOne.has("url")){
                            url = corporaOne.getString("url");
                        }
                        if(!url.isEmpty()) {
                            if (externalCorpora.has(url)) {
                                // getJSONArray returns the stored array, so put appends to it and
                                // the re-put stores the same array. Two runtime corpora with one
                                // url give one entry holding both definitions.
                                externalCorpora.put(url, externalCorpora.getJSONArray(url).put(corporaOne));
                            } else {
                                externalCorpora.put(url, new JSONArray().put(corporaOne));
                            }
                        }else {
                            LOGGER.error("loadCorporaByType:E001: Additional corporus configured with type runtime but no url field found, corpus not loaded: " + corporaOne.toString());
                        }
                    }else {
                        if(ValidateParams.getDatabaseType(corporaOne).equalsIgnoreCase("mongodb")) {
                            // The opened collection goes into the slot matching the corpus's
                            // position, which loadAny then receives.
                            corporaCollections[i] = settingsConnection.connectMongoDB(mongoClient, ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                        }
                        // For database types other than "mongodb" and "runtime", loadAny gets
                        // whatever the slot already holds, null unless it was set before.
                        preloadedCorpora.put(corporaOne.getString("name"), PreLoadCorpora.loadAny(mongoClient, mongoDBWorkerRead, corporaOne, corporaCollections[i], session));

                        LOGGER.info("EcosystemMaster:loadCorporaByType:I001:Load corpora for: (" + corporaOne.getString("type") + ") " + corporaOne.getString("name"));
                    }
                }
            }
            //Load static corpora using external runtimes
            try {
                int num_external_corpora_urls = 0;
                // names() on an empty org.json JSONObject returns null, hence the guard before
                // taking its length.
                if (!externalCorpora.isEmpty()) {
                    num_external_corpora_urls = externalCorpora.names().length();
                }
                // Each url becomes one synchronous call, and every corpus served by that url is
                // requested by name in that call.
                for (int i = 0; i < num_external_corpora_urls; i++) {
                    String url = externalCorpora.names().getString(i);
                    JSONArray externalCorporaList = externalCorpora.getJSONArray(url);

                    JSONArray additional_corpora_names = new JSONArray();
                    for (int j = 0; j < externalCorporaList.length(); j++) {
                        additional_corpora_names.put(externalCorporaList.getJSONObject(j).getString("name"));
                    }
                    //Add internal call param for additional corpora

                    JSONObject overwrite_api = new JSONObject();
                    // No request exists at startup, so the call parameters are built from scratch.
                    // They ask for one result under the deployment's campaign id, with fixed
                    // sub-campaign, customer, channel and user values.
                    JSONObject default_params = new JSONObject();
                    JSONObject default_api_params = new JSONObject();
                    default_api_params.put("resultcount", 1);
                    default_api_params.put("campaign", settings.getProjectDeploymentID());
                    default_api_params.put("subcampaign", "Static Corpora");
                    default_api_params.put("customer", "None");
                    default_api_params.put("channel", "externalcall");
                    default_api_params.put("userid", "ecosystem");
                    default_params.put("api_params", default_api_params);

                    JSONObject in_params = new JSONObject();

                    //send additional corpora to be loaded:
                    in_params.put("additional_corpora", additional_corpora_names);
                    // A single placeholder feature with value 0 gives the runtime an input to
                    // predict on; the requested corpora come back alongside the result.
                    in_params.put("input", new JSONArray().put("placeholder_feature"));
                    in_params.put("value", new JSONArray().put(0));

                    default_params.put("in_params", in_params);
                    // The override object stays empty here, so the default parameters are sent as
                    // built.
                    JSONObject resultFull = externalRuntimeSync.callExternalRuntimeSync(default_params, overwrite_api, url);
                    //Read response and put into preloadedCorpora to be used this time:
                    for (int j = 0; j < additional_corpora_names.length(); j++) {
                        String additional_corpora_name = additional_corpora_names.getString(j);
                        // The response must hold final_result[0].result_full; each requested
                        // corpus is looked up there by its name.
                        if (resultFull.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").has(additional_corpora_name)) {
                            JSONObject resultData = resultFull.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").getJSONObject(additional_corpora_name);
                            this.preloadedCorpora.put(additional_corpora_name, resultData);
                        } else {
                            LOGGER.error("loadCorporaDynamic:E002: Additional corpora " + additional_corpora_name + " not found in response from external runtime, inserting empty JSONObject: " + resultFull.toString());
                            // An empty object is stored so later lookups by this name find an
                            // entry instead of nothing.
                            this.preloadedCorpora.put(additional_corpora_name, new JSONObject());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in this phase, including a response without final_result, ends the
                // loop for all remaining urls and is only logged. Corpora already stored stay
                // loaded.
                LOGGER.error("loadCorporaByType:E003: Error loading corpora using external runtimes " + e.getMessage());
            }
        }
    }

    /**
     * loadCorporaDynamic, load corpora configured for product via loadAny (corpora as defined in corpora definition within project)
     *
     * @param mongoDBWorkerRead the mongodb worker read to be passed on to loadAny for generic calls
     * @param mongoClient the mongodb client to be passed on to loadAny for generic calls
     * @param params predict input params
     */
    public JSONObject loadCorporaDynamic( MongoDBWorkerRead mongoDBWorkerRead, MongoClient mongoClient, JSONObject params){
        // Every timing log in this method measures from this start, so each reported figure is
        // cumulative. The nanosecond difference divided by 1,000,000 gives milliseconds.
        double startTimePost = System.nanoTime();
        Object uuid = params.get("uuid");
        // Returns params unchanged when no corpus definitions are set. Otherwise params may be
        // changed in place, and it is replaced by the engagement update's result.
        if(this.corpora != null) {
            JSONObject dynamicSettings = new JSONObject();
            boolean UPDATE_OPTIONS = false;

            JSONObject corporaOne;
            JSONObject externalCorpora = new JSONObject();


            // First pass: it loads "dynamic" and "experiment" corpora, groups runtime-backed ones
            // by url and remembers the "dynamic_engagement" settings.
            for (int i = 0; i < corpora.length(); i++) {
                corporaOne = (JSONObject) corpora.get(i);
                String type = corporaOne.getString("type");
                if (type.equals("dynamic") || type.equals("experiment")) {
                    if(ValidateParams.getDatabaseType(corporaOne).equalsIgnoreCase("mongodb")) {
                        // The collection is opened on every request for these corpus types and
                        // stored at the corpus's position.
                        corporaCollections[i] = settingsConnection.connectMongoDB(mongoClient, ValidateParams.getDatabase(corporaOne), ValidateParams.getTable(corporaOne));
                    }

                    if(ValidateParams.getDatabaseType(corporaOne).equalsIgnoreCase("runtime")){
                        String url = "";
                        if(corporaOne.has("url")){
                            url = corporaOne.getString("url");
                        }
                        if(!url.isEmpty()) {
                            if (externalCorpora.has(url)) {
                                externalCorpora.put(url, externalCorpora.getJSONArray(url).put(corporaOne));
                            } else {
                                externalCorpora.put(url, new JSONArray().put(corporaOne));
                            }
                        }else {
                            LOGGER.error("loadCorporaDynamic:E001: Additional corporus configured with type runtime but no url field found, corpus not loaded: " + corporaOne.toString());
                        }
                    }else {
                        // The checked exceptions from loadAny are wrapped as RuntimeException
                        // because this method declares none. A failing load therefore ends the
                        // whole request.
                        try {
                            preloadedCorpora.put(corporaOne.getString("name"), PreLoadCorpora.loadAny(mongoClient, mongoDBWorkerRead, corporaOne, corporaCollections[i], session));
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        } catch (KeyStoreException e) {
                            throw new RuntimeException(e);
                        } catch (KeyManagementException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    if(type.equals("experiment")) {
                        LOGGER.info("EcosystemMaster:loadCorporaByType:I001:Load corpora for: (" + corporaOne.getString("type") + ") " + corporaOne.getString("name"));
                        // Only the corpus named network_config assigns an experiment group. It
                        // reads the data from params.preloadCorpora.network_config.network_config,
                        // not from preloadedCorpora, and a missing level throws a JSONException.
                        if(corporaOne.getString("name").equals("network_config")) {
                            final JSONObject network = params.getJSONObject("preloadCorpora").getJSONObject("network_config").getJSONObject("network_config");
                            final JSONArray random_splits = network.getJSONObject("selector").getJSONArray("random_splits");
                            final JSONArray groups = network.getJSONObject("selector").getJSONArray("groups");

                            // The mismatch is only logged. With fewer groups than splits plus one,
                            // the loop below stops at the last group index.
                            if (random_splits.length() + 1 != groups.length()) {
                                LOGGER.warn("EcosystenMaster:loadCorporaDynamic:I001: You should have one additional group for default. There should be one more group than splits.");
                            }
                            // Check whether the customer already has a group assigned
                            Object customer = params.get("customer");
                            Object campaign = params.get("campaign");
                            // A customer sent as text is turned into its JSON value, so "42"
                            // matches a logged numeric 42. Other values are used as they are.
                            Object customerValue = customer instanceof String ? JSONObject.stringToValue((String) customer) : customer;
                            // Finds one earlier logging document for this customer whose predictor
                            // is one of the configured groups, returning only the predictor. This
                            // keeps a returning customer in the same group.
                            String pipeline = "[" +
                                    "        {\"$match\":{" +
                                    "                \"params.value\":" + JSONObject.valueToString(customerValue) + "," +
                                    "                \"predictor\": {\"$in\":" + groups.toString() + "}" +
                                    "                }" +
                                    "        },"
                                    +
                                    "        {\"$limit\":1},"
                                    +
                                    "        {\"$project\":{\"predictor\":1}}" +
                                    "]";
                            JSONArray result = MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(loggingCollection, pipeline);
                            if (result.isEmpty()) {
                                // Assign random prediction
                                // Assign proportional:
                                final double r = MathRandomizer.getRandomDoubleBetweenRange(0.0, 1.0);
                                // Each split is the share of the group at the same index. The
                                // draw picks the first group whose running total of splits
                                // reaches r; otherwise the last group is the default. With a
                                // split of 0.3, r = 0.25 gives groups[0] and r = 0.6 gives groups[1].
                                double cumulative = 0.0;
                                // The last group is set first as the default. With splits [0.3,
                                // 0.3], groups [A, B, C] and r = 0.75, the running totals 0.3 and
                                // 0.6 both stay below r, so C is kept.
                                params.put("experiment", groups.get(groups.length() - 1));
                                for (int g = 0; g < random_splits.length() && g < groups.length(); g++) {
                                    // Splits may be stored as numbers or as text; both are read
                                    // through their string form, and non-numeric text throws
                                    // NumberFormatException.
                                    cumulative += Double.valueOf(String.valueOf(random_splits.get(g)));
                                    if (r <= cumulative) {
                                        params.put("experiment", groups.get(g));
                                        break;
                                    }
                                }
                            } else {
                                // Assign prediction:
                                params.put("experiment", result.getJSONObject(0).getString("predictor"));
                            }
                        }
                    }
                    double endTimePost = System.nanoTime();
                    LOGGER.info("EcosystemMaster:preloadedCorpora:dynamic:I001:UUID: " + uuid + " time in ms: " + (((endTimePost - startTimePost) / 1000000)));
                    // Skips the dynamic_engagement check below, since a corpus has only one type.
                    continue;
                }
                if (type.equals("dynamic_engagement")) {
                    // When several "dynamic_engagement" corpora are listed, the last one wins. If
                    // none is listed, dynamicSettings stays empty and the uuid lookup further down
                    // throws.
                    dynamicSettings = corporaOne;
                    double endTimePost = System.nanoTime();
                    LOGGER.info("EcosystemMaster:preloadedCorpora:dynamic_engagement:I001a:UUID: " + uuid + " time in ms: " + (((endTimePost - startTimePost) / 1000000)));
                }
            }

            //Load dynamic corpora using external runtimes
            try {
                int num_external_corpora_urls = 0;
                if (!externalCorpora.isEmpty()) {
                    num_external_corpora_urls = externalCorpora.names().length();
                }
                for (int i = 0; i < num_external_corpora_urls; i++) {
                    String url = externalCorpora.names().getString(i);
                    JSONArray externalCorporaList = externalCorpora.getJSONArray(url);

                    JSONArray additional_corpora_names = new JSONArray();
                    for (int j = 0; j < externalCorporaList.length(); j++) {
                        additional_corpora_names.put(externalCorporaList.getJSONObject(j).getString("name"));
                    }
                    //Add internal call param for additional corpora

                    JSONObject overwrite_api = new JSONObject();
                    // The live request params are the base of this call, and the override asks for
                    // one offer and replaces in_params with the corpus request. Startup builds its
                    // own defaults instead.
                    overwrite_api.put("numberoffers", 1);

                    JSONObject corpora_in_params = new JSONObject();
                    //send additional corpora to be loaded:
                    corpora_in_params.put("additional_corpora", additional_corpora_names);
                    corpora_in_params.put("input", new JSONArray().put("placeholder_feature"));
                    corpora_in_params.put("value", new JSONArray().put(0));

                    overwrite_api.put("in_params", corpora_in_params);
                    // Failures here, including a malformed response, are caught below and logged.
                    // The request goes on with whatever corpora were already stored.
                    JSONObject resultFull = externalRuntimeSync.callExternalRuntimeSync(params, overwrite_api, url);
                    //Read response and put into preloadedCorpora to be used this time:
                    for (int j = 0; j < additional_corpora_names.length(); j++) {
                        String additional_corpora_name = additional_corpora_names.getString(j);
                        if (resultFull.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").has(additional_corpora_name)) {
                            JSONObject resultData = resultFull.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").getJSONObject(additional_corpora_name);
                            this.preloadedCorpora.put(additional_corpora_name, resultData);
                        } else {
                            LOGGER.error("loadCorporaDynamic:E002: Additional corpora " + additional_corpora_name + " not found in response from external runtime, inserting empty JSONObject: " + resultFull.toString());
                            this.preloadedCorpora.put(additional_corpora_name, new JSONObject());
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("loadCorporaDynamic:E003: Error loading corpora using external runtimes " + e.getMessage());
            }



            // Second pass: only the first "dynamic_engagement_options" corpus is acted on, because
            // the loop breaks after it. Entries of every other type are skipped.
            for (int j = 0; j < corpora.length(); j++) {
                JSONObject corporaOne2 = (JSONObject) corpora.get(j);
                String type2 = corporaOne2.getString("type");
                if (type2.equals("dynamic_engagement_options")) {
                    // The "update" value must be a JSON boolean; text such as "true" fails the
                    // cast with ClassCastException.
                    UPDATE_OPTIONS = (boolean) corporaOne2.get("update");
                } else {
                    continue;
                }
                if (UPDATE_OPTIONS) {
                    // Uses the uuid of the "dynamic_engagement" corpus from the first pass to
                    // fetch its recommender document.
                    Document findParams = Document.parse("{\"uuid\":\"" + dynamicSettings.getString("uuid") + "\"}");
                    // With no matching document docParams2 is null. The update then throws inside
                    // getCorporaDynamicEngagement, which returns null, so params is kept.
                    Document docParams2 = (Document) mongoDynamicRecommender.find(findParams).first();

                    JSONObject dynamicSettingsWork = dynamicSettings;
                    JSONObject paramsWork = params;
                    boolean batch = false;
                    if (params.has("in_params") && params.getJSONObject("in_params").has("batch")) {
                        batch = DataTypeConversions.getBooleanFromString(params.getJSONObject("in_params").get("batch"));
                    }

                    // params is replaced by the returned object. getCorporaDynamicEngagement
                    // returns null when the update throws, and params is then kept.
                    JSONObject updatedParams = getCorporaDynamicEngagement(mongoClient, settingsConnection, mongoDynamicRecommender, mongoDynamicOptions, corporaOne2, dynamicSettings, params, docParams2, false);
                    if (updatedParams != null) {
                        params = updatedParams;
                    }
                }
                double endTimePost = System.nanoTime();
                // Logged once for the options corpus, whether or not an update ran.
                LOGGER.info("EcosystemMaster:preloadedCorpora:dynamic_engagement:I001b:UUID: " + uuid + " time in ms: " + (((endTimePost - startTimePost) / 1000000)));
                break;//only one data corpus needed for dynamic update:
            }
        }
        return params;
    }

    /**
     * getCorporaDynamicEngagement, getCorporaDynamicEngagement for dynamic engagement via updateCorporaDynamicEngagement
     *
     * @param mongoClient the mongodb client to be passed on to updateCorporaDynamicEngagement for generic calls
     * @param settingsConnection the mongodb connection factory
     * @param mongoDynamicRecommender mongoDB collection with engagement data
     * @param mongoDynamicOptions mongoDB collection with possible options
     * @param updateSettings settings that need to be updated or added to config
     * @param dynamicSettings dynamicSettings configuration
     * @param params params from predict call
     * @param docParams Document with data
     * @param UPDATE_OPTIONS true if options need to be updated false if not needed

     */
    public JSONObject getCorporaDynamicEngagement(MongoClient mongoClient, ConnectionFactory settingsConnection, MongoCollection mongoDynamicRecommender, MongoCollection mongoDynamicOptions, JSONObject updateSettings, JSONObject dynamicSettings, JSONObject params, Document docParams, boolean UPDATE_OPTIONS) {
        // Any exception from the update is printed and turned into a null result.
        // loadCorporaDynamic reads null as "keep the original params".
        try {
            return updateCorporaDynamicEngagement(mongoClient, settingsConnection, mongoDynamicRecommender, mongoDynamicOptions, updateSettings, dynamicSettings, params, docParams, UPDATE_OPTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * updateCorporaDynamicEngagement, updateCorporaDynamicEngagement for dynamic engagement
     *
     * @param mongoClient the mongodb client to be passed on to updateCorporaDynamicEngagement for generic calls
     * @param settingsConnection the mongodb connection factory
     * @param mongoDynamicRecommender mongoDB collection with engagement data
     * @param mongoDynamicOptions mongoDB collection with possible options
     * @param updateSettings settings that need to be updated or added to config
     * @param dynamicSettings dynamicSettings configuration
     * @param params params from predict call
     * @param docParams Document with data
     * @param UPDATE_OPTIONS true if options need to be updated false if not needed
     */
    public JSONObject updateCorporaDynamicEngagement(MongoClient mongoClient, ConnectionFactory settingsConnection, MongoCollection mongoDynamicRecommender, MongoCollection mongoDynamicOptions, JSONObject updateSettings, JSONObject dynamicSettings, JSONObject params, Document docParams, boolean UPDATE_OPTIONS) {

        // Scores the options for one request with the algorithm named in the recommender
        // document's randomisation.approach. The chosen name and the score result are written into
        // params, which is returned as the same object. A missing randomisation or approach
        // throws, and the caller's wrapper handles it.
        double startTimePost = System.nanoTime();
        JSONObject paramsCorpora = new JSONObject();
        Object uuid = params.get("uuid");
        final Document randomisation = (Document)docParams.get("randomisation");
        final String approach = randomisation.getString("approach");
        params.put("approach",approach);
        final Object corporaOneUUID = updateSettings.get("uuid");
        // The field settings must be set. The same epsilon applies to every approach.
        final double epsilon = settings.getEpsilon();

        // The approach checks are independent ifs on distinct names, so at most one scorer runs.
        // An unknown name leaves dynamicCorpora as an empty object.
        if(approach.equals("naiveBayes")) {
            LOGGER.debug("EcosystemMaster:naiveBayes:D001:" + uuid + " - docParams size: " + docParams.size());

            if (rollingNaiveBayes == null) {
                rollingNaiveBayes = new RollingNaiveBayes(mongoClient);
            }
            params.put("epsilon", epsilon);
            // nextDouble is in [0, 1), so with epsilon 0.1 about one request in ten is marked
            // "explore"; epsilon 0 never marks it and epsilon 1 always does. The scorer reads the
            // flag from params.
            if(random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            // The corpus uuid is passed as text whatever its JSON type; a missing "uuid" in
            // updateSettings has already thrown at the get above.
            paramsCorpora = rollingNaiveBayes.score(docParams, params, String.valueOf(corporaOneUUID), false);
        }
        if(approach.equals("behaviorAlgos")) {
            LOGGER.debug("EcosystemMaster:behaviorAlgos:D001:" + uuid + " - docParams size: " + docParams.size());

            if (rollingBehavior == null) {
                rollingBehavior = new RollingBehavior(mongoClient);
            }
            params.put("epsilon", epsilon);
            if(random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingBehavior.score(docParams, params, String.valueOf(corporaOneUUID), false);
        }
        if(approach.equals("Network")) {
            LOGGER.debug("EcosystemMaster:Network:D001:" + uuid + " - docParams size: " + docParams.size());

            if (rollingNetwork == null) {
                rollingNetwork = new RollingNetwork(mongoClient);
            }
            params.put("epsilon", epsilon);
            if(random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingNetwork.score(docParams, params, String.valueOf(corporaOneUUID), false);
        }

        if(approach.equals("QLearning")) {
            LOGGER.debug("EcosystemMaster:QLearning:D001:" + uuid + " - docParams size: " + docParams.size());

            if (rollingQLearning == null) {
                rollingQLearning = new RollingQLearning(mongoClient);
            }
            params.put("epsilon", epsilon);
            if(random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            // QLearning and the epsilonGreedy or binaryThompson scorer receive true as the last
            // argument, while the other three receive false.
            paramsCorpora = rollingQLearning.score(docParams, params, String.valueOf(corporaOneUUID), true);
        }
        if(approach.equals("epsilonGreedy") || approach.equals("binaryThompson")) {
            LOGGER.debug("EcosystemMaster:epsilonGreedy:binaryThompson:D001:" + uuid + " - docParams size: " + docParams.size());
            // epsilonGreedy and binaryThompson share one rewards scorer instance, which tells them
            // apart through the approach stored in params.
            if (rollingEcosystemRewards == null) {
                rollingEcosystemRewards = new RollingEcosystemRewards(mongoClient);
            }
            params.put("epsilon", epsilon);
            if(random.nextDouble() < epsilon) {
                params.put("explore", 1);
            }
            paramsCorpora = rollingEcosystemRewards.score(docParams, params, String.valueOf(corporaOneUUID), true);
        }

        // The score result is placed under "dynamicCorpora" for later prediction stages.
        params.put("dynamicCorpora",paramsCorpora);
        double endTimePost = System.nanoTime();
        LOGGER.info("EcosystemMaster:loadCorporaDynamic:I001:UUID: " + uuid + " time in ms: " + (((endTimePost - startTimePost) / 1000000)));

        return params;
    }

    /**
     * obfuscatePassword, take mongodb connection string and obfuscate password for printing in logs
     *
     * @param connectionString the connectionStringSanitised with username and password
     */
    public static String obfuscatePassword(String connectionString) {
        // Pattern to match the MongoDB connection string with password
        Pattern pattern = Pattern.compile("mongodb://([^:]+):([^@]+)@");

        // Matcher to find the pattern in the input string
        Matcher matcher = pattern.matcher(connectionString);

        if (matcher.find()) {
            // Extract the password part
            String password = matcher.group(2);

            // Create an obfuscated string with the same length
            String obfuscatedPassword = "*".repeat(password.length());

            // Replace only the password part of the original string with the obfuscated version
            return connectionString.substring(0, matcher.start(2)) + obfuscatedPassword + connectionString.substring(matcher.end(2));
        }

        // Return the original string if no password is found
        return connectionString;
    }

    /**
     * getParamsUserid, get userid from params
     *
     * @param params params with  key userid
     */

    public static JSONObject getParamsUserid(JSONObject params) {
        // Builds a fresh log object holding only userid. When params has no userid or it cannot be
        // read as a string, the value "ecosystem" is used.
        JSONObject logStats = new JSONObject();
        try {
            logStats.put("userid",params.getString("userid"));
        }catch(Exception uError){
            logStats.put("userid","ecosystem");
        }
        return logStats;
    }

    /**
     * getParamsName, get name from params
     *
     * @param params params with  key name
     */

    public static String getParamsName(JSONObject params, String uuid) {
        // A missing name yields the fixed label "Ecosystem Campaign". A name present but not
        // readable as a string is logged with the uuid and yields null, so callers must handle
        // null.
        if(params.has("name")) {
            try {
                return params.getString("name");
            } catch (Exception e) {
                LOGGER.error("EcosystemMaster:getPredictionResult:E001: Cannot find name of predictor: " + uuid + " Error: " + e);
                return null;
            }
        }else {
            return "Ecosystem Campaign";
        }
    }

}
