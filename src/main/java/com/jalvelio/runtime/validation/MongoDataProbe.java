/*
 * Checks that MongoDB is reachable by listing database names and counting at most a given number
 * of them. A connection string gets a temporary client with 5 second server-selection and connect
 * timeouts, and try-with-resources closes it after the probe. probeClient works the same way on a
 * client the caller supplies and does not close it. Probe failures come back as a ProbeResult
 * holding the exception's type and message rather than being thrown. sampleCount is separate and
 * reads at most limit documents from one collection.
 */
package com.jalvelio.runtime.validation;

/**
 * Executes the minimal MongoDB connectivity probes used during validation.
 *
 * <p>A temporary client built from a connection string is closed after the probe.
 */
public final class MongoDataProbe {

    /** Max rows to touch per collection check. */
    public static final int DEFAULT_SAMPLE_LIMIT = 10;
    /**
     * Used for both the server-selection timeout and the socket connect timeout, so an unreachable
     * server fails after about 5000 ms = 5 s.
     */
    public static final long VALIDATION_TIMEOUT_MS = 5000L;

    private MongoDataProbe() {}

    /**
     * Immutable outcome. ok results carry the name count. Failed results carry -1 plus an error
     * type and message. temporaryClient records whether the probe built its own client.
     */
    public static final class ProbeResult {
        public final boolean ok;
        public final int databaseNamesVisible;
        public final boolean temporaryClient;
        public final String errorType;
        public final String errorMessage;

        private ProbeResult(boolean ok, int databaseNamesVisible, boolean temporaryClient,
                            String errorType, String errorMessage) {
            this.ok = ok;
            this.databaseNamesVisible = databaseNamesVisible;
            this.temporaryClient = temporaryClient;
            this.errorType = errorType;
            this.errorMessage = errorMessage;
        }

        public static ProbeResult ok(int databaseNamesVisible, boolean temporaryClient) {
            return new ProbeResult(true, databaseNamesVisible, temporaryClient, null, null);
        }

        public static ProbeResult failed(boolean temporaryClient, Throwable error) {
            // A null error falls back to fixed type and message strings. A non-null error's
            // getMessage may itself be null, and that null is stored.
            String message = error != null ? error.getMessage() : "Unknown MongoDB validation error";
            String type = error != null ? error.getClass().getSimpleName() : "MongoValidationException";
            return new ProbeResult(false, -1, temporaryClient, type, message);
        }

        public static ProbeResult failed(boolean temporaryClient, String errorType, String errorMessage) {
            return new ProbeResult(false, -1, temporaryClient, errorType, errorMessage);
        }
    }

    /**
     * Attempts a single MongoDB connection using validation-time short timeouts.
     */
    public static ProbeResult probeConnectionString(String mongoConnect, int maxNames) {
        // Blank input is rejected before parsing. It is still flagged as a temporary-client probe
        // because this path would have built one.
        if (mongoConnect == null || mongoConnect.isBlank()) {
            return ProbeResult.failed(true, "MongoConfigurationException", "mongo.connect is not configured");
        }
        try {
            // An invalid string makes this constructor throw, and the outer catch turns that into
            // a failed result.
            com.mongodb.ConnectionString connString = new com.mongodb.ConnectionString(mongoConnect);
            // The timeout blocks come after applyConnectionString, so they take precedence over
            // any timeouts set in the string.
            com.mongodb.MongoClientSettings settings = com.mongodb.MongoClientSettings.builder()
                    .applyConnectionString(connString)
                    .retryWrites(false)
                    .applyToClusterSettings(builder ->
                            builder.serverSelectionTimeout(
                                    VALIDATION_TIMEOUT_MS,
                                    java.util.concurrent.TimeUnit.MILLISECONDS))
                    .applyToSocketSettings(builder ->
                            builder.connectTimeout(VALIDATION_TIMEOUT_MS,
                                    java.util.concurrent.TimeUnit.MILLISECONDS))
                    .build();
            // The client is closed when probeClient returns. probeClient catches its own errors,
            // so the outer catch mainly sees failures from parsing or client creation.
            try (com.mongodb.client.MongoClient client = com.mongodb.client.MongoClients.create(settings)) {
                return probeClient(client, maxNames, true);
            }
        } catch (Exception e) {
            return ProbeResult.failed(true, e);
        }
    }

    /**
     * Probes an existing client.
     */
    public static ProbeResult probeClient(com.mongodb.client.MongoClient mongoClient, int maxNames,
                                          boolean temporaryClient) {
        if (mongoClient == null) {
            return ProbeResult.failed(temporaryClient, "MongoClientUnavailableException",
                    "MongoClient is null");
        }
        try {
            // Listing names is the actual round trip. A server-selection timeout or an
            // authentication error thrown here becomes a failed result with -1 names.
            return ProbeResult.ok(countDatabaseNames(mongoClient, maxNames), temporaryClient);
        } catch (Exception e) {
            return ProbeResult.failed(temporaryClient, e);
        }
    }

    /** Lightweight round-trip: count up to {@code maxNames} database names. */
    public static int countDatabaseNames(com.mongodb.client.MongoClient mongoClient, int maxNames) {
        // -1 matches the count that failed ProbeResults use.
        if (mongoClient == null) {
            return -1;
        }
        int n = 0;
        // The cursor is closed even when iteration stops early. With 7 databases and maxNames 5,
        // the loop stops at 5. A maxNames of 0 or less returns 0 without calling next.
        try (com.mongodb.client.MongoCursor<String> it = mongoClient.listDatabaseNames().iterator()) {
            while (it.hasNext() && n < maxNames) {
                it.next();
                n++;
            }
        }
        return n;
    }

    /** Samples up to {@code limit} documents from one collection. */
    public static int sampleCount(com.mongodb.client.MongoClient mongoClient, String database,
                                  String collection, int limit) {
        // -1 marks missing inputs, distinct from 0, which means an empty collection.
        if (mongoClient == null || database == null || collection == null) {
            return -1;
        }
        int n = 0;
        // The limit goes to both the query and the loop. A collection of 3 documents with limit 10
        // returns 3. A limit of 0 means no limit to MongoDB, but the loop test n < 0 is false at
        // once, so the result is 0.
        try (com.mongodb.client.MongoCursor<org.bson.Document> cur = mongoClient
                .getDatabase(database).getCollection(collection).find().limit(limit).iterator()) {
            while (cur.hasNext() && n < limit) {
                cur.next();
                n++;
            }
        }
        return n;
    }
}
