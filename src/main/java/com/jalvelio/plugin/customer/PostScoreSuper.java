package com.jalvelio.plugin.customer;

import com.jalvelio.utils.MathRandomizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Super class of the post-score plugins named by plugin.postscore. A plugin has a public no-argument
 * constructor, a no-argument getPostPredict() that the plugin loader calls to check the class, and a
 * static getPostPredict(JSONObject, JSONObject, CqlSession, EasyPredictModelWrapper[]) that writes
 * final_result into the prediction result.
 */
public class PostScoreSuper {

    /**
     * Called by the plugin loader to check the class; each plugin has its own.
     */
    public void getPostPredict() {
    }

    /**
     * Keeps the first resultcount (default 1) offers of the sorted final_result, or as many picked at
     * random when params explore is 1, and ranks them from 1 as {rank, result, result_full}.
     */
    public static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {
        // Throws when final_result is missing, so a plugin must write it before calling this.
        JSONArray scored = predictResult.getJSONArray("final_result");
        int resultCount = params.optInt("resultcount", 1);
        // Asking for more offers than were scored returns all of them; 0 or less returns none.
        if (scored.length() < resultCount) {
            resultCount = scored.length();
        }
        int explore = params.optInt("explore", 0);

        JSONArray offers = new JSONArray();
        // A separate array, so removing picks never changes scored.
        JSONArray remaining = new JSONArray(scored.toList());
        for (int rank = 1; rank <= resultCount; rank++) {
            int pick = 0;
            if (explore == 1) {
                // An index from 0 to the last one still left in remaining.
                pick = MathRandomizer.getRandomIntBetweenRange(0, remaining.length() - 1);
            }
            JSONObject offer = remaining.getJSONObject(pick);
            // Removing the pick means no offer is ranked twice.
            remaining.remove(pick);
            JSONObject ranked = new JSONObject();
            ranked.put("rank", rank);
            ranked.put("result", offer);
            // result and result_full hold the same offer object.
            ranked.put("result_full", offer);
            offers.put(ranked);
        }
        predictResult.put("final_result", offers);
        predictResult.put("explore", explore);
        return predictResult;
    }

    /**
     * The order in which the options are scored: the first count of size options, in the order of
     * the options store, which the dynamic engagement scoring has ranked by arm_reward.
     */
    public static int[] generateOptionsSequence(int size, int count) {
        // For example, size 5 and count 3 give {0, 1, 2}; a negative count gives an empty
        // sequence.
        int[] sequence = new int[Math.max(0, Math.min(size, count))];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Offer matrix row for an option the offer matrix lacks: named after the option, price 1 and
     * cost 0 (the values the business logic takes when they are missing).
     */
    public static JSONObject defaultOffer(String offer) {
        JSONObject singleOffer = new JSONObject();
        singleOffer.put("offer", offer);
        singleOffer.put("offer_name", offer);
        singleOffer.put("price", 1.0);
        singleOffer.put("cost", 0.0);
        return singleOffer;
    }

    /**
     * The options of the dynamic engagement scoring (dynamicCorpora dynamic_engagement_options).
     */
    public static JSONArray getOptions(JSONObject params) {
        // Throws when any level of this path is missing.
        return params.getJSONObject("dynamicCorpora").getJSONObject("dynamic_engagement_options").getJSONArray("data");
    }

    /**
     * The dynamic engagement settings: contextual_variables, randomisation (dynamicCorpora
     * dynamic_engagement).
     */
    public static JSONObject getOptionsParams(JSONObject params) {
        return params.getJSONObject("dynamicCorpora").getJSONObject("dynamic_engagement").getJSONObject("data");
    }

    /**
     * The locations corpus (preloadCorpora locations data), or an empty array when none is loaded.
     */
    public static JSONArray getLocations(JSONObject params) {
        JSONObject preloadCorpora = params.optJSONObject("preloadCorpora");
        JSONObject locations = preloadCorpora == null ? null : preloadCorpora.optJSONObject("locations");
        // Never null, so callers can loop without a check.
        if (locations == null || locations.optJSONArray("data") == null) {
            return new JSONArray();
        }
        return locations.getJSONArray("data");
    }

}
