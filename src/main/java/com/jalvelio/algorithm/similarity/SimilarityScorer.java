/*
 * Ranks the offers in params' "offerMatrix" by how similar each offer's item embedding is to a
 * user embedding, and writes the ranked rows to the model result's "final_result". apply chooses
 * the path by matrix size. Up to TOPK_THRESHOLD offers, scoreOffers scores every offer,
 * JSONArraySort sorts the rows by "score", and applyEpsilonSlotMixing may swap in exploration
 * rows. Above it, scoreOffersTopK keeps only the best scores in a bounded heap and does the
 * exploration itself. Embeddings are parsed by toFloatArray, and every output row is shaped by
 * buildOfferRow.
 */
package com.jalvelio.algorithm.similarity;

import com.jalvelio.algorithm.network.CosineSimilarity;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor stops instantiation.
 */
public final class SimilarityScorer {

    private static final Logger LOGGER = LogManager.getLogger(SimilarityScorer.class.getName());

    public static final String TYPE_SIMILARITY      = "similarity";

    public static final String METRIC_COSINE        = "cosine";
    public static final String METRIC_DOT           = "dot";
    /**
     * Key read from params first, then from the model result's "featuresObj", to get the user
     * vector.
     */
    public static final String USER_EMBEDDING_KEY   = "user_embedding";
    public static final String ITEM_EMBEDDING_MAP_KEY = "item_embeddings";
    /**
     * Key in params whose string value is passed to ItemEmbeddingCache to get a map of item
     * vectors.
     */
    public static final String ITEM_EMBEDDING_KEY_REF = "item_embeddings_key";
    /**
     * Key in params naming an offer field that is tried before the default fields, both for
     * embedding joins and for resolving offer IDs.
     */
    public static final String OFFER_MATRIX_LOOKUP_KEY = "offer_matrix_lookup_key";

    private SimilarityScorer() {
    }

