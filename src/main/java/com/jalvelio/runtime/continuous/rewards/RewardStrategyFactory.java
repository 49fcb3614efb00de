package com.jalvelio.runtime.continuous.rewards;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.json.JSONObject;

/**
 * Builds the reward strategy named by the randomisation config ("approach", or "type"; case is
 * ignored): binaryThompson samples the Beta(alpha, beta) posterior, epsilonGreedy takes the response
 * rate. Anything else falls back to binaryThompson.
 */
public class RewardStrategyFactory {

    public static RewardStrategy create(JSONObject config) {
        // approach wins over type, and a config with neither gets binaryThompson.
        String approach = config.optString("approach", config.optString("type", "binaryThompson"));
        if (approach.equalsIgnoreCase("epsilonGreedy")) {
            // No logs gives 0 rather than a division by zero; 3 responses over 10 logs gives 0.3.
            return (alpha, beta, successReward, failReward, loggingCount, responseCount) ->
                    loggingCount > 0 ? responseCount / loggingCount : 0;
        }
        // Each call draws a fresh sample, so the same counts give different rewards.
        // BetaDistribution rejects an alpha or beta of 0 or less.
        return (alpha, beta, successReward, failReward, loggingCount, responseCount) ->
                new BetaDistribution(alpha, beta).sample();
    }

}
