/*
 * Wraps single-document insert and update on an untyped collection, with different handling of
 * failure: an insert logs the error and rethrows it, while an update logs it and reports zero
 * documents modified.
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoDBWorkerInsertUpdate {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerInsertUpdate.class.getName());

    public void insertOne(MongoCollection collection, Document document) {
        try {
            ((MongoCollection<Document>) collection).insertOne(document);
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerInsertUpdate:insertOne:E001: " + e.getMessage());
            // The error is rethrown after logging so the caller still sees that the insert failed.
            throw e;
        }
    }

    /**
     * Applies update to the first document matching filter and returns the number modified.
     */
    public long updateOne(MongoCollection collection, Bson update, Bson filter) {
        try {
            return collection.updateOne(filter, update).getModifiedCount();
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerInsertUpdate:updateOne:E001: " + e.getMessage());
            // Returning 0 makes a failed update look the same as one whose filter matched nothing
            // or which changed no field.
            return 0;
        }
    }
}
