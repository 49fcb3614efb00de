/*
 * Loads reference data for the predictor from Cassandra, MongoDB or a REST source: generic
 * corpora, the offer matrix (whole, keyed, or only its static offers) and the budget collection. A
 * JSON config picks the backend. loadAny takes that config as an argument; the offer loaders parse
 * the offer-matrix JSON from the static settings; getBudgetColl parses the budget JSON. settings
 * is a static field that the constructors set, so one constructor must run before any static
 * loader, and a later construction replaces it for every caller. A NullPointerException inside a
 * loader's try block is logged and the loader returns null.
 */
package com.jalvelio.bootstrap;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.data.rest.RestWorker;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.api.GenericApiCaller;
import com.jalvelio.worker.api.GenericApiSource;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreLoadCorpora {

    private static final Logger LOGGER = LogManager.getLogger(PreLoadCorpora.class.getName());
    /**
     * Shared by every instance and every static method and null until a constructor runs. In that
     * case the three offer loaders throw, because they read it outside their try blocks.
     */
    static GlobalSettings settings;

    /**
     * Connection helper shared across calls and used by getBudgetColl.
     */
    public static ConnectionFactory settingsConnection = new ConnectionFactory();

    public PreLoadCorpora() {
        try {
            // A failure to build default settings is rethrown as an unchecked RuntimeException.
            settings = new GlobalSettings();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null argument falls back to freshly built default settings. Either way, the static field
     * is overwritten for every user of this class.
     */
    public PreLoadCorpora(GlobalSettings campaignSettings) {
        if (campaignSettings != null) {
            settings = campaignSettings;
        } else {
            try {
                settings = new GlobalSettings();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * corporaOne must hold database and db, or a JSONException escapes. database is lowercased and
     * matched by substring, with cassandra checked before mongodb. db is the REST endpoint. table
     * names the Cassandra table, and uuid, when present, filters MongoDB documents. With a key,
     * the data member of the keyed reader's response is returned; without one, the reader's whole
     * response is returned. Unknown backends give null. Only NullPointerException is caught.
     */
    public static JSONObject loadAny(MongoClient mongoClient, MongoDBWorkerRead mongoDBWorkerRead, JSONObject corporaOne, MongoCollection mongoCollection, CqlSession session) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        try {
            String db = corporaOne.getString("database").toLowerCase().trim();
            String database = corporaOne.getString("db").trim();
            if (corporaOne.has("key")) {
                String key = corporaOne.getString("key");
                if (db.contains("cassandra")) {
                    LOGGER.info("PreLoadCorpora:Offer Matrix Loaded: select * from " + corporaOne.getString("table"));
                    JSONObject result = (JSONObject) CassandraWorker.selectCassandraWithKey(session, "select * from " + corporaOne.getString("table"), "r", "*", key).get("data");
                    return result;
                } else if (db.contains("mongodb")) {
                    JSONObject result;
                    if (corporaOne.has("uuid")) {
                        // Keyed MongoDB reads go through the static reader, so the mongoClient and
                        // mongoDBWorkerRead arguments play no part here.
                        result = (JSONObject) MongoDBWorkerRead.getMongoDBfindSortWithKey(mongoCollection, "{\"uuid\":\"" + corporaOne.getString("uuid") + "\"}", "{}", "{}", key, 0, 0).get("data");
                    } else {
                        result = (JSONObject) MongoDBWorkerRead.getMongoDBfindSortWithKey(mongoCollection, "{}", "{}", "{}", key, 0, 0).get("data");
                    }
                    return result;
                } else if (db.equalsIgnoreCase("rest")) {
                    if (database.contains("{key}")) {
                        // An endpoint ending in /{key} gets the key substituted. Without the
                        // placeholder, the endpoint is used as it is.
                        database = database.replace("{key}", key);
                    }
                    JSONObject result = RestWorker.selectRest(database);
                    return result;
                }
                return null;
            } else {
                if (db.contains("cassandra")) {
                    LOGGER.info("PreLoadCorpora:<Any> Loaded: select * from " + corporaOne.getString("table"));
                    JSONObject result = CassandraWorker.selectCassandra(session, "select * from " + corporaOne.getString("table"), "r", "*");
                    return result;
                } else if (db.contains("mongodb")) {
                    JSONObject result;
                    if (corporaOne.has("uuid"))
                        result = mongoDBWorkerRead.getMongoDBfindSort(mongoClient, mongoCollection, "{\"uuid\":\"" + corporaOne.getString("uuid") + "\"}", "{}", "{}", 0, 0);
                    else
                        result = mongoDBWorkerRead.getMongoDBfindSort(mongoClient, mongoCollection, "{}", "{}", "{}", 0, 0);
                    return result;
                } else if (db.contains("rest")) {
                    JSONObject result = RestWorker.selectRest(database);
                    return result;
                } else {
                    return null;
                }
            }
        } catch (NullPointerException e) {
            LOGGER.info("PreLoadCorpora:I001:<Any>> Not Loaded: Database connection failed");
        }
        return null;
    }

    /**
     * Returns the data array of the offer matrix. It returns null when no matrix is configured,
     * when the backend is unknown, or when a caught failure occurs. The MongoDB branch reads the
     * collection passed in with an empty filter, not the db or table named in the config.
     */
    public static JSONArray loadOffers(MongoClient mongoClient, MongoDBWorkerRead mongoDBWorkerRead, MongoCollection mongoCollection, CqlSession session) {
        if (settings.getPredictorOfferMatrix() != null) {
            String offerMJSON = settings.getPredictorOfferMatrix();
            JSONObject offer = new JSONObject(offerMJSON);
            try {
                String db = offer.getString("database").toLowerCase().trim();
                if (db.contains("cassandra")) {
                    LOGGER.info("PreLoadCorpora:Offer Matrix Loaded: select * from " + offer.getString("table"));
                    JSONArray result = (JSONArray) CassandraWorker.selectCassandra(session, "select * from " + offer.getString("table"), "r", "*").get("data");
                    return result;
                } else if (db.contains("mongodb")) {
                    JSONArray result = (JSONArray) mongoDBWorkerRead.getMongoDBfindSort(mongoClient, mongoCollection, "{}", "{}", "{}", 0, 0).get("data");
                    return result;
                } else if (db.contains("rest")) {
                    // A named or implicit API source takes precedence over RestWorker.
                    GenericApiSource source = resolveOfferApiSource(offer);
                    if (source != null) {
                        return new GenericApiCaller().callAndMapArray(source, new JSONObject());
                    }
                    // Reached only when no named source exists and url, db and table are all
                    // blank. The lowercased database value is then passed as the endpoint.
                    JSONArray result = (JSONArray) RestWorker.selectRest(db).get("data");
                    return result;
                }
            } catch (NullPointerException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
                LOGGER.info("PreLoadCorpora:I001:Offer Matrix Not Loaded: Database connection failed");
            }
        }
        return null;
    }

    /**
     * Same backends as loadOffers, but the result is an object keyed by the configured key. A
     * matrix config without key gives null, and a MongoDB response carrying ErrorMessage gives an
     * empty object.
     */
    public static JSONObject loadOffersWithKey(MongoDBWorkerRead mongoDBWorkerRead, MongoCollection mongoCollection, CqlSession session) {
        if (settings.getPredictorOfferMatrix() != null) {
            String offerMJSON = settings.getPredictorOfferMatrix();
            JSONObject offer = new JSONObject(offerMJSON);
            if (offer.has("key")) {
                String key = offer.getString("key");

                try {
                    String db = offer.getString("database").toLowerCase().trim();
                    if (db.contains("cassandra")) {
                        LOGGER.info("PreLoadCorpora:Offer Matrix with Key Loaded: select * from " + offer.getString("table"));
                        JSONObject result = (JSONObject) CassandraWorker.selectCassandraWithKey(session, "select * from " + offer.getString("table"), "r", "*", key).get("data");
                        return result;
                    } else if (db.contains("mongodb")) {
                        JSONObject result = new JSONObject();
                        JSONObject resultStage = MongoDBWorkerRead.getMongoDBfindSortWithKey(mongoCollection, "{}", "{}", "{}", key, 0, 0);
                        if (resultStage.has("ErrorMessage")) // if resultStage has an error message, log it
                        {
                            LOGGER.error("PreLoadCorpora:Offer Matrix With Key Not Loaded: " + resultStage.get("ErrorMessage"));
                            return result;
                        } else {
                            result = (JSONObject) resultStage.get("data");
                            return result;
                        }

                    } else if (db.contains("rest")) {
                        GenericApiSource source = resolveOfferApiSource(offer);
                        if (source != null) {
                            JSONArray rows = new GenericApiCaller().callAndMapArray(source, new JSONObject());
                            JSONObject keyed = new JSONObject();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                // Rows that are not objects or lack the key field are dropped, and
                                // a repeated key value keeps the last row. Example: with key
                                // offer_id, rows whose offer_id is 7 and 9 become members "7" and
                                // "9".
                                if (row != null && row.has(key)) {
                                    keyed.put(String.valueOf(row.get(key)), row);
                                }
                            }
                            return keyed;
                        }
                        // This fallback endpoint is the lowercased database value, with {key}
                        // replaced when it is present.
                        if (db.contains("{key}")) {
                            db = db.replace("{key}", key);
                        }
                        JSONObject result = (JSONObject) RestWorker.selectRest(db).get("data");
                        return result;
                    }
                } catch (NullPointerException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
                    LOGGER.info("PreLoadCorpora:I001:Offer Matrix With Key Not Loaded: Database connection failed");
                }
            }
        }
        return null;
    }

    /**
     * A source named by apiSource in settings wins. Otherwise the first non-blank of url, db and
     * table becomes the endpoint of an implicit source, whose result mapping is the config's
     * result or, by default, $.data. With no endpoint it returns null, which sends loadOffers and
     * loadOffersWithKey to their RestWorker fallback.
     */
    private static GenericApiSource resolveOfferApiSource(JSONObject offer) {
        String apiSource = offer.optString("apiSource", "");
        GenericApiSource source = GenericApiSource.find(settings, apiSource);
        if (source != null) {
            return source;
        }
        String endpoint = offer.optString("url", "");
        if (endpoint.isBlank()) {
            endpoint = offer.optString("db", "");
        }
        if (endpoint.isBlank()) {
            endpoint = offer.optString("table", "");
        }
        if (endpoint.isBlank()) {
            return null;
        }
        Object mapping = offer.has("result") ? offer.opt("result") : "$.data";
        return GenericApiSource.implicit(
                "implicit_offer_matrix",
                "offer_matrix",
                endpoint,
                new JSONObject().put("result", mapping));
    }

    /**
     * Returns only rows whose static_offers is above 0, sorted on that field as a number. It
     * returns null when no matrix is configured, when the backend is unknown, or when a
     * NullPointerException is caught. A REST config with no resolvable source gives an empty
     * array, not null.
     */
    public static JSONArray loadStaticOffers(MongoClient mongoClient, MongoDBWorkerRead mongoDBWorkerRead, MongoCollection mongoCollection, CqlSession session) {
        if (settings.getPredictorOfferMatrix() != null) {
            String offerMJSON = settings.getPredictorOfferMatrix().intern();
            JSONObject offer = new JSONObject(offerMJSON);
            try {
                String db = offer.getString("database").toLowerCase().trim();
                JSONArray result = new JSONArray();
                if (db.contains("cassandra")) {
                    String sql = "select * from " + offer.getString("table") + " where static_offers > 0 allow filtering";
                    LOGGER.info("PreLoadCorpora:Offer Matrix About to Load: " + sql);
                    result = (JSONArray) CassandraWorker.selectCassandra(session, sql, "r", "*").get("data");
                    if (result.isEmpty()) {
                        LOGGER.warn("PreLoadCorpora:Offer Matrix Static Not Loaded: " + sql);
                    }
                } else if (db.contains("mongodb")) {
                    result = (JSONArray) mongoDBWorkerRead.getMongoDBfindSort(mongoClient, mongoCollection, "{static_offers:{$gt:0}}", "{}", "{static_offers:1}", 0, 0).get("data");
                    if (result.isEmpty()) {
                        LOGGER.warn("PreLoadCorpora:Offer Matrix Static Not Loaded, ensure that following values are present: offer_id, offer_name, price, static_offers. Include static_offers in loop.");
                    }
                } else if (db.contains("rest")) {
                    GenericApiSource source = resolveOfferApiSource(offer);
                    if (source != null) {
                        JSONArray rows = new GenericApiCaller().callAndMapArray(source, new JSONObject());
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.optJSONObject(i);
                            // optDouble defaults to 0, so rows without a numeric static_offers are
                            // left out.
                            if (row != null && row.optDouble("static_offers", 0) > 0) {
                                result.put(row);
                            }
                        }
                    }
                } else {
                    return null;
                }
                // Rows from all three backends go through this same sort on static_offers,
                // including the already sorted MongoDB rows.
                result = JSONArraySort.sortArray(result, "static_offers", "number", "a");
                return result;
            } catch (NullPointerException e) {
                LOGGER.info("PreLoadCorpora:I001:Offer Matrix Static Not Loaded: Database connection failed");
            }

        }
        return null;
    }

    /**
     * Opens the collection named by db and table in the budget JSON from settings. Any exception,
     * including one from an absent budget config, is logged at info level and gives null.
     */
    public static MongoCollection getBudgetColl(MongoClient mongoClient) {
        try {

            JSONObject offer = new JSONObject(settings.getPredictorOfferBudget());
            return settingsConnection.connectMongoDB(mongoClient, offer.getString("db"), offer.getString("table"));
        } catch (Exception e) {
            LOGGER.info("PreLoadCorpora:I001:No budget matrix configured.");
        }
        return null;
    }

}
