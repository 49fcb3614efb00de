/*
 * Administers MongoDB databases and documents through static calls, each of which opens its own
 * client from GlobalSettings.connectMongoDBUnsecure() and uses it inside try-with-resources so it
 * is closed before the call returns. The database calls create a database by creating a
 * placeholder collection, drop a database, or list every database with its dbStats. The document
 * calls delete by a JSON filter, insert one or many documents, or empty a collection. Most
 * failures are caught and turned into a "message" of the form "Error: ..." rather than thrown, so
 * callers must inspect the returned JSON. addMongoDocuments reuses deleteMongoDocuments to clear
 * an existing match before it inserts.
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongoDBWorkerDB {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerDB.class.getName());

    /**
     * MongoDB creates a database lazily, so the database named dbIn only appears once the empty
     * "_data" collection exists in it. If that collection already exists the server rejects the
     * create, and the error text is returned under "message" instead of being thrown.
     */
    public static JSONObject addMongoDatabase(String dbIn) throws Exception {
        LOGGER.info("addMongoDatabase processed for " + dbIn);
        JSONObject buildInfo = new JSONObject();
        String collection = "_data";
        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        try (MongoClient client = mongoClient) {
            MongoDatabase db = mongoClient.getDatabase(dbIn);
            db.createCollection(collection);
            buildInfo.put("message", "Success");
        } catch (Exception e) {
            LOGGER.error("Add MongoDB error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

    /**
     * Dropping removes the whole database with all its collections, and the call reports "Success"
     * once the drop command returns.
     */
    public static JSONObject dropMongoDatabase(String dbIn) throws Exception {
        LOGGER.info("dropMongoDatabase processed for " + dbIn);
        JSONObject buildInfo = new JSONObject();
        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        try (MongoClient client = mongoClient) {
            MongoDatabase db = mongoClient.getDatabase(dbIn);
            db.drop();
            buildInfo.put("message", "Success");
        } catch (Exception e) {
            LOGGER.error("Drop MongoDB error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

    /**
     * Returns JSON text rather than an object. Each listDatabases entry (name, sizeOnDisk, empty)
     * is appended under "databases", and JSONObject.append turns that key into an array, so two
     * databases give {"databases":[{...},{...}]}. An error partway through keeps the databases
     * already gathered and adds "message".
     */
    public static String getMongoDBs() throws Exception {
        LOGGER.info("getMongoDBs processed.");
        JSONObject buildInfo = new JSONObject();
        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        try (MongoClient client = mongoClient) {
            ListDatabasesIterable<Document> dbs = mongoClient.listDatabases();
            MongoCursor<Document> dbAll = dbs.iterator();
            while (dbAll.hasNext()) {
                Document databaseName = dbAll.next();
                MongoDatabase db = mongoClient.getDatabase((String)databaseName.get("name"));
                Document stats = db.runCommand(new Document("dbStats", 1));
                // The dbStats output is attached to the listing entry itself as "stats", and a
                // copy of that entry is what gets appended.
                databaseName.append("stats", stats);
                buildInfo.append("databases", new Document(databaseName));
            }
        } catch (Exception e) {
            LOGGER.error("Get MongoDB error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo.toString();
    }

    /**
     * search is a JSON filter such as {"status":"old"}; every matching document is removed, and
     * "message" holds the deleted count as a number, e.g. 3, rather than text. The outer try
     * catches a filter that Document.parse rejects before any client is opened; the inner try
     * catches driver and server failures.
     */
    public static JSONObject deleteMongoDocuments(String database, String collection, String search) {
        LOGGER.info("deleteMongoDocuments processed.");
        JSONObject buildInfo = new JSONObject();
        try {
            Bson searchObj = Document.parse(search);
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            try (MongoClient client = mongoClient) {
                MongoDatabase db = mongoClient.getDatabase(database);
                MongoCollection coll = db.getCollection(collection);
                DeleteResult r = coll.deleteMany(searchObj);
                buildInfo.put("message", r.getDeletedCount());
            } catch (Exception e) {
                LOGGER.error("Delete MongoDB Documents error.", new Exception("Error " + e.toString()));
                buildInfo.put("message", "Error: " + e.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Delete MongoDB Documents error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

    /**
     * documentJSON must carry "database", "collection", "key", "value" and "document". These reads
     * run before any try block, so a missing field throws out of the method. When the document to
     * insert contains the key field, every stored document whose key equals value is deleted
     * first, so the insert acts as a replace: with key "sku" and value "A1", existing {"sku":"A1"}
     * rows are removed before the new row is added.
     */
    public static JSONObject addMongoDocuments(String documentJSON) throws Exception {
        LOGGER.info("addMongoDocuments processed.");
        Document document;
        // buildInfo starts as the parsed request, so the response echoes every request field and
        // adds "message".
        JSONObject buildInfo = new JSONObject(documentJSON);
        String database = buildInfo.getString("database");
        String collection = buildInfo.getString("collection");
        String keyMatch = buildInfo.getString("key");
        String keyValue = buildInfo.getString("value");
        String find = new Document(keyMatch, keyValue).toJson();
        Document d1 = new Document(Document.parse(documentJSON));
        // "document" may arrive either as JSON text or as a nested object. For the nested form
        // getString throws ClassCastException, and the embedded Document is then used as is.
        try {
            document = Document.parse(d1.getString("document"));
        } catch (ClassCastException e) {
            document = (Document)d1.get("document");
        }
        try {
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            try (MongoClient client = mongoClient) {
                MongoDatabase db = mongoClient.getDatabase(database);
                MongoCollection coll = db.getCollection(collection);
                if (document.containsKey(keyMatch)) {
                    buildInfo.put(keyMatch, keyValue);
                    MongoDBWorkerDB.deleteMongoDocuments(database, collection, find);
                }
                if (document.containsKey("$$hashKey")) {
                    document.remove("$$hashKey");
                }
                // Removing "_id" lets the server assign a fresh id, so a document sent back with
                // its old id is stored as a new row.
                if (document.containsKey("_id")) {
                    document.remove("_id");
                }
                coll.insertOne(new Document(document));
                buildInfo.put("message", "Success");
            } catch (Exception e) {
                System.out.println("addMongoDocuments Error: " + e.toString());
                buildInfo.put("message", "Error: " + e.toString());
            }
            return buildInfo;
        } catch (Exception e) {
            System.out.println("addMongoDocuments Error: " + e.toString());
            LOGGER.error("Add MongoDB Document error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
            return buildInfo;
        }
    }

    /**
     * Takes an already parsed request whose "document" is a JSON array and inserts each element as
     * its own document, one insertOne per element. An error stops the loop, leaves the earlier
     * elements stored and sets "message" to the error. The request object itself is modified and
     * returned.
     */
    public static JSONObject addMongoDocumentsMulti(JSONObject buildInfo) throws Exception {
        LOGGER.info("addMongoDocumentsMulti processed.");
        String database = buildInfo.getString("database");
        String collection = buildInfo.getString("collection");
        JSONArray documents = buildInfo.getJSONArray("document");
        try {
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            try (MongoClient client = mongoClient) {
                MongoDatabase db = mongoClient.getDatabase(database);
                MongoCollection coll = db.getCollection(collection);
                for (int i = 0; i < documents.length(); ++i) {
                    Document d1 = new Document(Document.parse(documents.getJSONObject(i).toString()));
                    coll.insertOne(d1);
                }
                buildInfo.put("message", "Success");
            } catch (Exception e) {
                System.out.println("addMongoDocuments Error: " + e.toString());
                buildInfo.put("message", "Error: " + e.toString());
            }
            return buildInfo;
        } catch (Exception e) {
            System.out.println("addMongoDocuments Error: " + e.toString());
            LOGGER.error("Add MongoDB Document error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
            return buildInfo;
        }
    }

    /**
     * Removes every document from the collection using an empty filter, but keeps the collection
     * itself. On success no "message" is added, so the response is the request echoed back; only a
     * failure adds "Error: ...". A missing "database" or "collection" field is thrown inside the
     * try and reported the same way.
     */
    public static JSONObject deleteAllDocuments(String documentJSON) throws Exception {
        LOGGER.info("deleteAllCollection processed.");
        JSONObject buildInfo = new JSONObject(documentJSON);
        try {
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            try (MongoClient client = mongoClient) {
                String database = buildInfo.getString("database");
                String collection = buildInfo.getString("collection");
                MongoDatabase db = mongoClient.getDatabase(database);
                MongoCollection<Document> coll = db.getCollection(collection);
                coll.deleteMany(new Document());
                LOGGER.info("deleteAllCollection processed: deleted");
            } catch (Exception e) {
                LOGGER.error("Delete MongoDB Documents error.", new Exception("Error " + e.toString()));
                buildInfo.put("message", "Error: " + e.toString());
            }
        } catch (Exception e) {
            LOGGER.error("Delete MongoDB Documents error.", new Exception("Error " + e.toString()));
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }
}
