package com.jalvelio.stagepredict.predict;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Random;

import org.json.JSONObject;

/**
 * Epsilon-greedy model selection: with probability epsilon the prediction explores a random model
 * instead of the selected one.
 */
public class MultiArmedBandit {

    private static final Logger LOGGER = LogManager.getLogger(MultiArmedBandit.class.getName());
    /**
     * One generator is shared by all requests.
     */
    private static final Random random = new Random();

    /**
     * Reads epsilon from params mab (0 when absent) and sets explore_model and explore to 1 for an
     * exploring request, else 0.
     */
    public static JSONObject selectMultiArmedBanditModel(JSONObject params) {
        JSONObject mab = params.optJSONObject("mab");
        if (mab == null) {
            mab = new JSONObject();
        }
        // An absent or non-numeric epsilon is 0, so the request never explores. Since nextDouble
        // is below 1, an epsilon of 1 or more always explores.
        double epsilon = mab.optDouble("epsilon", 0.0);
        // Written back so that params.mab always records the epsilon used.
        mab.put("epsilon", epsilon);
        int explore = random.nextDouble() < epsilon ? 1 : 0;
        // explore_model and explore always hold the same value.
        params.put("mab", mab);
        params.put("explore_model", explore);
        params.put("explore", explore);
        LOGGER.debug("MultiArmedBandit:selectMultiArmedBanditModel:D001: " + params.opt("uuid") + " epsilon: " + epsilon + " explore: " + explore);
        return params;
    }

}
