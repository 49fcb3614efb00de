/*
 * Scores each node by the share of its neighbors that have no neighbor in common with it. Such a
 * neighbor's own neighbor set contains none of the node's neighbors. Edge weights play no part.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Exclusivity extends NetworkSuper {

    public static void main(String[] args) {
        // Example graph 
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();

        createGraph(graph, edgeWeights);

        // Calculate exclusivity measure for each node
        Map<String, Double> exclusivityScores = calculateExclusivity(graph, edgeWeights);

        System.out.println("Exclusivity Measure:");
        for (String node : graph.keySet()) {
            System.out.println("Node " + node + ": " + exclusivityScores.get(node));
        }
    }

    public static Map<String, Double> calculateExclusivity(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
        Map<String, Double> exclusivityScores = new HashMap<>();

        for (String node : graph.keySet()) {
            int exclusiveConnections = 0;
            Set<String> neighbors = graph.get(node);

            for (String neighbor : neighbors) {
                // Keeps the neighbor's neighbors that are also neighbors of node; every neighbor
                // must be a graph key, or the stream call throws NullPointerException.
                Set<String> commonNeighbors = graph.get(neighbor).stream()
                        .filter(neighbors::contains)
                        .collect(Collectors.toSet());

                if (commonNeighbors.isEmpty()) {
                    exclusiveConnections++;
                }
            }

            // E.g. with A to {B, C}, B to {A, C} and C to {A}, B shares C but C shares nothing,
            // giving 1/2 = 0.5; a node with no neighbors gives 0.0/0, which is NaN.
            exclusivityScores.put(node, (double) exclusiveConnections / neighbors.size());
        }

        return exclusivityScores;
    }
}
