package com.jalvelio.algorithm.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The network programs, each run on the graph it makes.
 */
class NetworkCommandsTest {

	@Test
	void mainsRunOnTheirMadeGraph() {
		String[] args = new String[0];
		BetweennessCentrality.main(args);
		BonacichPower.main(args);
		BoundarySpanner.main(args);
		Centralities.main(args);
		ClosenessCentrality.main(args);
		CosineSimilarity.main(args);
		Exclusivity.main(args);
		NetworkClique.main(args);
		StrengthOfWeakTies.main(args);
		StructuralHoles.main(args);
		WeakestLinks.main(args);
		PageRank.main(args);
		// k runs up to the node count of the 4-node graph; centroids are drawn at random
		for (int i = 0; i < 10; i++) {
			KMeansClustering.main(args);
		}
	}

	@Test
	void pageRankRanksTheOfferTakenMoreOften() {
		JSONArray interactions = new JSONArray("[{\"offer\":\"A\",\"count\":10,\"accepted\":8},"
				+ "{\"offer\":\"B\",\"count\":10,\"accepted\":2},{\"offer\":\"C\",\"count\":0,\"accepted\":0}]");
		JSONObject scores = new PageRank().score(interactions, new String[0], false);
		assertTrue(scores.getDouble("A") > scores.getDouble("B"));
	}
}
