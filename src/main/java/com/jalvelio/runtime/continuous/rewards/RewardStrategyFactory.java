package com.jalvelio.runtime.continuous.rewards;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.json.JSONObject;

/**
 * Builds the reward strategy named by the randomisation config ("approach", or "type"; case is
 * ignored): binaryThompson samples the Beta(alpha, beta) posterior, epsilonGreedy takes the response
 * rate. Anything else falls back to binaryThompson.
 */
public class RewardStrategyFactory {

    private static final Logger LOGGER = LogManager.getLogger(RewardStrategyFactory.class.getName());

    public static RewardStrategy create(JSONObject config) {
        String approach = config.optString("approach", config.optString("type", "binaryThompson"));
        if (approach.equalsIgnoreCase("epsilonGreedy")) {
            return (alpha, beta, successReward, failReward, loggingCount, responseCount) ->
                    loggingCount > 0 ? responseCount / loggingCount : 0;
        }
        if (!approach.equalsIgnoreCase("binaryThompson")) {
            LOGGER.warn("RewardStrategyFactory:create:W001: Unknown reward approach " + approach + ", binaryThompson used");
        }
        return (alpha, beta, successReward, failReward, loggingCount, responseCount) ->
                new BetaDistribution(alpha, beta).sample();
    }

}
