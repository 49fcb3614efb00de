/*
 * Checks that the algorithm selection guide maps a question's keywords to a recommendation with
 * its card excerpt, and that a question with no keyword match yields no recommendation but still
 * finds guide sections by text search.
 */
package com.jalvelio.algorithm.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Resolves questions against the shipped ecosystem/ECOSYSTEM_ALGORITHMS.md.
 */
class AlgorithmSelectionGuideServiceTest {

	private final AlgorithmSelectionGuideService guide = new AlgorithmSelectionGuideService();

	@Test
	void recommendsFromTheKeywordMapWithItsCard() {
		AlgorithmRecommendation risk = guide.resolveRecommendation("risk averse bandit for daily newsletter").get();
		assertEquals("behaviorAlgos", risk.approach());
		assertEquals("riskAversion", risk.subApproach());
		assertEquals("Risk Aversion", risk.displayName());
		assertTrue(risk.detailExcerpt().startsWith("What it is: Prefers offers with a steady take-up"));
	}

	@Test
	void searchesSectionsWhenNoKeywordMatches() {
		assertTrue(guide.resolveRecommendation("embedding towers").isEmpty());
		// With no keyword hit, the search over section text is expected to put the Two-Tower
		// heading first.
		List<AlgorithmSelectionGuideService.GuideSection> sections = guide.searchSections("embedding towers", 3);
		assertEquals("## 6. Two-Tower similarity", sections.get(0).heading());
	}
}
