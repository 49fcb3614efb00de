package com.jalvelio.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.CommandOutput;
import com.jalvelio.algorithm.behavior.LongTailBoostMF;
import com.jalvelio.algorithm.fpgrowth.FPGrowth;
import com.jalvelio.algorithm.general.ExponentialDecay;
import com.jalvelio.bayesien.BernoulliNaiveBayes;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The FP-growth and decay programs, the long-tail MF shares and naive Bayes training errors; the
 * behavior programs' models are learned and scored in RollingLearnersTest and GenerativeModelTest.
 */
class AlgorithmCommandsTest {

	@Test
	void exponentialDecayStartsAtItsBaseTime() {
		// 1000 * e^(-0.05 * 20)
		assertTrue(CommandOutput.of(() -> ExponentialDecay.main(new String[0])).contains("units of time: 367.879441171442"));
	}

	@Test
	void longTailBoostSharesStayADistributionWhenAnAffinityIsNegative() {
		// the seeded factors give a new customer the affinities 1.52 for A and -0.52 for B
		LongTailBoostMF mf = new LongTailBoostMF();
		mf.train(new JSONArray("[{\"offer\":\"A\",\"count\":8,\"response_count\":6,\"customer\":\"c1\"},"
				+ "{\"offer\":\"B\",\"count\":8,\"response_count\":1,\"customer\":\"c1\"}]"), new String[] {""});
		JSONObject shares = mf.score(new JSONArray("[{\"offer\":\"A\",\"customer\":\"c9\"},{\"offer\":\"B\",\"customer\":\"c9\"}]"), new String[] {""});
		assertEquals(1.0, shares.getDouble("A"));
		assertEquals(0.0, shares.getDouble("B"));
	}

	@Test
	void naiveBayesTrainingFailsOnARowWithoutItsResponseCount() {
		JSONArray history = new JSONArray("[{\"offer\":\"A\",\"count\":8,\"response_count\":6},{\"offer\":\"B\",\"count\":8}]");
		assertThrows(IllegalStateException.class, () -> new BernoulliNaiveBayes().train(history, new JSONArray(), new String[] {""}, new JSONArray()));
	}

	@Test
	void fpGrowthKeepsItemsetsAtMinimumSupport() {
		List<List<String>> transactions = List.of(List.of("a", "b"), List.of("a", "b", "c"), List.of("a"),
				List.of("b", "c"));
		// 0.75 of 4 transactions: an itemset must occur 3 times, so c (twice) is dropped
		Map<Set<String>, Integer> itemsets = new FPGrowth().findFrequentItemsets(transactions, 0.75);
		assertEquals(3, itemsets.get(Set.of("a")));
		assertEquals(3, itemsets.get(Set.of("b")));
		assertFalse(itemsets.keySet().stream().anyMatch(itemset -> itemset.contains("c")));
		// pairs count the transactions that hold both items
		itemsets = new FPGrowth().findFrequentItemsets(transactions, 0.5);
		assertEquals(2, itemsets.get(Set.of("a", "b")));
		assertEquals(2, itemsets.get(Set.of("b", "c")));
		assertFalse(itemsets.containsKey(Set.of("a", "c")));
		assertFalse(itemsets.containsKey(Set.of("a", "b", "c")));
		// items of equal count, listed in either order, are counted together
		transactions = List.of(List.of("a", "c"), List.of("c", "a"), List.of("a", "c"), List.of("c", "a"));
		assertEquals(Map.of(Set.of("a"), 4, Set.of("c"), 4, Set.of("a", "c"), 4), new FPGrowth().findFrequentItemsets(transactions, 0.75));
	}
}
