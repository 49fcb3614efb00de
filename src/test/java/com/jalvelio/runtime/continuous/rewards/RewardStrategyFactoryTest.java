package com.jalvelio.runtime.continuous.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RewardStrategyFactoryTest {

    @Test
    void epsilonGreedyRewardsTheResponseRateAndZeroWithoutContacts() {
        RewardStrategy greedy = RewardStrategyFactory.create(new JSONObject().put("approach", "epsilonGreedy"));
        assertEquals(0.75, greedy.computeReward(0, 0, 0, 0, 4, 3));
        assertEquals(0.0, greedy.computeReward(0, 0, 0, 0, 0, 0));
    }

    @Test
    void thompsonSamplesThePosteriorWhateverTheKeyCase() {
        // the constructor's fallback config names the type in lower case
        RewardStrategy thompson = RewardStrategyFactory.create(new JSONObject().put("type", "binarythompson"));
        for (int i = 0; i < 20; i++) {
            double sample = thompson.computeReward(1000, 1, 1, 1, 0, 0);
            assertTrue(sample > 0.9 && sample <= 1.0, "sample " + sample);
        }
        assertTrue(RewardStrategyFactory.create(new JSONObject()).computeReward(1, 1000, 1, 1, 0, 0) < 0.1);
    }
}
