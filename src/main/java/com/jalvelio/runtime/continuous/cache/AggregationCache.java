package com.jalvelio.runtime.continuous.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Process-wide cache of aggregation results, keyed by a string that describes the pipeline.
 */
public class AggregationCache {

    /**
     * expiresAt is an absolute time in epoch milliseconds.
     */
    private record Entry(JSONObject value, long expiresAt) {}

    /**
     * Expired entries stay in the map until the same key is computed again.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    /**
     * Returns the cached result for key while it is younger than ttlMs, else computes, stores and
     * returns a new one. A ttlMs of 0 or less turns caching off, so every call computes.
     */
    public static JSONObject getOrCompute(String key, long ttlMs, Supplier<JSONObject> compute) {
        if (ttlMs <= 0) {
            return compute.get();
        }
        long now = System.currentTimeMillis();
        Entry entry = CACHE.get(key);
        // The check and the store are not atomic. Concurrent misses on one key each compute, and
        // the last put wins.
        if (entry != null && now < entry.expiresAt()) {
            return entry.value();
        }
        JSONObject value = compute.get();
        // Example: ttlMs 60000 stored at now 1000 serves the value until 61000.
        CACHE.put(key, new Entry(value, now + ttlMs));
        return value;
    }

}
