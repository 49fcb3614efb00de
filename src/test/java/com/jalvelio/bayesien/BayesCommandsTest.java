package com.jalvelio.bayesien;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BayesCommandsTest {

	@Test
	void commandRunsAndRanksTheOfferTakenUpMost() {
		BernoulliNaiveBayes.main(new String[0]);

		String[] variables = { "segment" };
		BernoulliNaiveBayes nb = new BernoulliNaiveBayes();
		nb.train(new JSONArray("[{\"offer\":\"A\",\"count\":10,\"response_count\":9,\"segment\":\"s1\"},"
				+ "{\"offer\":\"B\",\"count\":10,\"response_count\":1,\"segment\":\"s1\"}]"), new JSONArray(), variables,
				new JSONArray());
		JSONObject scores = nb.score(new JSONArray("[{\"offer\":\"A\",\"segment\":\"s1\"},{\"offer\":\"B\",\"segment\":\"s1\"}]"),
				variables);
		assertTrue(scores.getDouble("A") > scores.getDouble("B"));
	}
}
