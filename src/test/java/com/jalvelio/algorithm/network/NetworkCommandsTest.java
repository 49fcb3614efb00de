package com.jalvelio.algorithm.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.CommandOutput;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The network programs, each run on the graph it makes: JFU96 and JFU404 are linked to each other
 * and to YA and XX, which are not linked, and JFU96 and JFU404 have self-loops.
 */
class NetworkCommandsTest {

	@Test
	void mainsScoreTheirMadeGraph() {
		String[] args = new String[0];
		String out = CommandOutput.of(() -> {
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
		});
		// YA is 1 step from JFU96 and JFU404 and 2 from XX
		assertTrue(out.contains("Node JFU291_DB2GB_P_YA (Type: null): 0.25"));

		Map<String, Set<String>> graph = new HashMap<String, Set<String>>();
		NetworkSuper.createGraph(graph, new HashMap<String, Double>());
		assertEquals(Set.of(Set.of("JFU96_DB1GB_P", "JFU404_DB14GB_7d_P", "JFU291_DB2GB_P_YA"),
				Set.of("JFU96_DB1GB_P", "JFU404_DB14GB_7d_P", "JFU291_DB2GB_P_XX")), NetworkClique.findCliques(graph));
	}

	@Test
	void kMeansSplitsOffTheNodesLinkedOnlyToTheHub() {
		// n1 and n3 hang off the hub n5 of the closely linked n0, n2, n4, n5, n6
		Map<String, Set<String>> graph = new HashMap<String, Set<String>>();
		Map<String, Double> edgeWeights = new HashMap<String, Double>();
		for (String edge : "n0-n2 n0-n4 n0-n6 n1-n5 n2-n4 n2-n5 n2-n6 n3-n5 n4-n5 n4-n6 n5-n6".split(" ")) {
			NetworkSuper.addEdge(graph, edgeWeights, edge.split("-")[0], edge.split("-")[1], 1.0);
		}
		// the first centroids are drawn at random
		for (int i = 0; i < 10; i++) {
			Map<String, Integer> clusters = KMeansClustering.kMeans(graph, edgeWeights, 2);
			assertEquals(clusters.get("n1"), clusters.get("n3"));
			assertNotEquals(clusters.get("n1"), clusters.get("n5"));
			for (String node : new String[] {"n0", "n2", "n4", "n6"}) {
				assertEquals(clusters.get("n5"), clusters.get(node));
			}
		}
	}
}
