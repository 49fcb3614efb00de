/*
 * Runs a batch scoring job. It reads the MongoDB documents that match a query, asks the offer
 * engine for recommendations for each customer, and writes each scored document with its ranked
 * offers to an output collection. processBatch is the entry point: it reads batch_settings, calls
 * preUpdate to index the input collection, counts the input with collStats, logs a started entry
 * to the threads collection, then calls scoreUpdate and logs completion. scoreUpdate calls the
 * engine over REST or directly through ProductMaster, depending on execution_type. The methods
 * share the Mongo client opened in the constructor, and processBatch closes that client when it
 * finishes.
 */
package com.jalvelio;

import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerColl;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.ThreadLogger;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.rest.RestAccess;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class EcosystemBatch {
    private final static Logger LOGGER = LogManager.getLogger(EcosystemBatch.class.getName());
    final ProductMaster productMaster;
    final GlobalSettings settings;
    /**
     * Used by scoreUpdate to send the GET request when execution_type is rest.
     */
    final RestAccess restAccess = new RestAccess();
    final ConnectionFactory settingsConnection;
    final EcosystemMaster ecosystemMaster;
    final EcosystemResponse ecosystemResponse;
    final MongoClient mongoClient;
    /**
     * Collection threads in the ecosystem_meta database; for each job, processBatch writes a
     * started entry and, if the job succeeds, a completed entry.
     */
    final MongoCollection collResult;

    public EcosystemBatch(ProductMaster productMaster, GlobalSettings settings, ConnectionFactory settingsConnection,
            EcosystemMaster ecosystemMaster, EcosystemResponse ecosystemResponse) throws Exception {
        this.productMaster = productMaster;
        this.settings = settings;
        this.settingsConnection = settingsConnection;
        this.ecosystemMaster = ecosystemMaster;
        this.ecosystemResponse = ecosystemResponse;
        // This client is the one processBatch closes in its try-with-resources block, so it is
        // closed at the end of the run.
        this.mongoClient = GlobalSettings.connectMongoDBUnsecure();
        this.collResult = this.productMaster.settingsConnection.connectMongoDB(this.mongoClient, "ecosystem_meta", "threads");
    }

    /**
     * Returns buildInfo, which summarises the run with message, threads, totalSize and thread_0,
     * and records failures inside its outer try as ErrorMessage or a replaced message instead of
     * throwing. batch_settings is read before that try, so a missing database, collection, find,
     * database_out, collection_out, campaign or userid key makes getString throw to the caller.
     */
    public JSONObject processBatch(JSONObject paramsIn) throws IOException {
        LOGGER.info("EcosystemBatch:processBatch:I001: " + paramsIn.toString());
        JSONObject paramsInputObj = paramsIn.getJSONObject("batch_settings");
        String dbIn = paramsInputObj.getString("database");
        String collIn = paramsInputObj.getString("collection");
        String findIn = paramsInputObj.getString("find");
        String dbOut = paramsInputObj.getString("database_out");
        String collOut = paramsInputObj.getString("collection_out");
        String campaign = paramsInputObj.getString("campaign");
        String userid = paramsInputObj.getString("userid");
        String execution_type = "internal";
        // execution_type stays internal unless given; any value other than rest makes scoreUpdate
        // call ProductMaster directly.
        if (paramsInputObj.has("execution_type")) {
            execution_type = paramsInputObj.getString("execution_type");
        }
        // Define who will be responding to the offer engine remotely, we will cycle
        // through each responder.
        List pulse_responder = Arrays.asList("".split(","));
        // Splitting an empty string gives a one-element list holding an empty string, so the list
        // is never empty and index 0 always exists; an empty entry falls back to the default
        // runtime endpoint below.
        if (paramsInputObj.has("pulse_responder_list") && !execution_type.equals("internal")) {
            pulse_responder = Arrays.asList(paramsInputObj.getString("pulse_responder_list").split(","));
        }
        int pulse_responder_size = 1;
        // For internal runs the rotation size comes from threads, and getInt throws if threads is
        // missing; for other runs it is the number of listed responders.
        if (execution_type.equals("internal")) {
            pulse_responder_size = paramsInputObj.getInt("threads");
        } else {
            pulse_responder_size = pulse_responder.size();
        }
        int NUMBER_THREADS = 1;
        // This value is reported in buildInfo but is overwritten with 1 before the job loop.
        if (paramsInputObj.has("threads")) {
            NUMBER_THREADS = paramsInputObj.getInt("threads");
        }

        LOGGER.info("EcosystemBatch:processBatch:I002: Parameters read for " + campaign);
        JSONObject buildInfo = new JSONObject();
        try {
            // prepare database for batch run
            preUpdate(paramsIn, paramsInputObj, dbIn, collIn);
            // Closing happens when this block exits; the thread log writes and the scoring below
            // all run on this same client inside it.
            try (MongoClient mongoClient = this.mongoClient) {
                this.productMaster.refresh();
                MongoDatabase db = this.mongoClient.getDatabase(dbIn);

                buildInfo.put("message", "Job started, please track in threads");
                buildInfo.put("threads", NUMBER_THREADS);

                JSONObject result;
                try {
                    // collStats supplies the document count used as totalSize; if the command
                    // fails, the method returns early with no totalSize and no job started.
                    result = new JSONObject(db.runCommand(new Document("collStats", collIn)).toJson());
                } catch (Exception e) {
                    e.printStackTrace();
                    buildInfo.put("ErrorMessage", e.toString());
                    return buildInfo;
                }
                int totalSize = Integer.valueOf(String.valueOf(result.get("count")));
                buildInfo.put("totalSize", totalSize);
                JSONArray uuidList = new JSONArray();
                int spread_the_love = 0;
                // Jobs are run one after the other in a single pass
                NUMBER_THREADS = 1;
                // With NUMBER_THREADS fixed at 1, processSize is totalSize + 1, so 500 documents
                // give 501.
                int processSize = Math.round(((float) totalSize / (float) NUMBER_THREADS)) + 1;
                for (int i = 0; i < NUMBER_THREADS; i++) {
                    LOGGER.info("EcosystemBatch:processBatch:I003: thread number " + i);
                    int skip = i * processSize;
                    int limit = processSize;
                    // Trace for 500 documents: skip 0 plus limit 501 exceeds 500, so limit becomes
                    // 0, which the MongoDB driver treats as no limit, so the single job reads
                    // every matching document.
                    if (skip + limit > totalSize) {
                        limit = 0;
                    }
                    String connect_client_pulse = "http://ecosystem-runtime:8091";
                    // Responders are picked round-robin by spread_the_love, falling back to the
                    // default runtime endpoint when the chosen entry is empty.
                    if (!pulse_responder.isEmpty() && !((String) pulse_responder.get(spread_the_love)).isEmpty()) {
                        connect_client_pulse = (String)pulse_responder.get(spread_the_love);
                    }
                    spread_the_love ++;
                    // Wraps the index back to 0 once it reaches pulse_responder_size.
                    if (spread_the_love >= pulse_responder_size) {
                        spread_the_love = 0;
                    }
                    // Start timing
                    double startTimePost = System.nanoTime();
                    // The returned uuid identifies this job; it goes into buildInfo as thread_0
                    // and also suffixes the default output collection name in scoreUpdate.
                    String uuid = ThreadLogger.logThread(collResult, "started", "Execution type: " +
                            execution_type +
                            " -- " + NUMBER_THREADS + " jobs started for: " + campaign,
                            null, userid);
                    uuidList.put(uuid);
                    buildInfo.put("thread_" + i, uuid);
                    final int finalI = i;
                    final int finalLimit = limit;
                    final String finalConnect_client_pulse = connect_client_pulse;
                    final String finalExecution_type = execution_type;
                    try {
                        scoreUpdate(mongoClient, paramsIn, paramsInputObj, dbIn,
                                collIn, dbOut, collOut, findIn, skip, finalLimit, uuid, finalConnect_client_pulse, finalExecution_type);
                        // Stop timing
                        double endTimePost = System.nanoTime();
                        // The nanoTime difference divided by 1,000,000 gives milliseconds, so
                        // 2,500,000,000 ns is logged as 2500.0.
                        String completed = String.valueOf((endTimePost - startTimePost) / 1000000.0);
                        ThreadLogger.logThread(collResult, "completed", finalI + " batch scoring job completed in "
                                + completed, uuid, userid);
                    } catch (Exception e) {
                        // A failed job is only logged: no completed entry is written and the loop
                        // moves on.
                        LOGGER.error("EcosystemBatch:processBatch:E001: " + e.toString());
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Replaces the started message, so the caller sees the failure in message.
                buildInfo.put("message", "Error: " + e.toString());
            }
        } catch (Exception f) {
            f.printStackTrace();
            buildInfo.put("ErrorMessage", f.toString());
        }
        return buildInfo;
    }

    /**
     * Scores the documents of database.collection matched by find, starting at skip and taking at
     * most limit documents (0 means all), and inserts each document that receives offers into the
     * output collection. Any exception is printed and rethrown as a RuntimeException, which
     * processBatch catches per job.
     */
    public void scoreUpdate(MongoClient mongoClient, JSONObject paramsIn, JSONObject paramsInputObj, String database,
                            String collection, String databaseOut, String collectionOut, String find, int skip, int limit, String uuid, String connect_client_pulse, String execution_type) {
        try {
            // An empty find selects all documents and an empty output database reuses the input
            // one; an empty output collection becomes collection + "_" + uuid, so customers with
            // uuid abc writes to customers_abc.
            if (find.isEmpty()) find = "{}";
            if (databaseOut == null || databaseOut.isEmpty()) databaseOut = database;
            if (collectionOut == null || collectionOut.isEmpty()) collectionOut = collection + "_" + uuid;
            MongoDatabase db = mongoClient.getDatabase(database);
            MongoCollection dataCol = db.getCollection(collection);
            // Read contextual variables
            // Mandatory but defaulting to empty for optional validation
            if (!paramsInputObj.has("contextual_variables")) {
                System.out.println("No contextual variables");
            }
            JSONObject contextualVariables = contextualVariables(paramsIn, paramsInputObj);
            String contextual_variable_one_name = "";
            if(contextualVariables.has("contextual_variable_one_name")) contextual_variable_one_name = contextualVariables.getString("contextual_variable_one_name");
            String contextual_variable_two_name = "";
            if(contextualVariables.has("contextual_variable_two_name")) contextual_variable_two_name = contextualVariables.getString("contextual_variable_two_name");
            Document findDoc = Document.parse(find);
            // batchSize 2000 sets how many documents each round trip fetches; it does not cap the
            // total.
            MongoCursor<Document> cursor = dataCol.find(findDoc).skip(skip).limit(limit).batchSize(2000).iterator();
            while (cursor.hasNext()) {
                // Working on a copy lets fields be added and _id removed without touching the
                // cursor's own document.
                Document t = new Document(cursor.next());
                //Build the parameter input for the offer engine
                JSONObject options = new JSONObject();
                JSONArray input = new JSONArray();
                JSONArray value = new JSONArray();
                // The engine receives the two contextual variable names in input and this
                // document's values for them at the same positions in value, with batch set to
                // true.
                input.put(0, contextual_variable_one_name);
                input.put(1, contextual_variable_two_name);
                value.put(0, t.get(contextual_variable_one_name, ""));
                value.put(1, t.get(contextual_variable_two_name, ""));
                options.put("input", input);
                options.put("value", value);
                options.put("batch", true);
                String customer = "none";
                // Without a customer field the request goes out for customer none and only an
                // error is logged.
                if(t.containsKey("customer")) {
                    customer = String.valueOf(t.get("customer"));
                    if(customer == null || customer == "null")customer = "none";
                } else { LOGGER.error("EcosystemBatch:processBatch:E002: Customer not found. You require at least a customer field in your input dataset.");}
                String campaign;
                // Campaign, number_of_offers (default 1) and userid (default batch) are re-read
                // from batch_settings for every document.
                if(paramsInputObj.has("campaign")) {
                    campaign = paramsInputObj.getString("campaign");
                } else {
                    campaign = settings.getCampaign();
                }

                int number_of_offers;
                if(paramsInputObj.has("number_of_offers")) {
                    number_of_offers = paramsInputObj.getInt("number_of_offers");
                } else {
                    number_of_offers = 1;
                }
                String userid;
                if(paramsInputObj.has("userid")) {
                    userid = paramsInputObj.getString("userid");
                } else {
                    userid = "batch";
                }
                String result = "";
                // Only rest goes over HTTP to the chosen responder, with the options JSON
                // URL-encoded into params; other execution types call ProductMaster in the same
                // process with null headers.
                if (execution_type.equals("rest")) {
                    String connectString = connect_client_pulse +
                            "/offerRecommendations?campaign=" + campaign +
                            "&channel=offline&customer=" +
                            customer +
                            "&numberoffers=" + number_of_offers +
                            "&params=" + java.net.URLEncoder.encode(options.toString()) +
                            "&subcampaign=batch&userid=" + userid;
                    result = restAccess.sendGet(connectString);
                } else {
                    Map<String, String> headers = null;
                    result = productMaster.getOfferRecommendations(headers,
                            campaign, "batch", customer, "offline", number_of_offers, userid,
                            options.toString());
                }
                // The engine reply must be JSON holding uuid, datetime and final_result; a missing
                // key makes get throw, which aborts the whole job.
                JSONObject resultObj = new JSONObject(result);
                t.put("campaign", paramsInputObj.getString("campaign"));
                t.put("customer", t.get("customer"));
                t.put("uuid", resultObj.get("uuid"));
                t.put("datetime", resultObj.get("datetime"));
                JSONArray resultArray = resultObj.getJSONArray("final_result");
                // A document whose reply has no offers is not written to the output.
                if(!resultArray.isEmpty()) {
                    //Sort results by rank
                    JSONArray sortJsonArray = JSONArraySort.sortArray(resultArray, "rank", "integer", "a");
                    // Each ranked result r becomes the flat fields offer_r, offer_name_desc_r,
                    // score_r and, if present, offer_value_r; with two results a document gains
                    // offer_0 and offer_1.
                    for (int r=0; r < sortJsonArray.length(); r++) {
                        JSONObject itemResult = sortJsonArray.getJSONObject(r).getJSONObject("result");
                        if (itemResult.has("offer")) {
                            t.put("offer_" + r, itemResult.getString("offer"));
                            t.put("offer_name_desc_" + r, itemResult.getString("offer_name"));
                            t.put("score_" + r, itemResult.getDouble("score"));
                            if (itemResult.has("offer_value"))
                                t.put("offer_value_" + r, itemResult.get("offer_value"));
                        } else {
                            LOGGER.info("No offer, offer_name and score values in data set.");
                        }
                    }
                    // The output collection is looked up again for every document that is written.
                    MongoCollection collResult = productMaster.settingsConnection.connectMongoDB(mongoClient, databaseOut, collectionOut);
                    // Dropping _id lets MongoDB assign a fresh one on insert, so writing into a
                    // collection that already holds the source document does not hit a duplicate
                    // key.
                    if(t.containsKey("_id")) {
                        t.remove("_id");
                    }
                    collResult.insertOne(t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * The request's contextual variables, else those of the batch settings, else none.
     */
    private static JSONObject contextualVariables(JSONObject paramsIn, JSONObject paramsInputObj) {
        // Returns an empty object when neither level has contextual_variables, so callers can test
        // the names with has.
        if (paramsIn.has("contextual_variables")) {
            return paramsIn.getJSONObject("contextual_variables");
        }
        return paramsInputObj.optJSONObject("contextual_variables", new JSONObject());
    }

    /**
     * Builds a compound ascending index on customer and the contextual variable fields of the
     * input collection. Failures are printed and swallowed, so the batch goes ahead without the
     * index.
     */
    public void preUpdate(JSONObject paramsIn, JSONObject paramsInputObj, String database, String collection) throws Exception {
        try {
            // Only runs when batch_settings holds contextual_variables, although the names are
            // then taken from the request level first.
            if (paramsInputObj.has("contextual_variables")) {
                JSONObject contextualVariables = contextualVariables(paramsIn, paramsInputObj);
                String contextual_variable_one_name = "";
                if (contextualVariables.has("contextual_variable_one_name"))
                    contextual_variable_one_name = contextualVariables.getString("contextual_variable_one_name");
                String contextual_variable_two_name = "";
                if (contextualVariables.has("contextual_variable_two_name"))
                    contextual_variable_two_name = contextualVariables.getString("contextual_variable_two_name");
                // Example: names age and gender give {"customer":1,"age": 1,"gender": 1}; with no
                // names the index is on customer alone.
                String indexString = "{\"customer\":1";
                if (!contextual_variable_one_name.isEmpty()) indexString += ",\"" + contextual_variable_one_name + "\": 1";
                if (!contextual_variable_two_name.isEmpty()) indexString += ",\"" + contextual_variable_two_name + "\": 1";
                indexString += "}";
                MongoDBWorkerColl.createIndex(database, collection, indexString, "");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
