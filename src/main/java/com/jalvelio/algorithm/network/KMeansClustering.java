package com.jalvelio.algorithm.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clusters graph nodes by neighbour-set difference, choosing k by the highest average silhouette
 * over 2..maxK.
 */
public class KMeansClustering extends NetworkSuper {

	public static void main(String[] args) {
		Map<String, Set<String>> graph = new HashMap<>();
		Map<String, Double> edgeWeights = new HashMap<>();
		createGraph(graph, edgeWeights);

		int maxK = Math.min(5, graph.size()); // Define the range of k to test, you can adjust this range
		int optimalK = -1;
		// Double.MIN_VALUE is the smallest positive double, so a k whose average silhouette is
		// zero or negative never replaces it; the fallback below covers that.
		double maxAverageSilhouette = Double.MIN_VALUE;
		for (int k = 2; k <= maxK; k++) { // Starting with 2 as we need at least 2 clusters
			Map<String, Integer> clusterAssignments = kMeans(graph, edgeWeights, k);
			double averageSilhouette = calculateAverageSilhouette(graph, edgeWeights, clusterAssignments, k);
			if (averageSilhouette > maxAverageSilhouette) {
				maxAverageSilhouette = averageSilhouette;
				optimalK = k;
			}
		}

		if (optimalK < 2) optimalK = 2; // Fallback in case no optimal k is found
		Map<String, Integer> optimalClusterAssignments = kMeans(graph, edgeWeights, optimalK);

		System.out.println("Optimal value of k: " + optimalK);
		System.out.println("Optimal Clustering:");
		for (int i = 0; i < optimalK; i++) {
			System.out.println("Cluster " + (i + 1) + ":");
			for (String node : optimalClusterAssignments.keySet()) {
				if (optimalClusterAssignments.get(node) == i) {
					System.out.print(node + " ");
				}
			}
			System.out.println();
		}
	}

	/**
	 * Centroids are always actual nodes, picked at random first, so results can differ between
	 * runs; k must not exceed the node count or nodes.get(i) fails.
	 */
	public static Map<String, Integer> kMeans(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, int k) {
		List<String> nodes = new ArrayList<>(graph.keySet());
		int n = nodes.size();

		List<String> centroids = new ArrayList<>();
		Collections.shuffle(nodes);
		for (int i = 0; i < k; i++) {
			centroids.add(nodes.get(i));
		}

		Map<String, Integer> clusterAssignments = new HashMap<>();
		boolean converged = false;
		// Loops until the centroid list repeats exactly or returns to a set already visited, so a
		// cycle between centroid sets also ends.
		Set<List<String>> seenCentroids = new HashSet<>();
		seenCentroids.add(centroids);
		while (!converged) {
			// Assign nodes to nearest centroid
			for (String node : nodes) {
				int minIndex = -1;
				double minDistance = Double.MAX_VALUE;
				for (int i = 0; i < k; i++) {
					double distance = hammingDistance(graph, edgeWeights, centroids.get(i), node);
					if (distance < minDistance) {
						minDistance = distance;
						minIndex = i;
					}
				}
				// A node equal to its centroid scores distance 0 and joins that cluster; ties keep
				// the lowest centroid index.
				clusterAssignments.put(node, minIndex);
			}

			// Recalculate centroids and find the closest nodes as the new centroids
			List<String> newCentroids = new ArrayList<>();
			for (int i = 0; i < k; i++) {
				int closestNodesCount = 0;
				int[] newCentroidVector = new int[n];
				for (String node : nodes) {
					if (clusterAssignments.get(node) == i) {
						int[] nodeVector = nodeToVector(graph, node, nodes);
						for (int j = 0; j < n; j++) {
							newCentroidVector[j] += nodeVector[j];
						}
						closestNodesCount++;
					}
				}
				// Average each component of the newCentroidVector
				if (closestNodesCount > 0) {
					for (int j = 0; j < n; j++) {
						// Each bit is rounded to the members' majority, so with 3 members sharing a
						// neighbour twice the component becomes 1, and once it becomes 0.
						newCentroidVector[j] = (int) Math.round((double) newCentroidVector[j] / closestNodesCount);
					}
				}
				// Find the closest node to this new centroid vector
				double minDistance = Double.MAX_VALUE;
				// If no node gives a distance below Double.MAX_VALUE this stays empty, and the
				// empty name becomes a centroid.
				String newCentroid = "";
				for (String node : nodes) {
					double distance = vectorDistance(newCentroidVector, nodeToVector(graph, node, nodes));
					if (distance < minDistance) {
						minDistance = distance;
						newCentroid = node;
					}
				}
				newCentroids.add(newCentroid);
			}

			if (centroids.equals(newCentroids) || !seenCentroids.add(newCentroids)) {
				converged = true;
			} else {
				centroids = newCentroids;
			}
		}

		return clusterAssignments;
	}

