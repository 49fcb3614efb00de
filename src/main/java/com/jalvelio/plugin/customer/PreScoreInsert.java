/*
 * Inserts one caller-supplied document into a MongoDB database and collection named in the
 * request's in_params, either synchronously or on a background task. The static getPrePredict
 * checks the in_params fields one by one and returns params at the first missing one, with
 * insert_success false and a message. When input is absent it adds default input/value arrays,
 * then performs the insert. The same params object is both the request and the result, and it
 * carries the outcome back to the caller.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreScoreInsert extends PreScoreSuper {
    private static final Logger LOGGER = LogManager.getLogger(PreScoreInsert.class.getName());

    public PreScoreInsert() throws Exception {
        super();
    }

    /**
     * The no-argument overload does nothing; all work happens in the static overload below.
     */
    public void getPrePredict() {
        return;
    }

    public static JSONObject getPrePredict(MongoClient mongoClient, JSONObject params, CqlSession session) throws IOException {

        try {
            if (!params.has("in_params")) {
                LOGGER.error("PreScoreInsert:E001: in_params missing from params. params: " + params.toString());
                params.put("message", "Error: in_params missing from params.");
                params.put("insert_success", false);
                return params;
            }

            JSONObject in_params = params.getJSONObject("in_params");

            if (!in_params.has("collection")) {
                LOGGER.error("PreScoreInsert:E002: collection missing from in_params. in_params: " + in_params.toString());
                params.put("message", "Error: collection missing from in_params.");
                params.put("insert_success", false);
                return params;
            }

            if (!in_params.has("database")) {
                LOGGER.error("PreScoreInsert:E003: database missing from in_params. in_params: " + in_params.toString());
                params.put("message", "Error: database missing from in_params.");
                params.put("insert_success", false);
                return params;
            }

            if (!in_params.has("document")) {
                LOGGER.error("PreScoreInsert:E004: document missing from in_params. in_params: " + in_params.toString());
                params.put("message", "Error: document missing from in_params.");
                params.put("insert_success", false);
                return params;
            }

            if (!in_params.has("insert_type")) {
                LOGGER.error("PreScoreInsert:E005: insert_type missing from in_params. in_params: " + in_params.toString());
                params.put("message", "Error: insert_type missing from in_params.");
                params.put("insert_success", false);
                return params;
            }

            // Both input and value are set to a one-element array holding "default" only when
            // input is missing, so an existing value array is replaced in that case.
            if (!in_params.has("input")) {
                LOGGER.info("PreScoreInsert:I001: input not found in in_params, adding defaults for input and value");
                in_params.put("input", new JSONArray().put("default"));
                in_params.put("value", new JSONArray().put("default"));

                params.put("in_params", in_params);
            }

            String insert_type = in_params.getString("insert_type");
            String collection = in_params.getString("collection");
            String database = in_params.getString("database");
            // The document is turned back into a JSON string so each insert path parses its own
            // BSON Document from it; a non-object document throws here and is reported as E008.
            String document = in_params.getJSONObject("document").toString();

            // The check is case-sensitive, so any value other than exactly "sync" or "async" is
            // rejected before any database call is made.
            if (!(insert_type.equals("async") |
                    insert_type.equals("sync"))) {
                LOGGER.error("PreScoreInsert:E006: insert_type should be sync or async. insert_type: " + insert_type);
                params.put("message", "Error: insert_type should be sync or async.");
                params.put("insert_success", false);
                return params;

            } else if (!insert_type.equals("async")) {

                // sync insert
                try {
                    // A sync failure returns at once with insert_success false and the driver's
                    // message, so the success fields at the end are never written.
                    Document parsed_document = new Document(Document.parse(document));
                    MongoDatabase db = mongoClient.getDatabase(database);
                    MongoCollection<Document> coll = db.getCollection(collection);
                    coll.insertOne(parsed_document);
                } catch (Exception e) {
                    LOGGER.error("PreScoreInsert:E007: Insert failed, data not written to collection. Error: " + e.getMessage());
                    params.put("message", "Insert failed, data not written to collection. " + e.getMessage());
                    params.put("insert_success", false);
                    return params;
                }
            } else {

                // The async insert runs on the common pool and the method returns insert_success
                // true before it completes, so a later failure is only logged as E007 and never
                // reaches the caller.
                CompletableFuture.runAsync(() -> {
                    try {
                        Document parsed_document = new Document(Document.parse(document));
                        MongoDatabase db = mongoClient.getDatabase(database);
                        MongoCollection<Document> coll = db.getCollection(collection);
                        coll.insertOne(parsed_document);
                    } catch (Exception e) {
                        LOGGER.error("PreScoreInsert:E007: Insert failed, data not written to collection. Error: " + e.getMessage());
                    }
                });
            }

        } catch (Exception e) {
            // This outer catch also covers type errors from getString or getJSONObject, for
            // example a non-string insert_type.
            LOGGER.error("PreScoreInsert:E008: Unexpected error attempting to insert document. Error: " + e.getMessage() + " . params: " + params.toString());
            params.put("message", "Unexpected error attempting to insert document. " + e.getMessage());
            params.put("insert_success", false);
            return params;
        }

        // This point is reached only after a sync insert has succeeded or an async insert has been
        // queued, and message is cleared to an empty string.
        params.put("message", "");
        params.put("insert_success", true);

        return params;
    }
}
