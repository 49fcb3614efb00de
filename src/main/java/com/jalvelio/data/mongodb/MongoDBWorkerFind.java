/*
 * Reads from MongoDB collections and returns the results as org.json values. The find and group
 * calls open their own client from GlobalSettings.connectMongoDBUnsecure() and close it when done,
 * while the pipeline calls run on a MongoCollection the caller passes in and leave its lifetime to
 * the caller. Filters, sorts, groups and projections arrive as JSON text and are parsed into BSON
 * Documents. Results go under "data", and errors are reported as "message" or "ErrorMessage"
 * rather than thrown. Several overloads only fill in a default sort, skip/limit or result shape
 * and delegate to a fuller method.
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.Block;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Projections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;

public class MongoDBWorkerFind {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerFind.class.getName());

    /**
     * Sorting by ascending _id keeps successive skip/limit pages in a stable order.
     */
    public static JSONObject getMongoDBfind(String dbIn, String collIn, String fieldIn, String projectionsIn, int skip, int limit) {
        return MongoDBWorkerFind.getMongoDBfindSort(dbIn, collIn, fieldIn, projectionsIn, "{_id:1}", skip, limit);
    }

    /**
     * Runs the pipeline in list mode ("a") and returns just the array of rows; the empty key plays
     * no part in that mode.
     */
    public static JSONArray getMongoDBAggregatePipelineRuntime(MongoCollection collection, String aggregateIn) {
        return (JSONArray)MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(collection, aggregateIn, "", "a").get("data");
    }

    /**
     * Keyed mode ("d"): the result is an object that maps each row's value of key to the row.
     */
    public static JSONObject getMongoDBAggregatePipelineRuntime(MongoCollection collection, String aggregateIn, String key) {
        return MongoDBWorkerFind.getMongoDBAggregatePipelineRuntime(collection, aggregateIn, key, "d");
    }

    /**
     * With type "d", one object is built, keyed by String.valueOf of each result's key field, so
     * rows that share a key overwrite one another and rows without the field collect under "null".
     * Any other type returns {"data":[...]} in cursor order. aggregateIn must be a JSON array of
     * stage objects, e.g. [{"$match":{"a":1}},{"$limit":5}].
     */
    public static JSONObject getMongoDBAggregatePipelineRuntime(MongoCollection collection, String aggregateIn, String key, String type) {
        JSONArray buildInfo = new JSONArray();
        JSONObject buildInfoDoc = new JSONObject();
        try {
            // Escaped text is unescaped in two passes: first every literal backslash-n pair is
            // removed, then every remaining backslash, so [{\"$match\":{}}] becomes
            // [{"$match":{}}].
            if (aggregateIn.contains("\\")) {
                aggregateIn = aggregateIn.replace("\\n", "");
                aggregateIn = aggregateIn.replace("\\", "");
            }
            JSONArray pipelineElements = new JSONArray(aggregateIn);
            ArrayList<Document> pipeLineArray = new ArrayList<Document>();
            // Each stage is parsed again through Document.parse, so MongoDB extended JSON such as
            // {"$date": ...} inside a stage becomes the matching BSON type.
            for (int i = 0; i < pipelineElements.length(); ++i) {
                Document prepValue = Document.parse(pipelineElements.getJSONObject(i).toString());
                pipeLineArray.add(prepValue);
            }
            // allowDiskUse lets large $sort or $group stages spill to temporary files instead of
            // failing at the server's memory limit.
            MongoCursor cursor = collection.aggregate(pipeLineArray).allowDiskUse(true).iterator();
            while (cursor.hasNext()) {
                Document doc = (Document)cursor.next();
                if (type.equals("d")) {
                    buildInfoDoc.put(String.valueOf(doc.get((Object)key)), (Object)doc);
                    continue;
                }
                // dates are handed on as ISO-8601 text, which {"$date": ...} reads back
                JSONObject row = new JSONObject(doc);
                doc.forEach((field, value) -> {
                    if (value instanceof Date) {
                        row.put(field, ((Date)value).toInstant().toString());
                    }
                });
                buildInfo.put(row);
            }
            if (type.equals("d")) {
                return buildInfoDoc;
            }
            return new JSONObject().put("data", (Object)buildInfo);
        }
        catch (Exception f) {
            // On failure, keyed mode returns the rows gathered so far plus "ErrorMessage". List
            // mode returns the gathered rows under "data" with no error entry.
            LOGGER.error("getMongoDBAggregatePipelineRuntime:E001: Collection: " + collection.getNamespace() + " Pipeline: " + aggregateIn + " Error: " + f.getMessage());
            f.printStackTrace();
            buildInfoDoc.put("ErrorMessage", f.getMessage());
            if (type.equals("d")) {
                return buildInfoDoc;
            }
            return new JSONObject().put("data", (Object)buildInfo);
        }
    }

    /**
     * Returns only the "scoring_data" field of each result, as a flat array in cursor order. The
     * pipeline text is prepared the same way as in the method above, and on any failure the values
     * gathered so far are returned.
     */
    public static JSONArray getMongoDBAggregatePipelineRuntimeJSON(MongoCollection collection, String aggregateIn) {
        JSONArray buildInfo = new JSONArray();
        try {
            if (aggregateIn.contains("\\")) {
                aggregateIn = aggregateIn.replace("\\n", "");
                aggregateIn = aggregateIn.replace("\\", "");
            }
            JSONArray pipelineElements = new JSONArray(aggregateIn);
            ArrayList<Document> pipeLineArray = new ArrayList<Document>();
            for (int i = 0; i < pipelineElements.length(); ++i) {
                Document prepValue = Document.parse(pipelineElements.getJSONObject(i).toString());
                pipeLineArray.add(prepValue);
            }
            MongoCursor<Document> cursor = collection.aggregate(pipeLineArray).allowDiskUse(true).iterator();
            while (cursor.hasNext()) {
                Document doc = cursor.next();
                Object docObj = doc.get((Object)"scoring_data");
                // A value the JSONArray refuses is logged with its document and skipped, so one
                // bad row does not end the scan.
                try {
                    buildInfo.put(docObj);
                }
                catch (Exception e) {
                    LOGGER.error("F'it lets keep going...: \n" + doc);
                }
            }
            return buildInfo;
        }
        catch (Exception f) {
            LOGGER.error("Pipeline: \n" + aggregateIn);
            f.printStackTrace();
            return buildInfo;
        }
    }

    /**
     * Runs find with a JSON filter and sort, an optional comma-separated include list, skip and
     * countLimit. An empty sort or filter becomes {}, meaning no order or every document. "null",
     * "{}" and "none" mean no projection; a list such as "name,age" returns only those fields,
     * with _id excluded. To the driver, a countLimit of 0 means no limit.
     */
    public static JSONObject getMongoDBfindSort(String dbIn, String collIn, String fieldIn, String projectionsIn, String sort, int skip, int countLimit) {
        LOGGER.info("getMongoDBfind processed for " + collIn);
        JSONArray buildInfoArray = new JSONArray();
        JSONObject buildInfo = new JSONObject();
        try {
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            if (sort.isEmpty()) {
                sort = "{}";
            }
            if (fieldIn.isEmpty()) {
                fieldIn = "{}";
            }
            Document sortBSON = Document.parse(sort);
            Document fieldInBSON = Document.parse(fieldIn);
            List<String> projectionsInList = new ArrayList<String>(Arrays.asList(projectionsIn.split(",")));
            MongoCursor<Document> cursor = null;
            try (MongoClient client = mongoClient) {
                Document t;
                MongoDatabase db = mongoClient.getDatabase(dbIn);
                if (projectionsIn.equals("null") || projectionsIn.equals("{}") || projectionsIn.equals("none")) {
                    // Results are pulled from the server in batches of 500 as the cursor is read.
                    cursor = db.getCollection(collIn).find(fieldInBSON).sort(sortBSON).batchSize(500).skip(skip).limit(countLimit).iterator();
                } else if (projectionsIn.contains("{") & projectionsIn.contains(":")) {
                    System.out.println("\nMongoDBWorkerFind.getMongoDBfindSort: Provide projection field list as comma separated fields without punctuation. Failure imminent.. ahhh...\n");
                } else {
                    cursor = db.getCollection(collIn).find(fieldInBSON).sort(sortBSON).projection(Projections.fields(Projections.include(projectionsInList), Projections.exclude("_id"))).batchSize(500).skip(skip).limit(countLimit).iterator();
                }
                int i = 0;
                while (cursor.hasNext()) {
                    // Each result goes through extended JSON text, so ObjectIds and dates appear
                    // in the array as {"$oid":...} and {"$date":...} objects.
                    t = new Document((Map)cursor.next());
                    JSONObject x = new JSONObject(t.toJson());
                    // With countLimit 1, the single result is stored under "data" as a Document
                    // rather than a one-element array, so callers receive an object, not a list.
                    if (countLimit == 1) {
                        buildInfo.put("data", (Object)new Document(t));
                        continue;
                    }
                    buildInfoArray.put(i, (Object)x);
                    ++i;
                }
                if (countLimit == 1) {
                    System.out.println("One only, then use Document.");
                } else {
                    buildInfo.put("data", (Object)buildInfoArray);
                }
            }
            catch (Exception e) {
                LOGGER.error("MongoDB 'find' error. Error " + e.toString());
                buildInfo.put("message", "Error: " + e.toString());
            }
            return buildInfo;
        }
        catch (Exception f) {
            f.printStackTrace();
            LOGGER.error("getMongoDBfind: " + f.toString());
            buildInfo.put("ErrorMessage", (Object)f.toString());
            return buildInfo;
        }
    }

    /**
     * Same as getMongoDBfindAggregate2 with skip and limit 0, which selects the pipeline without
     * paging that ends in $unwind.
     */
    public static JSONObject getMongoDBfindAggregate(String dbIn, String collIn, String fieldFindIn, String projectionsIn, String aggregateIn, String sortIn) {
        return MongoDBWorkerFind.getMongoDBfindAggregate2(dbIn, collIn, fieldFindIn, projectionsIn, aggregateIn, sortIn, 0L, 0L);
    }

    /**
     * Builds a fixed pipeline of $sort, $match, $group and $project from the four JSON strings, in
     * that order. The $group uses aggregateIn as its _id expression with no accumulators, so
     * {"c":"$city"} yields one row per distinct city. A positive limit appends $skip and $limit;
     * otherwise the list ends with $unwind on "$_id". Each row is appended under "data", which
     * JSONObject.append turns into an array.
     */
    public static JSONObject getMongoDBfindAggregate2(String dbIn, String collIn, String fieldFindIn, String projectionsIn, String aggregateIn, String sortIn, long skip, long limit) {
        LOGGER.info("getMongoDBfindAggregate processed for " + collIn);
        JSONObject buildInfo = new JSONObject();
        try {
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            Document sortBSON = Document.parse(sortIn);
            Document aggregateBSON = Document.parse(aggregateIn);
            Document fieldInBSON = Document.parse(fieldFindIn);
            Document projectionsInBSON = Document.parse(projectionsIn);
            // The consumer appends a copy of each result under "data" while forEach drains the
            // cursor.
            Block<Document> out = document -> buildInfo.append("data", (Object)new Document(document));
            Block<Document> outPrint = document -> System.out.println(document.toJson());
            try (MongoClient client = mongoClient) {
                MongoCollection<Document> collection;
                MongoDatabase db = mongoClient.getDatabase(dbIn);
                if (limit > 0L) {
                    collection = db.getCollection(collIn);
                    // skip and limit arrive as long and are narrowed to Integer for the $skip and
                    // $limit stages through DataTypeConversions.getIntFromDoubleIntLong.
                    collection.aggregate(Arrays.asList(Aggregates.sort(sortBSON), Aggregates.match(fieldInBSON), Aggregates.group(aggregateBSON, new BsonField[0]), Aggregates.project(projectionsInBSON), Aggregates.skip((Integer)DataTypeConversions.getIntFromDoubleIntLong(skip)), Aggregates.limit((Integer)DataTypeConversions.getIntFromDoubleIntLong(limit)))).allowDiskUse(true).forEach((Consumer)out);
                } else {
                    collection = db.getCollection(collIn);
                    collection.aggregate(Arrays.asList(Aggregates.sort(sortBSON), Aggregates.match(fieldInBSON), Aggregates.group(aggregateBSON, new BsonField[0]), Aggregates.project(projectionsInBSON), Aggregates.unwind("$_id"))).allowDiskUse(true).forEach((Consumer)out);
                }
            }
            catch (Exception e) {
                LOGGER.error("MongoDB 'aggregate' error. Error " + e.toString());
                buildInfo.put("message", "Error: " + e.toString());
            }
            return buildInfo;
        }
        catch (Exception f) {
            f.printStackTrace();
            buildInfo.put("ErrorMessage", (Object)f.toString());
            return buildInfo;
        }
    }

    /**
     * Describes a collection's shape from the first document that matches fieldIn: "labels" holds
     * its field names and "datatype" the class of each value, at the same indexes. The query reads
     * at most one document from the start of the result. Any projectionsIn other than "null" or
     * "{}" is passed to include as a single field name, and _id stays included by default.
     */
    public static JSONObject getMongoDBfindLabels(String dbIn, String collIn, String fieldIn, String projectionsIn, int skip) {
        LOGGER.info("getMongoDBfindLabels processed for " + collIn);
        JSONObject buildInfo = new JSONObject();
        try {
            Document fieldInBSON = Document.parse(fieldIn);
            MongoCursor<Document> cursor = null;
            MongoClient mongoClient = GlobalSettings.connectMongoDBUnsecure();
            try (MongoClient client = mongoClient) {
                MongoDatabase db = mongoClient.getDatabase(dbIn);
                if (projectionsIn.equals("null") || projectionsIn.equals("{}")) {
                    cursor = db.getCollection(collIn).find(fieldInBSON).skip(0).limit(1).iterator();
                } else {
                    cursor = db.getCollection(collIn).find(fieldInBSON).projection(Projections.fields(Projections.include(projectionsIn))).skip(0).limit(1).iterator();
                }
                while (cursor.hasNext()) {
                    try {
                        Document t = new Document((Map)cursor.next());
                        String[] labels = new String[t.entrySet().size()];
                        String[] datatype = new String[t.entrySet().size()];
                        int i = 0;
                        for (Map.Entry<String, Object> entry : t.entrySet()) {
                            labels[i] = entry.getKey();
                            // Class.toString gives text such as "class java.lang.String"; a null
                            // value is recorded as the word "null" so the two arrays stay aligned.
                            datatype[i] = entry.getValue() == null ? "null" : entry.getValue().getClass().toString();
                            ++i;
                        }
                        buildInfo.append("labels", (Object)labels);
                        buildInfo.append("datatype", (Object)datatype);
                    }
                    catch (NullPointerException z) {
                        System.out.println("Error: " + z + "\n");
                    }
                }
            }
            catch (Exception e) {
                LOGGER.error("MongoDB 'find' error. Error " + e.toString());
                buildInfo.put("message", "Error: " + e.toString());
            }
            return buildInfo;
        }
        catch (Exception f) {
            f.printStackTrace();
            buildInfo.put("ErrorMessage", (Object)f.toString());
            return buildInfo;
        }
    }
}