	/**
	 * Builds a 0/1 adjacency row ordered like nodes; the order must match the list used for every
	 * other vector being compared.
	 */
	public static int[] nodeToVector(Map<String, Set<String>> graph, String node, List<String> nodes) {
		int n = nodes.size();
		int[] vector = new int[n];
		for (int i = 0; i < n; i++) {
			if (graph.get(node).contains(nodes.get(i))) {
				vector[i] = 1;
			} else {
				vector[i] = 0;
			}
		}
		return vector;
	}

	/**
	 * Weighted share of neighbours not held in common, divided by the total neighbour count of
	 * both nodes; edge weights are looked up by concatenated names, so a missing key throws on
	 * unboxing.
	 */
	public static double hammingDistance(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, String node1, String node2) {
		double distance = 0;
		double totalBits = 0;
		for (String neighbor : graph.get(node1)) {
			totalBits++;
			if (!graph.get(node2).contains(neighbor)) {
				distance += edgeWeights.get(node1 + neighbor);
			}
		}
		for (String neighbor : graph.get(node2)) {
			totalBits++;
			if (!graph.get(node1).contains(neighbor)) {
				distance += edgeWeights.get(node2 + neighbor);
			}
		}
		// Two nodes with no neighbours give 0/0, which is NaN.
		return distance / totalBits;
	}

	public static double vectorDistance(int[] vector1, int[] vector2) {
		double distance = 0;
		for (int i = 0; i < vector1.length; i++) {
			if (vector1[i] != vector2[i]) {
				distance += 1;
			}
		}
		return distance / vector1.length;  // Normalizing by the number of bits
	}	

    public static double calculateAverageSilhouette(Map<String, Set<String>> graph, Map<String, Double> edgeWeights,
            Map<String, Integer> clusterAssignments, int k) {
        double totalSilhouette = 0.0;
        for (String node : clusterAssignments.keySet()) {
            totalSilhouette += silhouette(graph, edgeWeights, node, clusterAssignments, k);
        }
        // Divides by the graph size, not the assignment count; the two match only when every graph
        // node is assigned.
        return totalSilhouette / graph.keySet().size();
    }

    public static double silhouette(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, String node,
            Map<String, Integer> clusterAssignments, int k) {
        int cluster = clusterAssignments.get(node);
        List<Double> averageDistances = new ArrayList<>();
        for (int i = 0; i < k; i++) {
            double totalDistance = 0.0;
            int nodeCount = 0;
            for (String otherNode : clusterAssignments.keySet()) {
                // Skips nodes outside cluster i and the node itself; a cluster with no other
                // members yields 0/0 = NaN.
                if (clusterAssignments.get(otherNode) != i || otherNode.equals(node)) {
                    continue;
                }
                totalDistance += hammingDistance(graph, edgeWeights, node, otherNode);
                nodeCount++;
            }
            averageDistances.add(totalDistance / nodeCount);
        }

        double a = averageDistances.get(cluster);
        // Own-cluster slot is masked so b is the nearest other cluster's mean distance.
        averageDistances.set(cluster, Double.MAX_VALUE); // We ignore the node's own cluster
        double b = Collections.min(averageDistances);

        // Ranges from -1 to 1; both a and b being 0 gives NaN.
        return (b - a) / Math.max(a, b);
    }

	
}
