package com.jalvelio.algorithm.network;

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
}
