package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.algorithm.similarity.ContextFeatureExtractor;
import com.jalvelio.algorithm.similarity.ContextFusionStrategy;
import com.jalvelio.algorithm.similarity.ContextTower;
import com.jalvelio.algorithm.similarity.ItemEmbeddingCache;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.api.ApiModelClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backend plugin that enriches scoring params with two-tower embeddings.
 *
 * <p>Embeddings are read from the MongoDB database configured in the two-tower settings,
 * falling back to {@value #DEFAULT_EMBEDDINGS_DB} when none is set.
 *
 * <p>It resolves:
 * <ol>
 *   <li><b>User embedding</b> — a single record looked up by {@code predictor.twotower.customer.key}
 *       (plus {@code predictor.twotower.run.id} when set) in the user embeddings collection
 *       (default {@link #USER_EMBEDDINGS_COLLECTION}):
 *       {@code {customer_id: ..., embedding: [...]}}.</li>
 *   <li><b>Item embeddings</b> — map of {@code offer -> embedding} for every offer in the
 *       run, projected to only {@code offer} + {@code embedding} and filtered by
 *       {@code run_id}. The map is built once per {@code (db, collection, run_id, offerKey)}
 *       on first use and reused from {@link ItemEmbeddingCache}.</li>
 * </ol>
 *
 * <p>User embedding resolution order:
 * <ol>
 *   <li>Lookup by customer id in the user embeddings collection</li>
 *   <li>User tower served via API ({@code predictor.twotower.user.embed})</li>
 *   <li>Default-lookup customer embedding (W003) when both of the above miss</li>
 * </ol>
 *
 * <p>When the settings carry a context tower configuration, the user embedding is fused with a
 * context embedding before it is stored as {@code user_embedding}. Diagnostic logging:
 * {@code C001}–{@code C005}.
 *
 * <p>Sets in-memory params:
 * {@code user_embedding}, {@code default_lookup} (W003), {@code context_embedding},
 * {@code item_embeddings_key}, {@code offer_matrix_lookup_key} (optional, from
 * {@code predictor.offer.matrix} {@code key}). Item embeddings stay in
 * {@link ItemEmbeddingCache} (never in request JSON).
 */
public class PrePredictTwoTower extends PreScoreSuper {
    private static final Logger LOG = LogManager.getLogger(PrePredictTwoTower.class.getName());

    /** Embeddings database used when none is configured. */
    static final String DEFAULT_EMBEDDINGS_DB = "logging";
    /** Default user embeddings collection. */
    static final String USER_EMBEDDINGS_COLLECTION = "two_tower_user_embeddings";
    /** Default item embeddings collection: one row per offer, each carrying a {@code run_id}. */
    static final String ITEM_EMBEDDINGS_COLLECTION = "two_tower_item_embeddings";

    public PrePredictTwoTower() throws Exception {
        super();
        this.mongoDBWorkerRead = new MongoDBWorkerRead();
    }

    public void getPrePredict() {
        // All work happens in getPrePredict(mongoClient, params, session).
        return;
    }

    public static JSONObject getPrePredict(MongoClient mongoClient, JSONObject params, CqlSession session) throws IOException {
        try {
            if (mongoClient == null) {
                LOG.error("PrePredictTwoTower:E002: no shared MongoClient provided by the runtime; "
                        + "check mongo.connect in the campaign properties and run /refresh. "
                        + "Skipping embedding resolution.");
                // params is returned unchanged, without user_embedding or item_embeddings_key.
                return params;
            }

            GlobalSettings settings = getSettings(params);
            String db = resolveEmbeddingsDatabase(settings, params);
            String runId = clean(settings == null ? null : settings.getTwoTowerRunId());

            String userCollection = cleanOrDefault(
                    settings == null ? null : settings.getTwoTowerUserCollection(),
                    USER_EMBEDDINGS_COLLECTION);
            String itemCollection = cleanOrDefault(
                    settings == null ? null : settings.getTwoTowerItemCollection(),
                    ITEM_EMBEDDINGS_COLLECTION);
            String customerKey = cleanOrDefault(
                    settings == null ? null : settings.getTwoTowerCustomerKey(), "customer_id");
            String offerKey = cleanOrDefault(
                    settings == null ? null : settings.getTwoTowerOfferKey(), "offer");

            float[] userVector = null;
            String customerId = resolveCustomerId(params, customerKey);
            if (customerId != null && !customerId.isEmpty()) {
                userVector = loadUserEmbedding(mongoClient, db, userCollection, runId, customerKey, customerId);
            }

            // This is the second source, tried when the customer id was missing, blank or had no
            // stored embedding.
            if (userVector == null) {
                userVector = embedUserViaApi(settings, params);
            }

            if (userVector == null) {
                String defaultCustomerId = resolveDefaultCustomerId(settings, customerKey, customerId);
                if (defaultCustomerId != null) {
                    userVector = loadDefaultUserEmbedding(
                            mongoClient, db, userCollection, runId, customerKey, defaultCustomerId);
                    if (userVector != null) {
                        // default_lookup is set only when the default customer's embedding was
                        // actually found.
                        params.put("default_lookup", true);
                        LOG.warn("PrePredictTwoTower:W003: no embedding for customer "
                                + maskCustomerId(customerId) + "; using default customer embedding "
                                + maskCustomerId(defaultCustomerId)
                                + " (from the configured default lookup)");
                    }
                }
            }

            // Context fusion is attempted only once a user vector exists from one of the three
            // sources. Any exception falls back to the unfused vector, so a context tower failure
            // never drops user_embedding.
            if (userVector != null) {
                float[] toStore = userVector;
                if (settings != null && settings.hasContextTowerConfig()) {
                    try {
                        toStore = applyContextTower(userVector, params, settings);
                    } catch (Exception e) {
                        LOG.error("PrePredictTwoTower:C005: context tower failed; using unfused user embedding: "
                                + stackTraceToString(e));
                        toStore = userVector;
                    }
                }
                params.put("user_embedding", floatArrayToJson(toStore));
            } else {
                // user_embedding is left unset here, but item embeddings are still resolved below.
                LOG.warn("PrePredictTwoTower:W001: no user embedding resolved for customer: "
                        + maskCustomerId(customerId));
            }

            // Shared item cache, built on first use and reused across requests.
            // Only its key is stored in params, not the embedding vectors.
            String cacheKey = ItemEmbeddingCache.buildKey(db, itemCollection, runId, offerKey);
            // The cache key includes db, collection, run id and offer key, so changing any of them
            // builds a separate map on first use. Requests with the same four values reuse one map
            // and do not query Mongo again.
            Map<String, float[]> itemMap = ItemEmbeddingCache.computeIfAbsent(cacheKey,
                    k -> loadItemEmbeddingMap(mongoClient, db, itemCollection, runId, offerKey));

            // The key is published only for a non-empty map. When no run id is set, the load fails
            // or the run has no rows, downstream scoring sees no item_embeddings_key at all rather
            // than a key to an empty map.
            if (itemMap != null && !itemMap.isEmpty()) {
                params.put("item_embeddings_key", cacheKey);
            }
            String matrixLookupKey = resolveOfferMatrixLookupKey(settings);
            if (matrixLookupKey != null && !matrixLookupKey.isEmpty()) {
                params.put("offer_matrix_lookup_key", matrixLookupKey);
            }
        } catch (Exception e) {
            // Keys already put into params before the failure stay in place, so the returned
            // params may be partly enriched.
            LOG.error("PrePredictTwoTower:E001: failed to resolve embeddings: " + stackTraceToString(e));
        }
        return params;
    }

    /**
     * Fuses the user embedding with a context-tower embedding built from the configured
     * context features. Returns the fused float[] for scoring, or the original
     * {@code userVector} on any skip/failure path.
     *
     * @param userVector user embedding (Mongo lookup or API path); null yields null
     * @param params     request JSON (used to attach {@code context_embedding} when fused)
     * @param settings   campaign settings with {@link GlobalSettings#hasContextTowerConfig()}
     */
    static float[] applyContextTower(float[] userVector, JSONObject params, GlobalSettings settings) {
        if (userVector == null) {
            LOG.debug("PrePredictTwoTower:C001: context features configured but userVector is null; skip fusion");
            return null;
        }
        double[] ctxRaw = ContextFeatureExtractor.extractAll(params, settings);
        if (ctxRaw == null || ctxRaw.length == 0 || ContextFeatureExtractor.isAllZero(ctxRaw)) {
            LOG.warn("PrePredictTwoTower:C002: context features configured but extract produced empty/zero vector; using unfused user embedding");
            return userVector;
        }
        // The tower maps the context feature count onto the user embedding's dimension. The length
        // check below still guards the result, because fusion needs both vectors the same length.
        ContextTower tower = new ContextTower(ctxRaw.length, userVector.length);
        float[] ctxEmb = tower.forward(ctxRaw);
        if (ctxEmb == null || ctxEmb.length != userVector.length) {
            LOG.warn("PrePredictTwoTower:C004: context embedding dim mismatch (ctx="
                    + (ctxEmb == null ? "null" : ctxEmb.length)
                    + ", user=" + userVector.length + "); using unfused user embedding");
            return userVector;
        }
        if (containsNaNOrInf(ctxEmb)) {
            LOG.error("PrePredictTwoTower:C005: context embedding contains NaN/Inf; using unfused user embedding");
            return userVector;
        }
        // This one-element array is an out-parameter. fromType sets it when the configured type is
        // unknown, and the caller then logs C003 and reports "additive" below.
        boolean[] usedUnknown = {false};
        String fusionType = settings == null ? null : settings.getContextFusionType();
        ContextFusionStrategy fusion = ContextFusionStrategy.fromType(fusionType, usedUnknown);
        if (usedUnknown[0]) {
            LOG.warn("PrePredictTwoTower:C003: unknown fusion type '" + fusionType + "'; falling back to additive");
        }
        float[] fused = fusion.fuse(userVector, ctxEmb);
        if (fused == null || fused.length != userVector.length || containsNaNOrInf(fused)) {
            LOG.error("PrePredictTwoTower:C005: fusion produced invalid vector; using unfused user embedding");
            return userVector;
        }
        // context_embedding is written only after fusion has produced a valid vector. Every
        // earlier return leaves params without a context embedding, so its presence implies
        // user_embedding was fused.
        if (params != null) {
            params.put("context_embedding", floatArrayToJson(ctxEmb));
        }
        double norm = l2Norm(ctxEmb);
        // The name reported here mirrors the fallback: an unknown, null or blank type is reported
        // as "additive".
        String effectiveFusion = (usedUnknown[0] || fusionType == null || fusionType.isBlank())
                ? "additive" : fusionType.trim().toLowerCase();
        LOG.info("PrePredictTwoTower:I010: context fusion applied type=" + effectiveFusion
                + " context_norm=" + String.format(java.util.Locale.ROOT, "%.4f", norm)
                + " features=" + settings.getContextTowerFeatures());
        return fused;
    }

    private static boolean containsNaNOrInf(float[] v) {
        // A null vector counts as invalid, so callers fall back to the unfused embedding.
        if (v == null) {
            return true;
        }
        for (float x : v) {
            if (Float.isNaN(x) || Float.isInfinite(x)) {
                return true;
            }
        }
        return false;
    }

    private static double l2Norm(float[] v) {
        double s = 0;
        for (float x : v) {
            // Each square is taken in double to keep float rounding out of the sum. For example,
            // [3, 4] gives 5.0.
            s += (double) x * x;
        }
        return Math.sqrt(s);
    }

    static String stackTraceToString(Throwable t) {
        java.io.StringWriter sw = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }

    /** Masks a customer id for log messages — e.g. {@code G00***(13)}. */
    static String maskCustomerId(String customerId) {
        if (customerId == null || customerId.isEmpty()) {
            return "(none)";
        }
        // Ids of up to four characters keep only the first character, so "abc" becomes "a***".
        // Longer ids keep four characters and their length: "abcdefgh" becomes "abcd***(8)".
        if (customerId.length() <= 4) {
            return customerId.charAt(0) + "***";
        }
        return customerId.substring(0, 4) + "***(" + customerId.length() + ")";
    }

    /** Database holding the embeddings: the configured one, else {@value #DEFAULT_EMBEDDINGS_DB}. */
    static String resolveEmbeddingsDatabase(GlobalSettings settings, JSONObject params) {
        return cleanOrDefault(
                settings == null ? null : settings.getTwoTowerEmbeddingDb(), DEFAULT_EMBEDDINGS_DB);
    }

    /**
     * {@code predictor.offer.matrix} {@code key}: optional precomputed item factor matrix lookup.
     * Parse errors are logged and ignored.
     */
    static String resolveOfferMatrixLookupKey(GlobalSettings settings) {
        if (settings == null) {
            return "";
        }
        String raw = clean(settings.getPredictorOfferMatrix());
        // A blank value or "{}" counts as unset. An empty string, not null, means no key, so
        // callers check both.
        if (raw == null || raw.isEmpty() || "{}".equals(raw)) {
            return "";
        }
        try {
            JSONObject matrix = new JSONObject(raw);
            return clean(matrix.optString("key", ""));
        } catch (Exception e) {
            LOG.warn("PrePredictTwoTower:W004: could not parse predictor.offer.matrix key: " + e.getMessage());
            return "";
        }
    }

    /** Customer id from the configured lookup param or its default record (W003 fallback). */
    static String resolveDefaultCustomerId(GlobalSettings settings, String customerKey,
                                           String alreadyTriedId) {
        try {
            // Candidate order: lookup.value from the lookup param, then its "default" record, then
            // the separate default-record setting. Malformed JSON in either setting ends the
            // search with null and a warning.
            String lookupJson = (settings == null) ? null : settings.getPredictorParamLookup();
            org.json.JSONObject paramLookup = null;
            if (lookupJson != null && !lookupJson.isBlank()) {
                paramLookup = new org.json.JSONObject(lookupJson);
            }
            String featureStoreLookupKey = resolveFeatureStoreLookupKey(paramLookup);
            String candidate = null;
            if (paramLookup != null && paramLookup.has("lookup")) {
                org.json.JSONObject lookupBlock = paramLookup.optJSONObject("lookup");
                if (lookupBlock != null && lookupBlock.has("value")) {
                    String sub = String.valueOf(lookupBlock.get("value")).trim();
                    if (!sub.isEmpty() && !sub.equalsIgnoreCase("123")) {
                        candidate = sub;
                    }
                }
            }
            if (candidate == null && paramLookup != null && paramLookup.has("default")) {
                candidate = extractCustomerIdFromDefaultRecord(
                        paramLookup.optJSONObject("default"), customerKey, featureStoreLookupKey);
            }
            if (candidate == null && settings != null) {
                String defJson = settings.getPredictorParamLookupDefault();
                if (defJson != null && !defJson.isBlank()) {
                    candidate = extractCustomerIdFromDefaultRecord(
                            new org.json.JSONObject(defJson), customerKey, featureStoreLookupKey);
                }
            }
            if (candidate == null || candidate.isEmpty()) {
                return null;
            }
            // If the default resolves to the id that was already looked up (ignoring case and
            // surrounding spaces), return null. Otherwise the same missing record would be queried
            // again and reported as a default hit.
            if (alreadyTriedId != null
                    && candidate.equalsIgnoreCase(alreadyTriedId.trim())) {
                return null;
            }
            return candidate;
        } catch (Exception e) {
            LOG.warn("PrePredictTwoTower:resolveDefaultCustomerId: " + e.getMessage());
            return null;
        }
    }

    /** Feature Store {@code lookup.key} from the lookup param, or empty when absent. */
    static String resolveFeatureStoreLookupKey(org.json.JSONObject paramLookup) {
        if (paramLookup != null && paramLookup.has("lookup")) {
            org.json.JSONObject lookupBlock = paramLookup.optJSONObject("lookup");
            // If "lookup" is present but is not an object, the result is empty.
            if (lookupBlock == null) {
                return "";
            }
            return clean(lookupBlock.optString("key", ""));
        }
        return "";
    }

    /**
     * Default record customer field candidates, in order: the request key
     * ({@code predictor.twotower.customer.key}), the Feature Store {@code lookup.key}, then
     * {@code customer} and {@code customer_id}. Duplicates are skipped.
     */
    static String[] defaultCustomerIdFieldCandidates(String customerKey,
                                                      String featureStoreLookupKey) {
        // LinkedHashSet keeps insertion order and drops repeats. Customer key "customer_id" with
        // no lookup key gives [customer_id, customer].
        java.util.LinkedHashSet<String> keys = new java.util.LinkedHashSet<>();
        if (customerKey != null && !customerKey.isBlank()) {
            keys.add(customerKey.trim());
        }
        if (featureStoreLookupKey != null && !featureStoreLookupKey.isBlank()) {
            keys.add(featureStoreLookupKey.trim());
        }
        keys.add("customer");
        keys.add("customer_id");
        return keys.toArray(new String[0]);
    }

    static String extractCustomerIdFromDefaultRecord(org.json.JSONObject defaultRecord,
                                                     String customerKey,
                                                     String featureStoreLookupKey) {
        if (defaultRecord == null) {
            return null;
        }
        for (String f : defaultCustomerIdFieldCandidates(customerKey, featureStoreLookupKey)) {
            if (f == null || f.isEmpty() || !defaultRecord.has(f)) {
                continue;
            }
            // The first field with a non-blank value wins. Non-string values are converted with
            // String.valueOf, so 42 becomes "42".
            String v = String.valueOf(defaultRecord.get(f)).trim();
            if (!v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Default-lookup customer embedding, kept in {@link ItemEmbeddingCache} per default
     * customer id so it is not read from Mongo on every score call.
     */
    private static float[] loadDefaultUserEmbedding(MongoClient mongoClient, String db,
                                                    String collectionName, String runId,
                                                    String customerKey, String defaultCustomerId) {
        // The "__default_user__|" marker keeps this entry apart from the item map that shares the
        // same cache under the same db, collection and run. The value is wrapped in a one-entry
        // map because the cache stores Map<String, float[]>.
        String cacheKey = ItemEmbeddingCache.buildKey(db, collectionName, runId,
                "__default_user__|" + customerKey + "|" + defaultCustomerId);
        Map<String, float[]> cached = ItemEmbeddingCache.computeIfAbsent(cacheKey,
                k -> {
                    float[] v = loadUserEmbedding(mongoClient, db, collectionName, runId,
                            customerKey, defaultCustomerId);
                    if (v == null) {
                        LOG.warn("PrePredictTwoTower:W004: default customer "
                                + maskCustomerId(defaultCustomerId) + " has no embedding in "
                                + db + "." + collectionName
                                + (runId != null && !runId.isBlank()
                                ? " run_id=" + runId : "")
                                + "; default fallback unavailable.");
                        return null;
                    }
                    Map<String, float[]> single = new HashMap<>();
                    single.put(defaultCustomerId, v);
                    return single;
                });
        return cached == null ? null : cached.get(defaultCustomerId);
    }

    /**
     * Resolves the customer id, in order, from {@code lookup.value}, a direct {@code customer}
     * param, or the customer key under {@code featuresObj}.
     */
    private static String resolveCustomerId(JSONObject params, String customerKey) {
        // Each source has its own try, so a malformed earlier source, such as lookup not being an
        // object, falls through to the next. The caller treats an empty id like a missing one.
        try {
            if (params.has("lookup") && params.getJSONObject("lookup").has("value")) {
                return String.valueOf(params.getJSONObject("lookup").get("value"));
            }
        } catch (Exception ignored) {
            // fall through to other lookups
        }
        try {
            if (params.has("customer")) {
                return String.valueOf(params.get("customer"));
            }
        } catch (Exception ignored) {
            // fall through to featuresObj
        }
        try {
            if (params.has("featuresObj") && params.getJSONObject("featuresObj").has(customerKey)) {
                return String.valueOf(params.getJSONObject("featuresObj").get(customerKey));
            }
        } catch (Exception ignored) {
            // no customer id available
        }
        return null;
    }

    /**
     * Builds the user embedding lookup filter on {@code customerKey}; adds
     * {@code run_id} when {@code runId} is set.
     */
    static Document buildUserEmbeddingFind(String customerKey, String customerId, String runId) {
        Document find = new Document(customerKey, customerId);
        // A blank run id adds no run_id condition, so the user lookup then matches any run. The
        // item load instead refuses to run without one.
        if (runId != null && !runId.isBlank()) {
            find.append("run_id", runId);
        }
        return find;
    }

    private static float[] loadUserEmbedding(MongoClient mongoClient, String db, String collectionName,
                                             String runId, String customerKey, String customerId) {
        try {
            MongoCollection<Document> collection =
                    connectionFactory.connectMongoDB(mongoClient, db, collectionName);
            if (collection == null) {
                return null;
            }
            Document find = buildUserEmbeddingFind(customerKey, customerId, runId);
            // Without a sort, which matching document comes back is up to the server. This matters
            // when no run id is set and several runs hold the same customer.
            Document doc = collection.find(find).limit(1).first();
            if (doc == null || !doc.containsKey("embedding")) {
                return null;
            }
            return numberListToFloatArray(doc.get("embedding"));
        } catch (Exception e) {
            LOG.warn("PrePredictTwoTower:loadUserEmbedding: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps every {@code offer -> embedding} for the run, projected to only {@code offer}
     * + {@code embedding} and filtered by {@code run_id}. Refuses to load without a run id.
     * The result is held in {@link ItemEmbeddingCache} per {@code (db, collection, run_id, offerKey)}.
     */
    private static Map<String, float[]> loadItemEmbeddingMap(MongoClient mongoClient, String db,
                                                             String collectionName, String runId,
                                                             String offerKey) {
        Map<String, float[]> map = new HashMap<>();
        // A missing run id returns an empty map rather than null. The run_id filter is what keeps
        // the bulk load to one run's rows.
        if (runId == null || runId.isBlank()) {
            LOG.error("PrePredictTwoTower:E003: predictor.twotower.run.id is not set; refusing to bulk-load "
                    + db + "." + collectionName
                    + " without a run_id filter (would load every run's embeddings). "
                    + "Set predictor.twotower.run.id in the deployment properties.");
            return map;
        }
        try {
            MongoCollection<Document> collection =
                    connectionFactory.connectMongoDB(mongoClient, db, collectionName);
            if (collection == null) {
                return map;
            }
            long startMs = System.currentTimeMillis();
            Document find = new Document("run_id", runId);
            // The projection drops _id and every field except the offer key and embedding, which
            // keeps the full-run scan small. batchSize sets how many documents each cursor
            // round-trip fetches.
            FindIterable<Document> docs = collection.find(find)
                    .projection(new Document(offerKey, 1).append("embedding", 1).append("_id", 0))
                    .batchSize(1000);
            int duplicates = 0;
            for (Document doc : docs) {
                Object key = doc.get(offerKey);
                float[] embedding = numberListToFloatArray(doc.get("embedding"));
                if (key != null && embedding != null) {
                    // Keys are stringified, so an offer stored as 7 and one stored as "7" collide.
                    // HashMap.put returns the previous value, so a non-null result counts a
                    // duplicate and the later document replaces it. Rows with no key or an
                    // unusable embedding are skipped without counting.
                    if (map.put(String.valueOf(key), embedding) != null) {
                        duplicates++;
                    }
                }
            }
            if (duplicates > 0) {
                LOG.warn("PrePredictTwoTower:W002: " + duplicates + " duplicate '" + offerKey
                        + "' keys in " + db + "." + collectionName + " run_id=" + runId
                        + "; last document wins. Check the export for duplicate offer ids.");
            }
            LOG.info("PrePredictTwoTower:I002: loaded " + map.size()
                    + " item embeddings into cache for " + db + "." + collectionName
                    + " run_id=" + runId
                    + " in " + (System.currentTimeMillis() - startMs)
                    + "ms (rebuilt only on /refresh or new run id)");
        } catch (Exception e) {
            LOG.warn("PrePredictTwoTower:loadItemEmbeddings: " + e.getMessage());
            // Any error while reading returns null, unlike the empty map returned for a missing
            // run id or collection.
            return null;
        }
        return map;
    }

    private static String clean(String value) {
        return value == null ? null : value.trim();
    }

    private static String cleanOrDefault(String value, String fallback) {
        String cleaned = clean(value);
        // A whitespace-only setting falls back to the default, the same as null.
        return (cleaned == null || cleaned.isBlank()) ? fallback : cleaned;
    }

    /**
     * Fallback user path: embeds the request {@code input}/{@code value} features through the
     * API model configured in {@code predictor.twotower.user.embed}. Returns null when the entry
     * is unset or the call fails, so callers can fall back instead of crashing.
     */
    private static float[] embedUserViaApi(GlobalSettings settings, JSONObject params) {
        try {
            String entry = settings == null ? null : settings.getTwoTowerUserEmbed();
            if (entry == null || entry.isBlank()) {
                return null;
            }
            // The "api:" prefix is added here, so the setting holds the entry without it.
            ApiModelClient client = ApiModelClient.fromEntry("api:" + entry, settings);
            if (client == null) {
                LOG.error("PrePredictTwoTower:embedUserViaApi: invalid predictor.twotower.user.embed: " + entry);
                return null;
            }
            JSONArray input = params.optJSONArray("input");
            JSONArray value = params.optJSONArray("value");
            // Both arrays are required, and either missing means this path yields nothing.
            if (input == null || value == null) {
                LOG.warn("PrePredictTwoTower:embedUserViaApi: no input/value features in params");
                return null;
            }
            return client.embed(input, value);
        } catch (Exception e) {
            LOG.warn("PrePredictTwoTower:embedUserViaApi: " + e.getMessage());
            return null;
        }
    }

    private static JSONArray floatArrayToJson(float[] vector) {
        JSONArray arr = new JSONArray();
        for (float v : vector) {
            arr.put(v);
        }
        return arr;
    }

    private static float[] numberListToFloatArray(Object value) {
        if (value instanceof List<?>) {
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                return null;
            }
            float[] out = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                // One non-numeric element rejects the whole vector, so a partially filled array
                // never reaches scoring.
                if (!(o instanceof Number)) {
                    return null;
                }
                out[i] = ((Number) o).floatValue();
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            if (arr.length() == 0) {
                return null;
            }
            float[] out = new float[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // getDouble throws on a non-numeric element, whereas the List branch returns null
                // for one. Values are narrowed from double to float.
                out[i] = (float) arr.getDouble(i);
            }
            return out;
        }
        return null;
    }
}
