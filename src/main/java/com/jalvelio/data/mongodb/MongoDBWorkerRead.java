package com.jalvelio.data.mongodb;

import com.jalvelio.data.DataWorker;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Projections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads from an open collection: find, find one, keyed and aggregated lists.
 */
public class MongoDBWorkerRead {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerRead.class.getName());

    /**
     * Shared by the readers below. An empty string becomes "{}", which matches every document,
     * keeps every field and leaves the order unchanged. A null argument fails at isEmpty. A limit
     * of 0 means no limit in the driver.
     */
    private static FindIterable<Document> find(MongoCollection collection, String find, String projection, String sort, int skip, int limit) {
        if (find.isEmpty()) find = "{}";
        if (projection.isEmpty()) projection = "{}";
        if (sort.isEmpty()) sort = "{}";
        return ((MongoCollection<Document>) collection).find(Document.parse(find)).projection(Document.parse(projection)).sort(Document.parse(sort)).skip(skip).limit(limit);
    }

    /**
     * Documents matching find as {"data": [documents]}; limit 0 reads all.
     */
    public JSONObject getMongoDBfindSort(MongoClient mongoClient, MongoCollection collection, String findIn, String projectionsIn, String sortIn, int skip, int limit) {
        JSONObject buildInfo = new JSONObject();
        JSONArray buildInfoArray = new JSONArray();
        // The cursor is closed by try-with-resources, even when reading fails partway through.
        try (MongoCursor<Document> cursor = find(collection, findIn, projectionsIn, sortIn, skip, limit).iterator()) {
            while (cursor.hasNext()) {
                buildInfoArray.put(new JSONObject(cursor.next().toJson()));
            }
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRead:getMongoDBfindSort:E001: Find: " + findIn + " Error: " + e.getMessage());
            // Documents read before the failure stay in the array, so the result holds both
            // ErrorMessage and a partial data list.
            buildInfo.put("ErrorMessage", e.toString());
        }
        // put returns the same object, so data is always present, even after an error.
        return buildInfo.put("data", buildInfoArray);
    }

    /**
     * Documents matching find as {"data": {value of key: document}}; a later document with the
     * same key value replaces an earlier one.
     */
    public static JSONObject getMongoDBfindSortWithKey(MongoCollection collection, String findIn, String projectionsIn, String sortIn, String key, int skip, int limit) {
        JSONObject buildInfo = new JSONObject();
        JSONObject buildInfoDoc = new JSONObject();
        try (MongoCursor<Document> cursor = find(collection, findIn, projectionsIn, sortIn, skip, limit).iterator()) {
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                // A document without key is stored under "null". All such documents share that
                // entry and only the last one remains.
                buildInfoDoc.put(String.valueOf(doc.get(key)), new JSONObject(doc.toJson()));
            }
            // Set only after the whole cursor is read, so a failure yields ErrorMessage and no
            // data key.
            buildInfo.put("data", buildInfoDoc);
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRead:getMongoDBfindSortWithKey:E001: Find: " + findIn + " Error: " + e.getMessage());
            buildInfo.put("ErrorMessage", e.toString());
        }
        return buildInfo;
    }

    /**
     * The first document matching find, or an empty document when there is none.
     */
    public static Document getMongoDBfindOne(MongoCollection collection, String findIn, String projectionsIn) {
        try {
            // No sort is given, so "first" follows the collection's natural order.
            Document doc = find(collection, findIn, projectionsIn, "{}", 0, 1).first();
            if (doc != null) {
                return doc;
            }
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRead:getMongoDBfindOne:E001: Find: " + findIn + " Error: " + e.getMessage());
        }
        // No match and a failed lookup both end here, and callers cannot tell them apart.
        return new Document();
    }

    /**
     * The first document matching find, limited to the comma separated fields ("{}" for all), in
     * the stage data format of type "c" (input/value columns) or "r" (rows); data is empty when
     * nothing matches.
     */
    public static JSONObject getMongoDBfindOneMulti(MongoCollection collection, String findIn, String fields, String type) {
        String projection = "{}";
        if (!fields.equals("{}")) {
            // Spaces are removed before splitting, so "a, b" becomes ["a", "b"].
            List<String> fieldList = new ArrayList<String>(Arrays.asList(fields.replace(" ", "").split(",")));
            projection = Projections.fields(Projections.include(fieldList), Projections.excludeId()).toBsonDocument().toJson();
        }
        Document doc = getMongoDBfindOne(collection, findIn, projection);
        // With "{}" the _id is still returned. Removing it makes a document holding only _id count
        // as empty.
        doc.remove("_id");
        if (doc.isEmpty()) {
            return new JSONObject().put("data", new JSONArray());
        }
        return DataWorker.resultSet(new JSONObject(doc.toJson()), fields, type);
    }

    /**
     * The values of field among the documents matching find, each with its count, ordered by
     * value, or by count (highest first) when sortCount is set.
     */
    public static Document aggregateList(MongoCollection collection, String field, String findIn, int limit, boolean sortCount) {
        Document list = new Document();
        try {
            // findIn is parsed as given, without the "{}" fallback that find applies. The $limit
            // stage needs a positive limit. When parsing or the pipeline fails, the error is
            // logged and the list comes back empty.
            List<Document> pipeline = Arrays.asList(
                    new Document("$match", Document.parse(findIn)),
                    new Document("$group", new Document("_id", "$" + field).append("count", new Document("$sum", 1))),
                    new Document("$sort", sortCount ? new Document("count", -1) : new Document("_id", 1)),
                    new Document("$limit", limit));
            // allowDiskUse lets $group and $sort spill to disk instead of failing at the server's
            // memory limit.
            for (Document doc : ((MongoCollection<Document>) collection).aggregate(pipeline).allowDiskUse(true)) {
                // Documents missing field group under null, which becomes the key "null". Document
                // keeps insertion order, so the $sort order survives.
                list.put(String.valueOf(doc.get("_id")), doc.get("count"));
            }
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRead:aggregateList:E001: Find: " + findIn + " Field: " + field + " Error: " + e.getMessage());
        }
        return list;
    }
}
