package com.jalvelio.data.mongodb;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoCollection;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.json.JSONObject;

/**
 * Writes the prediction log: one document per scored request, with the date fields the learning
 * pipelines select on.
 */
public class MongoDBWorkerLogging {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerLogging.class.getName());

    /**
     * If loading fails, settings stays null. The Kafka check below then throws inside the task,
     * after the insert, and is only logged.
     */
    static GlobalSettings settings = null;

    static {
        try {
            settings = new GlobalSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds date_log (now) and its month (date_index), day, hour and minute indexes.
     */
    public static Document getDateLog(Document doc) {
        // One Date feeds every field, so date_log and the indexes agree.
        Date now = new Date();
        // The indexes use the JVM's default time zone. Calendar months start at 0, so January is
        // stored as 1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        doc.put("date_log", now);
        doc.put("date_index", calendar.get(Calendar.MONTH) + 1);
        doc.put("day_index", calendar.get(Calendar.DAY_OF_MONTH));
        doc.put("hour_index", calendar.get(Calendar.HOUR_OF_DAY));
        doc.put("minute_index", calendar.get(Calendar.MINUTE));
        return doc;
    }

    /**
     * Logs the request and its result in the background; the document is also sent to the Kafka
     * logging topic when Kafka logging is configured.
     */
    public static CompletableFuture<Void> addLoggingAsync(MongoCollection collection, JSONObject params, JSONObject result, JSONObject logStats, String uuid, BasicProducerKerberos basicProducerKerberos) {
        // The task runs on the common pool. Failures are logged and the future still completes
        // normally, so callers never see them.
        return CompletableFuture.runAsync(() -> {
            try {
                Document doc = getDateLog(new Document());
                doc.put("uuid", uuid);
                doc.put("predictor", params.optString("name"));
                for (String key : new String[]{"in_params", "api_params", "userid", "whitelist"}) {
                    if (params.has(key)) {
                        // Wrapping the value in a named object lets Document.parse accept arrays
                        // and scalars, not only objects.
                        doc.put(key, Document.parse(new JSONObject().put(key, params.get(key)).toString()).get(key));
                    }
                }
                if (params.has("featuresObj")) {
                    doc.put("scoring_data", Document.parse(params.getJSONObject("featuresObj").toString()));
                }
                // params holds the customer lookup (key, value): the learners match params.value on the customer
                doc.put("params", Document.parse(params.getJSONObject("lookup").toString()));
                doc.put("explore", result.opt("explore"));
                doc.put("cache", result.opt("cache"));
                // Parsing the whole result turns nested JSON into BSON types before final_result
                // is taken out.
                doc.put("final_result", Document.parse(result.toString()).get("final_result"));
                doc.put("stats", Document.parse(logStats.toString()));
                ((MongoCollection<Document>) collection).insertOne(doc);
                if (basicProducerKerberos != null && !settings.getKafkaLogging().isEmpty()) {
                    // This runs after insertOne, which adds a generated _id to doc, so the Kafka
                    // message carries the same _id. sendTopic is static, and the producer argument
                    // only acts as a switch.
                    BasicProducerKerberos.sendTopic(uuid, doc.toJson(), "logging");
                }
            } catch (Exception e) {
                LOGGER.error("MongoDBWorkerLogging:addLoggingAsync:E001: " + uuid + " Error: " + e.getMessage());
            }
        });
    }
}
