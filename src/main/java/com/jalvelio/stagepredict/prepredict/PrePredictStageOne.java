/*
 * Prepares a prediction request in up to four steps, each driven by the GlobalSettings given to
 * the constructor: a short-term result cache read from the logging collection, the feature-store
 * lookup that fills input and value, a pre-score plugin loaded by reflection, and a
 * contact-pattern flag. The constructor must finish first: it resolves the plugin's method
 * signature once, and every prePredict call then reuses that choice. prePredictPatternSelect reads
 * the logging collection opened here, while prePredictCache uses the collection passed to it.
 */
package com.jalvelio.stagepredict.prepredict;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.plugin.PluginLoader;
import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.runtime.debug.InvocationDebug;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import hex.genmodel.easy.EasyPredictModelWrapper;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.Date;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pre-prediction stage one: offer cache, feature-store parameters, the pre-score plugin and the
 * contact pattern, all from the settings it was built with.
 */
public class PrePredictStageOne {

    private static final Logger LOGGER = LogManager.getLogger(PrePredictStageOne.class.getName());

    /**
     * Static, so one loader is shared by every instance in the JVM.
     */
    static PluginLoader javaClassLoader = new PluginLoader();
    GlobalSettings settings;
    StageParamsDB stageParamsDB;
    MongoCollection loggingCollection;
    Object pluginClassObject;
    Method method;
    /**
     * Chosen in the constructor; prePredict uses it to pick the argument list for method.invoke.
     */
    boolean pluginWithMongoClient = true;

