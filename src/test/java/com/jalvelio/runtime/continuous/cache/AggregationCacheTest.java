package com.jalvelio.runtime.continuous.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AggregationCacheTest {

    final AtomicInteger computed = new AtomicInteger();
    final Supplier<JSONObject> aggregate = () -> new JSONObject().put("run", computed.incrementAndGet());

    @Test
    void resultIsReusedPerKeyUntilItsTtlEnds() throws InterruptedException {
        assertEquals(1, AggregationCache.getOrCompute("cache-test-a", 60000, aggregate).getInt("run"));
        assertEquals(1, AggregationCache.getOrCompute("cache-test-a", 60000, aggregate).getInt("run"));
        assertEquals(2, AggregationCache.getOrCompute("cache-test-b", 60000, aggregate).getInt("run"));
        assertEquals(3, AggregationCache.getOrCompute("cache-test-c", 20, aggregate).getInt("run"));
        Thread.sleep(40);
        assertEquals(4, AggregationCache.getOrCompute("cache-test-c", 20, aggregate).getInt("run"));
    }

    @Test
    void noTtlMeansNoCaching() {
        AggregationCache.getOrCompute("cache-test-d", 0, aggregate);
        assertEquals(2, AggregationCache.getOrCompute("cache-test-d", 0, aggregate).getInt("run"));
    }
}