    /**
     * Returns true when the model result's "type" or params' "in_params.type" equals "similarity",
     * ignoring case. Missing keys, a non-object "in_params" or any exception give false.
     */
    public static boolean isSimilarity(JSONObject predictModelMojoResult, JSONObject params) {
        try {
            if (predictModelMojoResult != null
                    && TYPE_SIMILARITY.equalsIgnoreCase(predictModelMojoResult.optString("type", ""))) {
                return true;
            }
            if (params == null || !params.has("in_params")) {
                return false;
            }
            JSONObject inParams = params.optJSONObject("in_params");
            if (inParams == null || !TYPE_SIMILARITY.equalsIgnoreCase(inParams.optString("type", ""))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("SimilarityScorer:isSimilarity: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the user vector with params taking priority over the model result's "featuresObj".
     * Returns null when neither source holds a value that toFloatArray can parse.
     */
    public static float[] extractUserEmbedding(JSONObject params, JSONObject predictModelMojoResult) {
        try {
            if (params != null && params.has(USER_EMBEDDING_KEY)) {
                // A value that fails to parse gives null here, so control falls through to
                // "featuresObj" instead of returning.
                float[] v = toFloatArray(params.opt(USER_EMBEDDING_KEY));
                if (v != null) {
                    return v;
                }
            }
            if (predictModelMojoResult == null || !predictModelMojoResult.has("featuresObj")) {
                return null;
            }

            JSONObject featuresObj = predictModelMojoResult.optJSONObject("featuresObj");
            if (featuresObj == null || !featuresObj.has(USER_EMBEDDING_KEY)) {
                return null;
            }

            return toFloatArray(featuresObj.opt(USER_EMBEDDING_KEY));
        } catch (Exception e) {
            LOGGER.warn("SimilarityScorer:extractUserEmbedding: " + e.getMessage());
            return null;
        }
    }

    /**
     * Finds an offer's vector by trying sources in a fixed order, and the first one that parses
     * wins. The order is the offer's own "embedding" field, then each join key from
     * offerJoinFieldCandidates. For each key the cache is tried before the inline
     * "item_embeddings" map. For example, with no lookup key set, an offer {"offer_id":"A7"} skips
     * "offer" (empty) and then looks up "A7".
     */
    public static float[] extractItemEmbedding(JSONObject singleOffer, JSONObject params) {
        try {
            if (singleOffer == null) {
                return null;
            }
            if (singleOffer.has("embedding")) {
                float[] v = toFloatArray(singleOffer.opt("embedding"));
                if (v != null) {
                    return v;
                }
            }
            Map<String, float[]> cached = null;
            if (params != null && params.has(ITEM_EMBEDDING_KEY_REF)) {
                // A null result from the cache is handled exactly as if no cache key were given.
                cached = ItemEmbeddingCache.get(params.optString(ITEM_EMBEDDING_KEY_REF, null));
            }
            JSONObject legacyMap = (params != null) ? params.optJSONObject(ITEM_EMBEDDING_MAP_KEY) : null;
            // With neither a cache map nor an inline map there is nothing to join against, so the
            // key loop is skipped.
            if (cached == null && legacyMap == null) {
                return null;
            }
            // Because sources are checked inside the per-key loop, an inline-map hit on an earlier
            // key beats a cache hit on a later key.
            for (String key : offerJoinFieldCandidates(params)) {
                String candidate = fieldAsString(singleOffer, key);
                // An empty string means the field is absent or null, so that key is skipped
                // without a lookup.
                if (!candidate.isEmpty()) {
                    if (cached != null) {
                        float[] v = cached.get(candidate);
                        if (v != null) {
                            return v;
                        }
                    }
                    if (legacyMap != null && legacyMap.has(candidate)) {
                        float[] v = toFloatArray(legacyMap.opt(candidate));
                        if (v != null) {
                            return v;
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.warn("SimilarityScorer:extractItemEmbedding: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns negative infinity for null, empty or different-length vectors, and for a NaN result.
     * The scoring loops in this class treat that value as unscorable. Only "dot" (any case)
     * selects the dot product; every other metric string uses cosine. For example, user [1,2] and
     * item [3,4] with "dot" give 1·3 + 2·4 = 11.
     */
    public static double score(float[] user, float[] item, String metric) {
        if (user == null || item == null || user.length == 0 || user.length != item.length) {
            return Double.NEGATIVE_INFINITY;
        }
        double s;
        if (METRIC_DOT.equalsIgnoreCase(metric)) {
            double dot = 0.0;
            for (int i = 0; i < user.length; i++) {
                // Each product is widened to double before it is added, so the sum does not build
                // up float rounding error.
                dot += (double) user[i] * item[i];
            }
            s = dot;
        } else {
            s = CosineSimilarity.calculateCosineSimilarity(user, item);
        }
        return Double.isNaN(s) ? Double.NEGATIVE_INFINITY : s;
    }

    /**
     * Maps the metric to "cosine" or "dot". For example, " DOT " becomes "dot", while null, blank
     * or unknown names become "cosine" (an unknown name also logs a warning).
     */
    public static String normalizeMetric(String metric) {
        if (metric == null || metric.isBlank()) {
            return METRIC_COSINE;
        }
        String m = metric.trim().toLowerCase();
        if (METRIC_COSINE.equals(m) || METRIC_DOT.equals(m)) {
            return m;
        }
        LOGGER.warn("SimilarityScorer:normalizeMetric: unknown metric '" + metric
                + "'; falling back to " + METRIC_COSINE + " (supported: cosine, dot)");
        return METRIC_COSINE;
    }

    /**
     * Scores with no filter and no cold-start output.
     */
    public static JSONArray scoreOffers(JSONObject params, float[] user, String metric) {
        return scoreOffers(params, user, metric, null);
    }

    /**
     * Scores with a filter but drops offers that have no embedding.
     */
    public static JSONArray scoreOffers(JSONObject params, float[] user, String metric, OfferFilter filter) {
        return scoreOffers(params, user, metric, filter, null);
    }

    /**
     * Walks the matrix in order and returns one row per offer with a finite score, in matrix order
     * and unsorted. params must be non-null. Offers with no embedding are appended to coldStartOut
     * with score 0 and "cold_start" true when that array is given; otherwise they are dropped. A
     * null user vector or a missing matrix returns an empty array.
     */
    public static JSONArray scoreOffers(JSONObject params, float[] user, String metric, OfferFilter filter,
                                        JSONArray coldStartOut) {
        JSONArray finalOffers = new JSONArray();
        if (user == null) {
            LOGGER.warn("SimilarityScorer:scoreOffers: no user embedding; returning empty result");
            return finalOffers;
        }
        JSONArray offerMatrix = params.optJSONArray("offerMatrix");
        if (offerMatrix == null) {
            LOGGER.warn("SimilarityScorer:scoreOffers: no offerMatrix in params");
            return finalOffers;
        }
        int explore = params.optInt("explore", 0);
        String normalizedMetric = normalizeMetric(metric);

        int offerIndex = 0;
        for (int i = 0; i < offerMatrix.length(); i++) {
            JSONObject singleOffer = offerMatrix.optJSONObject(i);
            if (singleOffer == null) {
                continue;
            }
            // An exception thrown by the filter does not exclude the offer; it is logged and the
            // offer is still scored.
            try {
                if (filter != null && !filter.include(singleOffer, params)) {
                    continue;
                }
            } catch (Exception e) {
                LOGGER.warn("SimilarityScorer:scoreOffers: offer filter failed at index " + i
                        + " (offer included): " + e.getMessage());
            }

            float[] item = extractItemEmbedding(singleOffer, params);
            // A length mismatch excludes the offer outright rather than treating it as cold start.
            if (item != null && item.length != user.length) {
                LOGGER.warn("SimilarityScorer:scoreOffers: embedding length mismatch (user=" + user.length
                        + ", item=" + item.length + ") at offer index " + i + "; offer excluded");
                continue;
            }
            if (item == null) {
                if (coldStartOut != null) {
                    JSONObject coldRow = buildOfferRow(singleOffer, 0.0, explore, params);
                    coldRow.put("cold_start", true);
                    coldStartOut.put(coldRow);
                } else {
                    LOGGER.warn("SimilarityScorer:scoreOffers: no embedding for offer index " + i + "; skipping");
                }
                continue;
            }

            // The metric is already normalized, so score only needs to test for "dot".
            double s = score(user, item, normalizedMetric);
            if (!Double.isFinite(s)) {
                LOGGER.warn("SimilarityScorer:scoreOffers: non-finite similarity at offer index " + i
                        + " (zero-norm or corrupt embedding); offer excluded");
                continue;
            }

            // offerIndex counts only kept rows, so the indexed put appends without leaving gaps
            // for skipped offers.
            finalOffers.put(offerIndex, buildOfferRow(singleOffer, s, explore, params));
            offerIndex++;
        }
        return finalOffers;
    }

    /**
     * Matrix size above which apply switches to the heap-based path. It is read once from the
     * system property "similarity.topk.threshold" when the class loads, with a default of 5000.
     */
    static final int TOPK_THRESHOLD =
            Integer.getInteger("similarity.topk.threshold", 5_000);

    /**
     * Extra heap slots kept beyond the requested count. With k = max(topN + 20, 3·topN), topN 2
     * keeps 22 rows and topN 10 keeps 30.
     */
    static final int TOPK_FALLBACK_HEADROOM = 20;
    /**
     * Predicate deciding whether an offer is scored at all. It receives params so a filter can
     * depend on request fields.
     */
    @FunctionalInterface
    public interface OfferFilter {
        boolean include(JSONObject singleOffer, JSONObject params);
    }
    /**
     * Scores the matrix in one pass, recording each scorable offer's matrix index and score in
     * parallel arrays and listing cold-start indices separately. A bounded min-heap then keeps the
     * k best scores, and these are drained into descending order. Output order is the topN slots
     * (possibly replaced by exploration picks), then displaced rows, then the remaining kept rows.
     * Scored offers outside the heap and all cold-start offers appear only if exploration picks
     * them.
     */
    public static JSONArray scoreOffersTopK(JSONObject params, float[] user, String metric, OfferFilter filter,
                                            int resultCount, double epsilon) {
        JSONArray out = new JSONArray();
        if (user == null) {
            LOGGER.warn("SimilarityScorer:scoreOffersTopK: no user embedding; returning empty result");
            return out;
        }
        JSONArray offerMatrix = params.optJSONArray("offerMatrix");
        if (offerMatrix == null) {
            LOGGER.warn("SimilarityScorer:scoreOffersTopK: no offerMatrix in params");
            return out;
        }
        int explore = params.optInt("explore", 0);
        String normalizedMetric = normalizeMetric(metric);
        int n = offerMatrix.length();
        // Sized for the worst case; only the first scoredCount entries are filled.
        int[] scoredIdx = new int[n];
        double[] scoredVal = new double[n];
        int scoredCount = 0;
        List<Integer> coldStartIdx = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject singleOffer = offerMatrix.optJSONObject(i);
            if (singleOffer == null) {
                continue;
            }
            try {
                if (filter != null && !filter.include(singleOffer, params)) {
                    continue;
                }
            } catch (Exception e) {
                LOGGER.warn("SimilarityScorer:scoreOffersTopK: offer filter failed at index " + i
                        + " (offer included): " + e.getMessage());
            }

            float[] item = extractItemEmbedding(singleOffer, params);
            if (item != null && item.length != user.length) {
                LOGGER.warn("SimilarityScorer:scoreOffersTopK: embedding length mismatch (user=" + user.length
                        + ", item=" + item.length + ") at offer index " + i + "; offer excluded");
                continue;
            }
            if (item == null) {
                coldStartIdx.add(i);
                continue;
            }

            double s = score(user, item, normalizedMetric);
            if (!Double.isFinite(s)) {
                LOGGER.warn("SimilarityScorer:scoreOffersTopK: non-finite similarity at offer index " + i
                        + " (zero-norm or corrupt embedding); offer excluded");
                continue;
            }
            scoredIdx[scoredCount] = i;
            scoredVal[scoredCount] = s;
            scoredCount++;
        }
        int topN = Math.max(resultCount, 0);
        // For example, 100 scored offers and resultCount 10 give k = min(100, max(30, 30)) = 30. A
        // negative resultCount is treated as 0, which gives k = min(scoredCount, 20).
        int k    = Math.min(scoredCount, Math.max(topN + TOPK_FALLBACK_HEADROOM, topN * 3));
        // Bounded min-heap keeps the k best scores seen so far.
        double[] heapScore = new double[Math.max(k, 1)];
        // The arrays hold at least one entry so they can be created when k is 0; the k > 0 check
        // below stops the root from being used.
        int[]    heapPos   = new int[Math.max(k, 1)];
        int      heapSize  = 0;
        // The root holds the smallest kept score. A new score replaces it only when strictly
        // greater, so on ties the offer seen first stays.
        for (int p = 0; p < scoredCount; p++) {
            double s = scoredVal[p];
            if (heapSize < k) {
                heapScore[heapSize] = s;
                heapPos[heapSize]   = p;
                heapSize++;
                siftUp(heapScore, heapPos, heapSize - 1);
            } else if (k > 0 && s > heapScore[0]) {
                heapScore[0] = s;
                heapPos[0]   = p;
                siftDown(heapScore, heapPos, 0, heapSize);
            }
        }
        // Each pass pops the heap minimum into the next slot from the back, so selected ends
        // best-first. For example, kept scores {0.2, 0.9, 0.5} fill positions 2, 1, 0 with 0.2,
        // 0.5, 0.9.
        int[] selected = new int[heapSize];
        for (int j = heapSize - 1; j >= 0; j--) {
            selected[j]  = heapPos[0];
            heapSize--;
            heapScore[0] = heapScore[heapSize];
            heapPos[0]   = heapPos[heapSize];
            siftDown(heapScore, heapPos, 0, heapSize);
        }
        // Indexed by position in scoredIdx/scoredVal, not by matrix index, so the exploration pool
        // can take every scored position outside the heap.
        boolean[] isSelected = new boolean[scoredCount];
        for (int p : selected) {
            isSelected[p] = true;
        }

        List<JSONObject> ranked = new ArrayList<>(selected.length);
        for (int p : selected) {
            ranked.add(buildOfferRow(offerMatrix.getJSONObject(scoredIdx[p]), scoredVal[p], explore, params));
        }
        int slots = Math.min(topN, ranked.size());
        List<JSONObject> displaced = new ArrayList<>();
        // With epsilon 0 or no slots this block is skipped, and rows keep the "explore" value from
        // params rather than being reset to 0.
        if (epsilon > 0.0 && slots > 0) {
            int unselectedCount = scoredCount - selected.length;
            // Pool entries below scoredCount are scored positions. Entries from scoredCount upward
            // encode cold-start offers: with 100 scored offers, refs 100 and 101 stand for the
            // first two cold-start indices.
            int poolLen = unselectedCount + coldStartIdx.size();
            int[] poolRef = new int[poolLen];
            int w = 0;
            for (int p = 0; p < scoredCount; p++) {
                if (!isSelected[p]) {
                    poolRef[w++] = p;
                }
            }
            for (int c = 0; c < coldStartIdx.size(); c++) {
                poolRef[w++] = scoredCount + c;
            }
            int poolCursor = 0;
            // Each slot explores with probability epsilon. A random entry from the unused tail
            // [poolCursor, poolLen) is swapped to poolCursor and consumed, so no pool entry is
            // picked twice. The loop ends early once the pool runs out.
            for (int slot = 0; slot < slots && poolCursor < poolLen; slot++) {
                if (MathRandomizer.getRandomDoubleBetweenRange(0d, 1d) >= epsilon) {
                    ranked.get(slot).put("explore", 0);
                    continue;
                }
                int swapWith = poolCursor + (int) (MathRandomizer.getRandomDoubleBetweenRange(0d, 1d)
                        * (poolLen - poolCursor));
                // Keeps the index in range if the random product ever reaches poolLen.
                if (swapWith >= poolLen) {
                    swapWith = poolLen - 1;
                }
                int tmp = poolRef[poolCursor];
                poolRef[poolCursor] = poolRef[swapWith];
                poolRef[swapWith] = tmp;
                int ref = poolRef[poolCursor];
                poolCursor++;

                JSONObject pick;
                if (ref >= scoredCount) {
                    JSONObject coldOffer = offerMatrix.getJSONObject(coldStartIdx.get(ref - scoredCount));
                    pick = buildOfferRow(coldOffer, 0.0, explore, params);
                    pick.put("cold_start", true);
                } else {
                    pick = buildOfferRow(offerMatrix.getJSONObject(scoredIdx[ref]), scoredVal[ref], explore, params);
                }
                pick.put("explore", 1);
                // The top row it replaces is kept and output after the slots, not dropped.
                displaced.add(ranked.get(slot));
                ranked.set(slot, pick);
            }
            // Any row not chosen by exploration gets "explore" 0, replacing the value
            // buildOfferRow copied from params.
            for (JSONObject row : ranked) {
                if (row.optInt("explore", 0) != 1) {
                    row.put("explore", 0);
                }
            }
            for (JSONObject row : displaced) {
                row.put("explore", 0);
            }
        }
        // Writes the slot rows, then the displaced rows, then the kept rows beyond topN.
        for (int j = 0; j < slots; j++) {
            out.put(ranked.get(j));
        }
        for (JSONObject row : displaced) {
            out.put(row);
        }
        for (int j = slots; j < ranked.size(); j++) {
            out.put(ranked.get(j));
        }
        return out;
    }

    /**
     * Restores the min-heap order upward from index i. Score and position are always swapped
     * together, so pos keeps naming the offer behind each score.
     */
    private static void siftUp(double[] score, int[] pos, int i) {
        while (i > 0) {
            int parent = (i - 1) >>> 1;
            if (score[parent] <= score[i]) {
                break;
            }
            swap(score, pos, parent, i);
            i = parent;
        }
    }

    /**
     * Restores the min-heap order downward from i, looking only at the first size entries, by
     * swapping with the smaller child until neither child is smaller.
     */
    private static void siftDown(double[] score, int[] pos, int i, int size) {
        while (true) {
            int left = 2 * i + 1;
            int right = left + 1;
            int smallest = i;
            if (left < size && score[left] < score[smallest]) {
                smallest = left;
            }
            if (right < size && score[right] < score[smallest]) {
                smallest = right;
            }
            if (smallest == i) {
                return;
            }
            swap(score, pos, smallest, i);
            i = smallest;
        }
    }

    private static void swap(double[] score, int[] pos, int a, int b) {
        double s = score[a];
        score[a] = score[b];
        score[b] = s;
        int p = pos[a];
        pos[a] = pos[b];
        pos[b] = p;
    }
    /**
     * Builds one output row, copying the score into "score", "final_score", "modified_offer_score"
     * and "p". Price falls back from "price" to "offer_price" and cost from "cost" to
     * "offer_cost", with 0 when absent. "offer_value" falls back to the price and then to 1. For
     * example, {"price":9.5} gives price 9.5, cost 0 and offer_value 9.5. "offer_name" holds the
     * resolved ID and "offer_name_desc" holds the display name.
     */
    private static JSONObject buildOfferRow(JSONObject singleOffer, double s, int explore, JSONObject params) {
        String offer = resolveOfferId(singleOffer, params);
        String offerName = resolveOfferName(singleOffer, offer, params);

        Double matrixPrice = optOfferDouble(singleOffer, "price", "offer_price");
        Double matrixCost = optOfferDouble(singleOffer, "cost", "offer_cost");
        Double matrixOfferValue = optOfferDouble(singleOffer, "offer_value");
        double price = matrixPrice != null ? matrixPrice : 0d;
        double cost = matrixCost != null ? matrixCost : 0d;
        double offerValue = matrixOfferValue != null ? matrixOfferValue
                : (matrixPrice != null ? matrixPrice : 1d);

        JSONObject finalOffersObject = new JSONObject();
        finalOffersObject.put("offer", offer != null ? offer : "");
        // A non-null "offer_id" is copied with its original JSON type; otherwise the resolved
        // string ID is used when one exists.
        if (singleOffer.has("offer_id") && !singleOffer.isNull("offer_id")) {
            finalOffersObject.put("offer_id", singleOffer.get("offer_id"));
        } else if (offer != null && !offer.isEmpty()) {
            finalOffersObject.put("offer_id", offer);
        }
        finalOffersObject.put("offer_name", offer != null ? offer : "");
        finalOffersObject.put("offer_name_desc", offerName);
        finalOffersObject.put("score", s);
        finalOffersObject.put("final_score", s);
        finalOffersObject.put("modified_offer_score", s);
        finalOffersObject.put("p", s);
        finalOffersObject.put("explore", explore);
        finalOffersObject.put("offer_value", offerValue);
        finalOffersObject.put("price", price);
        finalOffersObject.put("cost", cost);
        finalOffersObject.put("offer_matrix", singleOffer);
        // The request "uuid" is copied only when params holds one.
        Object requestUuid = params.opt("uuid");
        if (requestUuid != null) {
            finalOffersObject.put("uuid", requestUuid);
        }
        return finalOffersObject;
    }

    /**
     * Splits the sorted rows into the first topN slots and the rest. The pool is the rest plus the
     * cold-start rows, in shuffled order. Each slot, with probability epsilon, takes the next pool
     * row and is marked explore 1. Replaced rows follow the slots, and then come the rest rows
     * that were not picked, all with explore 0. Rows are changed in place, and cold-start rows
     * appear only if picked.
     */
    public static JSONArray applyEpsilonSlotMixing(JSONArray sortedOffers, JSONArray coldStartOffers,
                                                   int resultCount, double epsilon) {
        JSONArray mixed = new JSONArray();
        if (sortedOffers == null) {
            return mixed;
        }
        int total = sortedOffers.length();
        // Clamps the slot count to [0, total]. For example, resultCount 5 with 3 rows gives 3, and
        // a negative count gives 0.
        int topN = Math.min(Math.max(resultCount, 0), total);

        List<JSONObject> top = new ArrayList<>();
        List<JSONObject> rest = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            JSONObject row = sortedOffers.optJSONObject(i);
            if (row == null) {
                continue;
            }
            if (i < topN) {
                top.add(row);
            } else {
                rest.add(row);
            }
        }

        List<JSONObject> pool = new ArrayList<>(rest);
        if (coldStartOffers != null) {
            for (int i = 0; i < coldStartOffers.length(); i++) {
                JSONObject row = coldStartOffers.optJSONObject(i);
                if (row != null) {
                    pool.add(row);
                }
            }
        }
        Collections.shuffle(pool);

        // An identity-based set, so a rest row is skipped only when that exact object was picked
        // into a slot.
        Set<JSONObject> used = Collections.newSetFromMap(new IdentityHashMap<>());
        List<JSONObject> displaced = new ArrayList<>();
        int poolCursor = 0;

        for (int i = 0; i < top.size(); i++) {
            boolean swapped = false;
            // Once the pool is used up, the remaining slots keep their original rows.
            if (epsilon > 0.0 && poolCursor < pool.size()
                    && MathRandomizer.getRandomDoubleBetweenRange(0d, 1d) < epsilon) {
                JSONObject pick = pool.get(poolCursor);
                poolCursor++;
                pick.put("explore", 1);
                used.add(pick);
                displaced.add(top.get(i));
                top.set(i, pick);
                swapped = true;
            }
            if (!swapped) {
                top.get(i).put("explore", 0);
            }
        }

        for (JSONObject row : top) {
            mixed.put(row);
        }
        for (JSONObject row : displaced) {
            row.put("explore", 0);
            mixed.put(row);
        }
        for (JSONObject row : rest) {
            if (used.contains(row)) {
                continue;
            }
            row.put("explore", 0);
            mixed.put(row);
        }
        return mixed;
    }

    /**
     * Reads "mab.epsilon" from params and clamps it to [0, 1]. For example, 1.7 becomes 1.0. A
     * missing value, NaN, a negative value or any exception gives 0, which turns exploration off.
     */
    public static double resolveEpsilon(JSONObject params) {
        try {
            JSONObject mab = (params != null) ? params.optJSONObject("mab") : null;
            if (mab == null) {
                return 0.0;
            }
            double epsilon = mab.optDouble("epsilon", 0.0);
            if (Double.isNaN(epsilon) || epsilon < 0.0) {
                return 0.0;
            }
            return Math.min(epsilon, 1.0);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns the first key whose value is present, not JSON null, converts through
     * DataTypeConversions.getDouble and is not NaN. A conversion error moves on to the next key.
     * Null lets callers tell an absent value from 0.
     */
    private static Double optOfferDouble(JSONObject singleOffer, String... keys) {
        for (String key : keys) {
            if (singleOffer.has(key) && !singleOffer.isNull(key)) {
                try {
                    double v = DataTypeConversions.getDouble(singleOffer, key);
                    if (!Double.isNaN(v)) {
                        return v;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Runs apply with no offer filter.
     */
    public static JSONObject apply(JSONObject predictModelMojoResult, JSONObject params, String metric) {
        return apply(predictModelMojoResult, params, metric, null);
    }

    /**
     * Fills the model result's "final_result" with ranked rows; "resultcount" defaults to 1. Any
     * exception is logged, and "final_result" is then set to an empty array if it is still
     * missing, so predictModelMojoResult must be non-null. On the small-matrix path, cold-start
     * offers reach the output only through epsilon mixing, and only when at least one offer was
     * scored.
     */
    public static JSONObject apply(JSONObject predictModelMojoResult, JSONObject params, String metric,
                                   OfferFilter filter) {
        try {
            float[] user = extractUserEmbedding(params, predictModelMojoResult);
            double epsilon = resolveEpsilon(params);
            int resultCount = params.optInt("resultcount", 1);

            JSONArray offerMatrix = params.optJSONArray("offerMatrix");
            int matrixSize = (offerMatrix == null) ? 0 : offerMatrix.length();
            // Strictly greater than: a matrix of exactly TOPK_THRESHOLD offers uses the
            // full-scoring path.
            if (matrixSize > TOPK_THRESHOLD) {
                JSONArray topK = scoreOffersTopK(params, user, metric, filter, resultCount, epsilon);
                predictModelMojoResult.put("final_result", topK);
            } else {
                JSONArray coldStartOffers = new JSONArray();
                JSONArray finalOffers = scoreOffers(params, user, metric, filter, coldStartOffers);
                JSONArray sorted = JSONArraySort.sortArray(finalOffers, "score", "double", "d");
                if (epsilon > 0.0 && sorted.length() > 0) {
                    JSONArray mixed = applyEpsilonSlotMixing(sorted, coldStartOffers, resultCount, epsilon);
                    sorted = mixed;
                }
                predictModelMojoResult.put("final_result", sorted);
            }
        } catch (Exception e) {
            LOGGER.error("SimilarityScorer:apply: " + e.getMessage());
        }

        if (!predictModelMojoResult.has("final_result")) {
            predictModelMojoResult.put("final_result", new JSONArray());
        }
        return predictModelMojoResult;
    }

    /**
     * Default order of offer fields used to join offers to item embeddings.
     */
    private static final String[] OFFER_KEY_CANDIDATES = {"offer", "offer_id", "product_id", "offer_name_final", "offer_name"};

    /**
     * Puts the configured lookup key ahead of the defaults. The ordered set drops a repeat, so
     * lookup key "product_id" gives product_id, offer, offer_id, offer_name_final, offer_name.
     * With no lookup key the shared constant array itself is returned, so callers must not modify
     * it.
     */
    static String[] offerJoinFieldCandidates(JSONObject params) {
        String lookupKey = (params != null) ? params.optString(OFFER_MATRIX_LOOKUP_KEY, "").trim() : "";
        if (lookupKey.isEmpty()) {
            return OFFER_KEY_CANDIDATES;
        }
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        ordered.add(lookupKey);
        Collections.addAll(ordered, OFFER_KEY_CANDIDATES);
        return ordered.toArray(new String[0]);
    }

    /**
     * Returns the field as trimmed text, or "" when the row, key or value is missing or JSON null.
     * A number such as 42 becomes "42", so numeric IDs can match string map keys.
     */
    static String fieldAsString(JSONObject row, String key) {
        if (row == null || key == null || key.isEmpty() || !row.has(key) || row.isNull(key)) {
            return "";
        }
        Object value = row.opt(key);
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * Uses the lookup key first, then a default order that tries "offer_id" before "offer", unlike
     * the join order. Returns null when every field is empty.
     */
    private static String resolveOfferId(JSONObject singleOffer, JSONObject params) {
        String lookupKey = (params != null) ? params.optString(OFFER_MATRIX_LOOKUP_KEY, "").trim() : "";
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        if (!lookupKey.isEmpty()) {
            ordered.add(lookupKey);
        }
        Collections.addAll(ordered, "offer_id", "offer", "product_id", "offer_name_final", "offer_name");
        for (String key : ordered) {
            String value = fieldAsString(singleOffer, key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Tries the name fields first and the lookup key last, so a display name wins over an ID. It
     * falls back to the resolved ID, then to "".
     */
    private static String resolveOfferName(JSONObject singleOffer, String fallback, JSONObject params) {
        String[] nameKeys = {"offer_name_final", "offer_name", "offer", "offer_id", "product_id"};
        String lookupKey = (params != null) ? params.optString(OFFER_MATRIX_LOOKUP_KEY, "").trim() : "";
        LinkedHashSet<String> ordered = new LinkedHashSet<>();
        Collections.addAll(ordered, nameKeys);
        if (!lookupKey.isEmpty()) {
            ordered.add(lookupKey);
        }
        for (String key : ordered) {
            String value = fieldAsString(singleOffer, key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return (fallback != null) ? fallback : "";
    }

    /**
     * Accepts a JSONArray or a String and returns null for every other type, for empty input and
     * on any parse error (which is logged). A string not starting with "[" is read as
     * comma-separated numbers, so "0.1, 0.2" gives [0.1, 0.2]; otherwise it is parsed as a JSON
     * array. Values are narrowed to float.
     */
    public static float[] toFloatArray(Object value) {
        try {
            if (value == null) {
                return null;
            }
            JSONArray arr;
            if (value instanceof JSONArray) {
                arr = (JSONArray) value;
            } else if (value instanceof String) {
                String s = ((String) value).trim();
                if (s.isEmpty()) {
                    return null;
                }
                if (!s.startsWith("[")) {
                    String[] parts = s.split(",");
                    float[] out = new float[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        out[i] = Float.parseFloat(parts[i].trim());
                    }
                    // Input such as "," splits into zero parts, because split drops trailing empty
                    // strings, so this returns null instead of an empty vector.
                    return out.length > 0 ? out : null;
                }
                arr = new JSONArray(s);
            } else {
                return null;
            }
            if (arr.length() == 0) {
                return null;
            }
            float[] out = new float[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                out[i] = (float) arr.getDouble(i);
            }
            return out;
        } catch (Exception e) {
            LOGGER.warn("SimilarityScorer:toFloatArray: " + e.getMessage());
            return null;
        }
    }
}