    /**
     * Loads the pre-score plugin named by plugin.prescore, which takes (MongoClient, JSONObject,
     * CqlSession) or (JSONObject, CqlSession).
     */
    public PrePredictStageOne(com.mongodb.reactivestreams.client.MongoClient mongoClientAsync, MongoClient mongoClient, GlobalSettings settings, ConnectionFactory settingsConnection) throws Exception {
        this.settings = settings;
        this.stageParamsDB = new StageParamsDB(mongoClient, settings, settingsConnection);
        if (settings.getLoggingDatabase() != null) {
            // Left null when no logging database is configured, and prePredictPatternSelect then
            // returns params unchanged.
            this.loggingCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(), settings.getLoggingCollection());
        }
        // The plugin needs a public no-argument constructor; any reflection failure here is thrown
        // out of the constructor.
        Class loadedPluginClass = javaClassLoader.invokeClassMethod(settings.getPluginPreScore(), "getPrePredict");
        pluginClassObject = loadedPluginClass.getConstructor().newInstance();
        try {
            // The three-argument form is tried first; if neither form exists, the second getMethod
            // throws NoSuchMethodException to the caller.
            method = loadedPluginClass.getMethod("getPrePredict", MongoClient.class, JSONObject.class, CqlSession.class);
        } catch (NoSuchMethodException e) {
            method = loadedPluginClass.getMethod("getPrePredict", JSONObject.class, CqlSession.class);
            pluginWithMongoClient = false;
        }
    }

    /**
     * With predictor.offercache seconds set, returns the last result logged for this predictor and
     * customer within that time, with its uuid as final_result[0].result_full.passover_uuid so that
     * the caller answers with the logged uuid; otherwise, or when none is found, an empty object.
     */
    public JSONObject prePredictCache(JSONObject params, MongoCollection loggingCollection, CqlSession session) throws UnknownHostException {
        JSONObject result = new JSONObject();
        // Zero or a negative offer cache turns caching off.
        if (settings.getOfferCache() <= 0 || loggingCollection == null) {
            return result;
        }
        // Only entries with cache 0 match. The window is in seconds, so 300 looks back 300000 ms;
        // the 1000L makes the product a long.
        Document find = new Document("predictor", params.optString("name"))
                .append("api_params.customer", getCustomer(params))
                .append("cache", 0)
                .append("date_log", new Document("$gte", new Date(System.currentTimeMillis() - settings.getOfferCache() * 1000L)));
        // The descending date_log sort makes first() the newest match, or null when nothing
        // matches.
        Document logged = (Document) loggingCollection.find(find).sort(new Document("date_log", -1)).first();
        if (logged != null) {
            JSONObject loggedJson = new JSONObject(logged.toJson());
            JSONArray finalResult = loggedJson.optJSONArray("final_result") == null ? new JSONArray() : loggedJson.getJSONArray("final_result");
            if (finalResult.length() > 0) {
                JSONObject first = finalResult.getJSONObject(0);
                // When result_full is absent, an empty object is created to hold passover_uuid.
                first.put("result_full", first.optJSONObject("result_full", new JSONObject()).put("passover_uuid", logged.getString("uuid")));
            }
            result.put("final_result", finalResult);
            // A logged entry without explore is reported as 0.
            result.put("explore", loggedJson.optInt("explore", 0));
            LOGGER.info("PrePredictStageOne:prePredictCache:I001: " + params.opt("uuid") + " cached result of " + logged.get("uuid"));
        }
        return result;
    }

    /**
     * Sets the customer lookup and reads the feature-store input/value arrays for it; default_lookup
     * starts false and turns true when the lookup falls back to the default values.
     */
    public JSONObject prePredictParams(JSONObject params, MongoCollection[] mongoCollectionLookup, CqlSession session) {
        // Held as a double so the millisecond duration keeps fractions: 2500000 ns gives 2.5.
        double startTime = System.nanoTime();
        // Set before the lookup so the flag is false unless ValidateParams changes it.
        params.put("default_lookup", false);
        params = ValidateParams.getLookupFromParams(settings, params, getCustomer(params));
        // The feature store is read when dbparam is absent, or when it is present and checkDBParam
        // accepts it.
        if (!params.has("dbparam") || ValidateParams.checkDBParam(params)) {
            String features = settings.getPredictorFeatures() == null ? "*" : settings.getPredictorFeatures();
            JSONObject paramsResult = stageParamsDB.getParamsDB(params, features, mongoCollectionLookup, session);
            // Only the first data row is used; without it, or without input, an error is logged
            // and any existing input and value stay as they were.
            JSONObject data = paramsResult.optJSONArray("data") == null ? null : paramsResult.getJSONArray("data").optJSONObject(0);
            if (data != null && data.has("input")) {
                params.put("input", data.getJSONArray("input"));
                params.put("value", data.getJSONArray("value"));
            } else {
                LOGGER.error("PrePredictStageOne:prePredictParams:E001: " + params.opt("uuid") + " No feature-store parameters for lookup: " + params.opt("lookup"));
            }
        }
        params.put("duration_paramsdb", (System.nanoTime() - startTime) / 1000000);
        InvocationDebug.snapshotPipelineParams(params);
        return params;
    }

    /**
     * Runs the pre-score plugin on the parameters.
     */
    public JSONObject prePredict(JSONObject params, EasyPredictModelWrapper model, EasyPredictModelWrapper[] models, MongoClient mongoClient, CqlSession session) {
        try {
            // When invoke throws, params keeps its value from before the call and is returned as
            // it stands.
            if (pluginWithMongoClient) {
                params = (JSONObject) method.invoke(pluginClassObject, mongoClient, params, session);
            } else {
                params = (JSONObject) method.invoke(pluginClassObject, params, session);
            }
        } catch (Exception e) {
            LOGGER.error("PrePredictStageOne:prePredict:E001: " + params.opt("uuid") + " Pre-score plugin " + settings.getPluginPreScore() + " failed: " + e);
            InvocationDebug.record("PrePredictStageOne", "E001", "Pre-score plugin invocation failed", e);
        }
        return params;
    }

    /**
     * With predictor.pattern (such as 1,0,1) set, the customer's contacts logged in the last
     * predictor.patternduration seconds pick the pattern position; 0 there sets pattern_include
     * false.
     */
    public JSONObject prePredictPatternSelect(JSONObject params) {
        int[] pattern = settings.getPattern();
        if (pattern == null || loggingCollection == null) {
            return params;
        }
        Document find = new Document("predictor", params.optString("name"))
                .append("api_params.customer", getCustomer(params))
                .append("date_log", new Document("$gte", new Date(System.currentTimeMillis() - settings.getPatternDuration() * 1000L)));
        // The count includes every logged contact for this predictor and customer in the window,
        // whatever its cache value.
        long contacts = loggingCollection.countDocuments(find);
        // The count wraps around the pattern: with 1,0,1 and 4 contacts, 4 % 3 = 1 selects 0, so
        // pattern_include is false.
        params.put("pattern_include", pattern[(int) (contacts % pattern.length)] == 1);
        return params;
    }

    /**
     * Gives "" when api_params or its customer is missing, and "" is then matched as the customer
     * in the queries.
     */
    private static String getCustomer(JSONObject params) {
        JSONObject apiParams = params.optJSONObject("api_params");
        return apiParams == null ? "" : apiParams.optString("customer", "");
    }

}
