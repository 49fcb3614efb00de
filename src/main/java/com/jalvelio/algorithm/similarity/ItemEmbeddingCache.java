package com.jalvelio.algorithm.similarity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Shared in-memory store of embedding maps ({@code offer -> embedding}), one map per
 * {@code (db, collection, run_id, offerKey)}. Requests carry only the key, never the vectors.
 */
public final class ItemEmbeddingCache {

    private static final Map<String, Map<String, float[]>> CACHE = new ConcurrentHashMap<>();

    private ItemEmbeddingCache() {
    }

    public static String buildKey(String db, String collection, String runId, String offerKey) {
        // A null runId and an empty runId give the same key.
        return db + "|" + collection + "|" + (runId == null ? "" : runId) + "|" + offerKey;
    }

    /**
     * The map held under key, or null when none was loaded (or key is null).
     */
    public static Map<String, float[]> get(String key) {
        return key == null ? null : CACHE.get(key);
    }

    /**
     * Loads the map once per key; a loader returning null stores nothing, so it is tried again on
     * the next call.
     */
    public static Map<String, float[]> computeIfAbsent(String key, Function<String, Map<String, float[]>> loader) {
        // ConcurrentHashMap runs the loader at most once per key while other callers for that key
        // wait. The loader must not use this cache itself. Callers share the stored map instance.
        return CACHE.computeIfAbsent(key, loader);
    }
}
