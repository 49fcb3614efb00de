/*
 * Builds a synchronous and a reactive MongoDB client from one connection string, each only when
 * first requested, and hands out collections from them. Both getters go through getClientSettings
 * while their client is still missing, so a missing or malformed connection string is logged and
 * gives null rather than an exception, and a later call tries again. The connectMongoDB overloads
 * take either a given client or this factory's own, and return null when there is no client, so
 * callers must check. Each factory instance holds its own pair of clients. Closing clears both
 * fields, so the next getter call opens a fresh client.
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * MongoDB connections from the mongo.connect setting (MONGO_CONNECT overrides it). The factory
 * owns the clients it creates and closes them in closeMongoClient().
 */
public class ConnectionFactory {
    private static final Logger LOGGER = LogManager.getLogger(ConnectionFactory.class.getName());

    /**
     * Null when the no-argument constructor could not load settings, and getClientSettings then
     * treats the connection string as missing.
     */
    private GlobalSettings settings;
    private MongoClient mongoClient;
    /**
     * The reactive-streams client is kept apart from the synchronous one, but both are built from
     * the same settings.
     */
    private com.mongodb.reactivestreams.client.MongoClient mongoClientAsync;

    public ConnectionFactory() {
        try {
            // A failure here is only logged and leaves settings null, so constructing a factory
            // does not throw.
            settings = new GlobalSettings();
        } catch (Exception e) {
            LOGGER.error("ConnectionFactory:ConnectionFactory:E001: Settings not loaded: " + e.getMessage());
        }
    }

    public ConnectionFactory(GlobalSettings settings) {
        this.settings = settings;
    }

    private MongoClientSettings getClientSettings() {
        String mongoConnect = settings == null ? null : settings.getMongoConnect();
        if (mongoConnect == null || mongoConnect.isEmpty()) {
            LOGGER.error("ConnectionFactory:getClientSettings:E001: mongo.connect is NULL or empty");
            return null;
        }
        try {
            // ConnectionString throws on a malformed URI, and catching it here gives a logged null
            // instead of an error later when the client is created.
            return MongoClientSettings.builder().applyConnectionString(new ConnectionString(mongoConnect)).build();
        } catch (Exception e) {
            LOGGER.error("ConnectionFactory:getClientSettings:E002: Bad mongo.connect: " + e.getMessage());
            return null;
        }
    }

    /**
     * The client of this factory, created on first use; null when mongo.connect is missing or bad.
     */
    public MongoClient getMongoClient() {
        if (mongoClient == null) {
            MongoClientSettings clientSettings = getClientSettings();
            if (clientSettings != null) {
                // This client is reused by every later call until closeMongoClient clears it.
                mongoClient = MongoClients.create(clientSettings);
            }
        }
        return mongoClient;
    }

    public com.mongodb.reactivestreams.client.MongoClient getMongoClientAsync() {
        if (mongoClientAsync == null) {
            MongoClientSettings clientSettings = getClientSettings();
            if (clientSettings != null) {
                // This follows the same once-per-factory rule as the synchronous client, and
                // settings are parsed again only while this field is null.
                mongoClientAsync = com.mongodb.reactivestreams.client.MongoClients.create(clientSettings);
            }
        }
        return mongoClientAsync;
    }

    public MongoCollection<Document> connectMongoDB(MongoClient mongoClient, String database, String collection) {
        if (mongoClient == null) {
            LOGGER.error("ConnectionFactory:connectMongoDB:E001: No client for " + database + "." + collection);
            return null;
        }
        return mongoClient.getDatabase(database).getCollection(collection);
    }

    public MongoCollection<Document> connectMongoDB(String database, String collection) {
        // Uses this factory's lazily created client, so the first call may open the connection.
        return connectMongoDB(getMongoClient(), database, collection);
    }

    public com.mongodb.reactivestreams.client.MongoCollection<Document> connectMongoDBAsync(com.mongodb.reactivestreams.client.MongoClient mongoClientAsync, String database, String collection) {
        if (mongoClientAsync == null) {
            LOGGER.error("ConnectionFactory:connectMongoDBAsync:E001: No client for " + database + "." + collection);
            return null;
        }
        return mongoClientAsync.getDatabase(database).getCollection(collection);
    }

    public void closeMongoClient() {
        if (mongoClient != null) {
            mongoClient.close();
            // Clearing the field lets getMongoClient build a new client after a close instead of
            // returning the closed one.
            mongoClient = null;
        }
        if (mongoClientAsync != null) {
            mongoClientAsync.close();
            mongoClientAsync = null;
        }
    }
}
