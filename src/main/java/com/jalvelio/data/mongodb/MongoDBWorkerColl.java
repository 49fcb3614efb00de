/*
 * Static administrative helpers for a MongoDB server: listing collections with their statistics,
 * creating, dropping and renaming collections, and listing, creating and dropping indexes. Each
 * method opens its own client through GlobalSettings.connectMongoDBUnsecure and closes it with
 * try-with-resources, so no connection is shared between calls. Most methods turn driver errors
 * into a message or ErrorMessage field in the returned JSON. getIndexNames and dropIndex let those
 * errors reach the caller instead. dropIndex and createIndex end by calling getIndexNames, which
 * opens a second client, so their result is the index list after the change.
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.MongoNamespace;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongoDBWorkerColl {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerColl.class.getName());

    /**
     * Returns an object whose collection key holds an array of collection descriptors, each with
     * an added stats entry from the collStats command; JSONObject.append creates that array for
     * the first collection. On failure, the collections gathered so far are kept and a message is
     * added beside them.
     */
    public static JSONObject getMongoDBc(String dbIn) throws Exception {

        LOGGER.info("getMongoDBc processed for " + dbIn);
        JSONObject buildInfo = new JSONObject();

        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();

        try (MongoClient client = mongoClient) {

            MongoDatabase db = mongoClient.getDatabase(dbIn);
            // batchSize only sets how many descriptors each server round trip returns; the loop
            // still reads them all.
            ListCollectionsIterable<Document> collections = db.listCollections().batchSize(1000);
            MongoCursor<Document> col = collections.iterator();
            while (col.hasNext()) {
                Document collectionName = col.next();
                Document stats = db.runCommand(new Document("collStats", collectionName.get("name")));
                collectionName.append("stats", stats);
                buildInfo.append("collection", new Document(collectionName));
            }
        } catch (Exception e) {
            LOGGER.error("Get MongoDB Collections error. Error " + e.toString());
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }
    /*
     * Get one collection stats in JSONObject format.
     */
    public static JSONObject getMongoDBcStats(String dbIn, String collIn) throws Exception {

        LOGGER.info("getMongoDBc processed for " + dbIn);
        JSONObject buildInfo = new JSONObject();

        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();

        try (MongoClient client = mongoClient) {

            MongoDatabase db = mongoClient.getDatabase(dbIn);
            // The collStats reply replaces the empty result as a whole, so on success the object
            // holds only the server's fields and no message key.
            String stats = db.runCommand(new Document("collStats", collIn)).toJson();
            JSONObject statsObj = new JSONObject(stats);
            buildInfo = statsObj;
        } catch (Exception e) {
            LOGGER.error("Get MongoDB Collections error. Error " + e.toString());
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

    /*
     * Add MongoDB collection
     */
    public static JSONObject addMongoCollection(String dbIn, String collection) throws Exception {

        LOGGER.info("addMongoCollection processed for " + collection);
        JSONObject buildInfo = new JSONObject();

        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        try (MongoClient client = mongoClient) {

            MongoDatabase db = mongoClient.getDatabase(dbIn);
            // A rejection from the server for this create ends up as an Error: message rather than
            // an exception.
            db.createCollection(collection);
            buildInfo.put("message", "Success");

        } catch (Exception e) {
            LOGGER.error("Add MongoDB Collection error. Error " + e.toString());
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

    /*
     * Drop MongoDB collection
     */
    public static JSONObject dropMongoCollection(String dbIn, String collection) throws Exception {

        LOGGER.info("dropMongoCollection processed for " + collection);
        JSONObject buildInfo = new JSONObject();

        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        try (MongoClient client = mongoClient) {

            MongoDatabase db = mongoClient.getDatabase(dbIn);
            // The message reads Success whenever the drop returns without throwing.
            db.getCollection(collection).drop();
            buildInfo.put("message", "Success");

        } catch (Exception e) {
            LOGGER.error("Drop MongoDB Collection error. Error " + e.toString());
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

    /*
     * Get index names and keys of a collection
     */
    public static String getIndexNames(String database, String collection) throws Exception {

        JSONObject retVal = new JSONObject();
        JSONArray indexes = new JSONArray();

        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();

        try (MongoClient client = mongoClient) {
            MongoDatabase db = mongoClient.getDatabase(database);
            MongoCollection coll = db.getCollection(collection);

            // Each index description is a Document; only its name and key are kept, both in their
            // string form.
            MongoCursor cursor = coll.listIndexes().iterator();
            while (cursor.hasNext()) {
                Object index = cursor.next();

                System.out.println(index.toString());
                JSONObject storeVal = new JSONObject();
                // If an index lacks a name or key, the trace is printed and an empty object is
                // still added, so the array holds one entry per index.
                try {
                    storeVal.put("name", ((org.bson.Document) index).get("name").toString());
                    storeVal.put("key", ((org.bson.Document) index).get("key").toString());
                }catch (Exception e)
                {e.printStackTrace();}

                indexes.put(storeVal);
            }
        }
        // Connection or listing errors are not caught here and reach the caller as exceptions.
        retVal.put("indexes", indexes);
        return retVal.toString();
    }

    /*
     * Drop Index
     * */
    public static String dropIndex(String database, String collection, String indexName) throws Exception {

        JSONObject retVal = new JSONObject();
        JSONArray indexes = new JSONArray();
        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();

        try (MongoClient client = mongoClient) {
            MongoDatabase db = mongoClient.getDatabase(database);
            MongoCollection<Document> coll = db.getCollection(collection);
            // If the drop throws, the exception leaves the method before the listing below runs.
            coll.dropIndex(indexName);
        }

        // Get new index listing
        return getIndexNames(database, collection);
    }

    /*
     * Create Index
     * */
    public static String createIndex(String database, String collection, String indexName, String indexSetting) throws Exception {

        JSONObject retVal = new JSONObject();
        JSONArray indexes = new JSONArray();
        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        String retValStr = "";

        List<String> indexesL = new ArrayList<>(Arrays.asList(indexName.split(",")));

        try {
            // indexName must be a JSON key document such as {"field": 1}; Document.parse throws on
            // anything else, and the catch below turns that into an error result.
            Document bsonIndex = Document.parse(indexName);
            try (MongoClient client = mongoClient) {
                MongoDatabase db = mongoClient.getDatabase(database);
                MongoCollection<Document> coll = db.getCollection(collection);
                coll.createIndex(bsonIndex);

                // Get new index listing
                retValStr = getIndexNames(database, collection);
            }
        }catch (Exception e){
            LOGGER.error("Index Creation Error: " + e.toString());
            e.printStackTrace();
            // Errors come back as a JSON string with an ErrorMessage key instead of the index
            // listing.
            retValStr = "{\"ErrorMessage\": \"" + e.toString() + "\"}";
        }

        return retValStr;
    }

    /*
     * Rename MongoDB collection
     */
    public static JSONObject renameCollection(String dbIn, String collection, String newCollection) throws Exception {

        LOGGER.info("renameCollection processed for " + collection);
        JSONObject buildInfo = new JSONObject();

        MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
        try (MongoClient client = mongoClient) {

            MongoDatabase db = mongoClient.getDatabase(dbIn);
            // The target namespace keeps the same database, so the rename stays within dbIn.
            MongoNamespace mongoNamespace = new MongoNamespace(dbIn,newCollection);

            db.getCollection(collection).renameCollection(mongoNamespace);
            buildInfo.put("message", "Success");

        } catch (Exception e) {
            // Try-with-resources has already closed the client before this catch block runs.
            mongoClient.close();
            LOGGER.error("Rename MongoDB Collection error. Error " + e.toString());
            buildInfo.put("message", "Error: " + e.toString());
        }
        return buildInfo;
    }

}
