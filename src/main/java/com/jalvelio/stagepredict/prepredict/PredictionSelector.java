/*
 * Chooses which prediction model applies to a request and runs class predictions on short text
 * descriptions. The constructor reads the selector setup from the settings (lookup field, database
 * type, database, table and the field-value-to-model map) and opens a Cassandra session, plus a
 * MongoDB collection when the type is mongodb. getSelectorParamsFromDatabase then takes the field
 * value either from the request features (in-memory tables) or from a Cassandra/MongoDB lookup,
 * maps it through the selector models and stores the result under "model_selector" in the request.
 * getPrediction turns a cleaned description into up to three fragment features for PredictorModel,
 * optionally retrying with fewer fragments. A static block loads the MCC document once when the
 * class loads.
 */
package com.jalvelio.stagepredict.prepredict;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.model.PredictorModel;
import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.utils.CorpusLoad;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import hex.genmodel.easy.RowData;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model prediction handler
 */
public class PredictionSelector {

    private static final com.jalvelio.utils.log.Logger LOGGER = LogManager.getLogger(PredictionSelector.class.getName());

    GlobalSettings settings;
    JSONObject selectorSetup = null;
    /**
     * Maps a lookup field value to a JSON array whose first entry is the model number to use.
     */
    JSONObject selectorModels = null;
    /**
     * Lookup field name, used both as the query projection and, lowercased, as the key read back
     * from each row; the MongoDB path rewrites "*" to "{}" here, and that change stays on the
     * instance for later calls.
     */
    String fields = null;
    String db = null; //Database
    String database = null; //database type
    String table = null; //Table
    CqlSession  session; //Cassandra session
    MongoCollection mongoCollection; //MongoDB collection
    /**
     * Starts as an empty Document and stays empty if the static load below throws an IOException.
     */
    static Document mccDoc = new Document();

    static {

        try {
            CorpusLoad corpusLoad = new CorpusLoad();
            mccDoc = corpusLoad.getMCC();
            System.out.println(">> StagePrediction: MCC codes loaded");
        } catch (IOException ex) {
            Logger.getLogger(PredictionSelector.class.getName()).log(Level.SEVERE, null, ex);
        }


        System.out.println(">> StagePrediction Initialized");
    }

    /**
     * Constructor
     *
     * @param mongoClient
     * @param settingsConnection
     * @throws Exception
     */
    public PredictionSelector(MongoClient mongoClient, ConnectionFactory settingsConnection) throws Exception {
        // Passing null makes the other constructor build a default GlobalSettings.
        this(mongoClient, settingsConnection, null);
    }

    /**
     * Constructor
     *
     * @param mongoClient
     * @param settingsConnection
     * @param campaignSettings
     * @throws Exception
     */
    public PredictionSelector(MongoClient mongoClient, ConnectionFactory settingsConnection, GlobalSettings campaignSettings) throws Exception {

        //if campaignSettings is requested, set full setting
        if (campaignSettings != null) {
            settings = campaignSettings;

        } else {
            settings = new GlobalSettings();
        }

        //setup
        if (settings.getSelectorSetup() != null){
            // All selector state is set only when a setup exists; otherwise it stays null and the
            // lookup method falls back to model 1.
            selectorSetup = new JSONObject(settings.getSelectorSetup());

            //Setup lookup parms
            JSONObject selectorLookup = getLookup();
            fields = selectorLookup.getString("fields");
            database  = ValidateParams.getDatabaseType(selectorSetup);
            db = ValidateParams.getDatabase(selectorSetup);
            table = ValidateParams.getTable(selectorSetup);

            //setup models
            selectorModels = getSelectorModels();

            //**** Connection setup ****
            //get Cassandra session
            session = CassandraWorker.getCassandraSession();
            // The Cassandra session is fetched for every database type; a MongoDB collection is
            // opened only for mongodb.
            if (database.equalsIgnoreCase("mongodb")) {
                mongoCollection = settingsConnection.connectMongoDB(mongoClient, db, table);
            }

        }

    }

