/*
 * Wraps a logging collection that is read by uuid and a response collection that is written either
 * with a blocking insert or through the reactive-streams driver. The settings constructor opens
 * all three collections through ConnectionFactory, while the two-collection constructor sets only
 * the synchronous pair. An instance built that way has no async collection, so
 * addMongoDocumentsAsync ends in its catch branch, logs E001 and returns false.
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.InsertOneResult;

import java.util.ArrayList;

import org.bson.Document;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * The logging and response collections of the settings: finds logged offers by uuid and stores
 * responses.
 */
public class MongoDBWorkerRuntime {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerRuntime.class.getName());

    private MongoCollection<Document> loggingCollection;
    private MongoCollection<Document> responseCollection;
    /**
     * Set only by the settings constructor and read only by addMongoDocumentsAsync.
     */
    private com.mongodb.reactivestreams.client.MongoCollection<Document> responseCollectionAsync;

    public MongoDBWorkerRuntime(com.mongodb.reactivestreams.client.MongoClient mongoClientAsync, MongoClient mongoClient, GlobalSettings settings, ConnectionFactory settingsConnection) {
        // All three collections live in the logging database; the response collection is opened
        // once per client so that blocking and non-blocking writes reach the same collection name.
        loggingCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(), settings.getLoggingCollection());
        responseCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(), settings.getLoggingCollectionResponse());
        responseCollectionAsync = settingsConnection.connectMongoDBAsync(mongoClientAsync, settings.getLoggingDatabase(), settings.getLoggingCollectionResponse());
    }

    /**
     * A campaign's logging and response collections; responses are stored synchronously only.
     */
    public MongoDBWorkerRuntime(MongoCollection<Document> loggingCollection, MongoCollection<Document> responseCollection) {
        this.loggingCollection = loggingCollection;
        this.responseCollection = responseCollection;
    }

    /**
     * The logged documents with this uuid: null when there are none yet, an empty list when the
     * lookup fails.
     */
    public ArrayList<Document> getMongoDocumentUUID(String uuid) {
        try {
            // into drains the whole cursor into a fresh list, so every matching document is loaded
            // before returning.
            ArrayList<Document> docs = loggingCollection.find(Filters.eq("uuid", uuid)).into(new ArrayList<Document>());
            // An empty driver result becomes null here, so a non-null empty list can only come
            // from the catch branch below.
            return docs.isEmpty() ? null : docs;
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRuntime:getMongoDocumentUUID:E001: " + uuid + " Error: " + e.getMessage());
            return new ArrayList<Document>();
        }
    }

    /**
     * Returns true once insertOne returns without throwing; any driver exception is logged and
     * turned into false.
     */
    public boolean addMongoDocuments(Document doc) {
        try {
            responseCollection.insertOne(doc);
            return true;
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRuntime:addMongoDocuments:E001: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores the document without waiting; a failed insert is only logged.
     */
    public boolean addMongoDocumentsAsync(Document doc) {
        try {
            // The reactive insert sends nothing until subscribe is called, and request(1) asks for
            // the single InsertOneResult it produces.
            responseCollectionAsync.insertOne(doc).subscribe(new Subscriber<InsertOneResult>() {
                public void onSubscribe(Subscription s) {
                    s.request(1);
                }

                public void onNext(InsertOneResult result) {
                }

                public void onError(Throwable e) {
                    LOGGER.error("MongoDBWorkerRuntime:addMongoDocumentsAsync:E002: " + e.getMessage());
                }

                public void onComplete() {
                }
            });
            // True only means the subscription was set up; a write failure arrives later in
            // onError and is logged as E002 without reaching the caller.
            return true;
        } catch (Exception e) {
            LOGGER.error("MongoDBWorkerRuntime:addMongoDocumentsAsync:E001: " + e.getMessage());
            return false;
        }
    }
}
