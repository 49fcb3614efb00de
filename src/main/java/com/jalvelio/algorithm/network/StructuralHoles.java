/*
 * Computes a weighted form of Burt's constraint for every node: the sum over neighbours j of (p_ij
 * plus the sum over shared contacts q of p_iq * p_qj), squared. Here p is an edge weight divided
 * by the owner's total neighbour weight. Missing weights default to 1.0, and main prints the value
 * per node for the sample graph.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StructuralHoles extends NetworkSuper {
    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();
        createGraph(graph, edgeWeights);

        Map<String, Double> constraints = calculateBurtConstraints(graph, edgeWeights);

        System.out.println("Burt's Constraint:");
        for (String node : graph.keySet()) {
            System.out.println("Node " + node + ": " + constraints.get(node));
        }
    }

    public static Map<String, Double> calculateBurtConstraints(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
        Map<String, Double> constraints = new HashMap<>();

        for (String node : graph.keySet()) {
            double constraint = 0.0;
            Set<String> neighbors = graph.get(node);
            double degree = neighbors.size();
            // A node with no neighbours skips the inner loop and gets constraint 0.
            double weightedDegree = neighbors.stream().mapToDouble(neighbor -> edgeWeights.getOrDefault(node + neighbor, 1.0)).sum();

            for (String neighbor : neighbors) {
                double proportionDirectTies = edgeWeights.getOrDefault(node + neighbor, 1.0) / weightedDegree;
                Set<String> indirectNeighbors = new HashSet<>(graph.get(neighbor));
                // Only contacts shared with the node count as indirect ties.
                indirectNeighbors.retainAll(neighbors);
                indirectNeighbors.remove(node);
                double degreeIndirectTies = indirectNeighbors.size();

                double proportionIndirectTies = 0.0;
                for (String indirectNeighbor : indirectNeighbors) {
                    double indirectWeight = edgeWeights.getOrDefault(indirectNeighbor + neighbor, 1.0);
                    double neighborWeightedDegree = graph.get(indirectNeighbor).stream().mapToDouble(n -> edgeWeights.getOrDefault(indirectNeighbor + n, 1.0)).sum();
                    // Each two-step path adds the node's share to the shared contact times the
                    // contact's share to the neighbour; for example 0.5 * 1 / 2 = 0.25.
                    proportionIndirectTies += edgeWeights.getOrDefault(node + indirectNeighbor, 1.0) / weightedDegree * indirectWeight / neighborWeightedDegree;
                }

                // Example: two neighbours of weight 1.0 each with no shared contacts give p = 0.5
                // each and a constraint of 0.25 + 0.25 = 0.5. Higher values mean the contacts are
                // more concentrated or more interlinked.
                constraint += Math.pow(proportionDirectTies + proportionIndirectTies, 2);
            }

            constraints.put(node, constraint);
        }

        return constraints;
    }
}