    /**
     * Look up the model selector for the given parameters
     *
     * @param params
     * @return
     * @throws java.io.IOException
     */
    public JSONObject getSelectorParamsFromDatabase(JSONObject params) throws IOException {

        // Without a selector setup the request always gets model_selected 1.
        if (settings.getSelectorSetup() != null) {
            /**
             * Check if it is part of in-memory db
             */
            if (settings.getPredictorParamLookup().contains(table)) {
                // In-memory path: with fields "MCC" the value comes from featuresObj.mcc, say "A",
                // and selectorModels.get("A") must exist or org.json throws JSONException.
                String fieldValue = params.getJSONObject("featuresObj").getString(fields.toLowerCase());
                JSONObject tData = new JSONObject().put(fields.toLowerCase(), fieldValue);
                JSONArray modelList = (JSONArray) selectorModels.get(fieldValue);
                // JSONObject.append wraps the value in an array, so model_selected reads like [2],
                // not a plain number.
                tData.append("model_selected", modelList.getInt(0));
                return params.put("model_selector", tData);
            }
            /**
             * NOT in memory check
             * Get the lookup field value from params
             */
            JSONObject lookup = params.getJSONObject("lookup");
            // The request must carry a lookup object with "key" and "value"; the value is turned
            // into a string by StageParamsDB.getValue.
            String key1 = lookup.getString("key");
            Object valueObj1 = lookup.get("value");

            String value1 = StageParamsDB.getValue(valueObj1);

            String keyAndValue = null;
            String sql1 = null;
            JSONObject output = new JSONObject();

            if (database.equalsIgnoreCase("cassandra")) {

                /**
                 * Fetch records from Stage table
                 */
                keyAndValue = key1 + "=" + StageParamsDB.sqlLiteral(value1, "'");
                // The value is quoted with a single quote by StageParamsDB.sqlLiteral before it is
                // put into the CQL where clause.
                sql1 = "select " + fields + " from " + table + " where " + keyAndValue;
                LOGGER.info("PredictionSelector:getSelectorParamsFromDatabase<Cassandra>:I001-1: " + params.get("uuid") + " Sql: " + sql1);
                output = CassandraWorker.selectCassandra(session, sql1, "r", fields);

            } else if (database.equalsIgnoreCase("mongodb")) {

                // The MongoDB filter is JSON text of the form {key: value}, with the value passed
                // through StageParamsDB.lookupValue.
                keyAndValue = new JSONObject().put(key1, StageParamsDB.lookupValue(value1)).toString();
                sql1 = "select " + fields + " from " + table + " where " + keyAndValue;
                LOGGER.info("PredictionSelector:getSelectorParamsFromDatabase<MongoDB>:I001-1: " + params.get("uuid"));
                if (fields.equalsIgnoreCase("*")) {
                    fields = "{}";
                }
                output = MongoDBWorkerRead.getMongoDBfindOneMulti(mongoCollection, keyAndValue, fields, "r");
            }

            /**
             * if the response data has at least one entry
             */
            if (!output.getJSONArray("data").isEmpty()) {
                // -1 is the neutral model reported when no usable field value is found.
                int modelSelected = -1;
                if (!output.getJSONArray("data").isNull(0)) {
                    JSONObject tData = output.getJSONArray("data").getJSONObject(0);

                    /**
                     * If no info, export neutral model_selected
                     */
                    if (tData.has(fields.toLowerCase())) {
                        // The row's field value must be a String and present in selectorModels, or
                        // the cast or get throws.
                        JSONArray modelList = (JSONArray) selectorModels.get((String) tData.get(fields.toLowerCase()));
                        // A null first model entry leaves the row without model_selected.
                        if (!modelList.isNull(0)) {
                            tData.append("model_selected", modelList.getInt(0));
                        }
                    } else {
                        tData.append("model_selected", modelSelected);
                    }
                    //Set results in the selected position
                    return (params.put("model_selector", tData));
                } else {
                    // When the first row is null, the whole query output carries the neutral -1
                    // instead of a row.
                    output.append("model_selected", modelSelected);
                    return (params.put("model_selector", output));
                }
            } else {
                return (params);
            }
        } else {
            JSONObject tData = new JSONObject();
            tData.append("model_selected", 1);
            return (params.put("model_selector", tData));
        }

    }

