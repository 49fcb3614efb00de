package com.jalvelio.algorithm.qlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.plugin.reward.DefaultReward;

import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QLearnStepsTest {

    @Test
    void learnsPerStateAndFallsBackToAllStatesForAnUnseenState() throws Exception {
        QLearnSteps steps = new QLearnSteps(DefaultReward.class.getMethod("reward", JSONObject.class));
        JSONArray history = new JSONArray("[{\"offer\":\"A\",\"response\":1,\"state\":\"yes_A\"},"
                + "{\"offer\":\"B\",\"response\":1,\"state\":\"no_B\"},{\"offer\":\"B\",\"response\":0,\"state\":\"yes_A\"}]");
        List<String> offers = List.of("A", "B");

        List<List<Object>> seen = steps.train(offers, List.of("0", "0"), 5, new Document(), new JSONObject(), history, "yes_A");
        assertEquals("A", seen.get(0).get(2));
        assertTrue((double) seen.get(0).get(4) > (double) seen.get(1).get(4));

        List<List<Object>> unseen = steps.train(offers, List.of("0", "0"), 5, new Document(), new JSONObject(), history, "no_C");
        assertTrue((double) unseen.get(1).get(4) > 0);
        assertEquals(1.0, unseen.get(0).get(3));
    }
}
