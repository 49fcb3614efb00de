package com.jalvelio.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.algorithm.behavior.LogisticRegressionLossAversion;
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
	}

	@Test
	void fpGrowthKeepsItemsetsAtMinimumSupport() {
		List<List<String>> transactions = List.of(List.of("a", "b"), List.of("a", "b", "c"), List.of("a"),
				List.of("b", "c"));
		Map<Set<String>, Integer> itemsets = new FPGrowth().findFrequentItemsets(transactions, 0.5);
		assertEquals(Map.of(Set.of("a"), 3, Set.of("b"), 3, Set.of("c"), 2, Set.of("a", "b"), 2, Set.of("b", "c"), 2),
				itemsets);
	}
}