    /**
     * Fetch the selector models from the settings
     *
     * @return
     */
    public JSONObject getSelectorModels() {
        try {
            // Any parse failure is logged and yields null, so selectorModels is then null.
            JSONObject selectorModel = new JSONObject(settings.getSelectorModel());
            return selectorModel;
        } catch (Exception e) {
            LOGGER.error("PostScoreOffers:getFields:E001: Lookup value not correct': " + selectorSetup.toString());

            return null;

        }

    }

    /**
     * Get lookup value
     *
     * @return
     */
    private JSONObject getLookup() {
        try {
            // A setup without a "lookup" object is logged and yields null.
            JSONObject lookup = selectorSetup.getJSONObject("lookup");
            return lookup;
        } catch (Exception e) {
            LOGGER.error("PostScoreOffers:getFields:E001: Lookup value not correct': " + selectorSetup.toString());

            return null;
        }

    }

    /**
     * Loop string tokens
     *
     * @param text
     * @return
     */
    public List<String> getTokensWithCollection(String text) {
        // Splits on single spaces only; StringTokenizer skips empty tokens, so "a b  c" gives [a,
        // b, c].
        return Collections.list(new StringTokenizer(text, " "))
                .stream()
                .map(token -> (String) token)
                .collect(Collectors.toList());
    }

    /**
     * Prediction handler function
     *
     * @param description
     * @param force
     * @param model0
     * @param model1
     * @param details
     * @return
     * @throws IOException
     * @throws Exception
     */
    public Document getPrediction(String description, String force, String model0, String model1, String details) throws IOException, Exception {
        // Only the first three tokens become features, named _fragment0 to _fragment2.
        int pFragmentCount = 3;

        long start = System.currentTimeMillis();

        RowData row = new RowData();

        Document result = new Document();

        String clean_string = CorpusLoad.prepString(description);

        List<String> listItems = this.getTokensWithCollection(clean_string);
        for (int i = 0; i < listItems.size(); i++) {
            if (i < pFragmentCount) {
                row.put("_fragment" + i, listItems.get(i));
            }
        }

        // A new PredictorModel is built on every call from the two model names.
        PredictorModel predictor = new PredictorModel(model0, model1);
        result = predictor.predictClassCategory(row, details);

        //FORCE MODE
        if (force.startsWith("true")) {
            // Force mode retries only when the first prediction's class is "not".
            if (result.getString("class").compareTo("not") == 0) {
                // Each pass sends fragments 0 to j-2, capped at three: with 4 tokens, j=4 sends
                // three, j=3 two, j=2 one, and j=1 and j=0 an empty row.
                for (int j = listItems.size(); j >= 0; j--) {
                    row.clear();
                    for (int i = 0; i < j - 1; i++) {
                        if (i < pFragmentCount) {
                            row.put("_fragment" + i, listItems.get(i));
                        }
                    }
                    result = predictor.predictClassCategory(row, details);
                    if (result.getString("class").compareTo("not") != 0) {
                        // The recorded "fragments" value is j, one more than the number of
                        // fragments sent in that pass.
                        result.append("fragments", String.valueOf(j));
                        // Setting j to 0 makes the decrement end the loop after the first
                        // non-"not" result.
                        j = 0;
                    }
                }
            }
        }

        long end = System.currentTimeMillis();
        NumberFormat formatter = new DecimalFormat("#0.00000");
        // Elapsed time is stored in seconds with five decimals, so 1234 ms becomes "1.23400".
        result.append("execution_time", formatter.format((end - start) / 1000d));

        return result;
    }
}
