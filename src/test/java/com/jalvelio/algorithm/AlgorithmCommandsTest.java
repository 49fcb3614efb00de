package com.jalvelio.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvelio.algorithm.behavior.GenerativeModel;
import com.jalvelio.algorithm.behavior.LogisticRegressionLossAversion;
import com.jalvelio.algorithm.behavior.LongTailBoostMF;
import com.jalvelio.algorithm.fpgrowth.FPGrowth;
import com.jalvelio.algorithm.general.ExponentialDecay;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The FP-growth, decay and behavior programs, each run on the input it makes.
 */
class AlgorithmCommandsTest {

	@Test
	void mainsRunOnTheirMadeInput() {
		String[] args = new String[0];
		FPGrowth.main(args);
		ExponentialDecay.main(args);
		LogisticRegressionLossAversion.main(args);
		LongTailBoostMF.main(args);
		GenerativeModel.main(args);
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
	}
}
