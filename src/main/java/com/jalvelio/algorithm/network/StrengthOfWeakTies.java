/*
 * Counts weak ties for each node of the sample graph: neighbours with which the node shares no
 * third common neighbour. calculateWeakTies intersects the two neighbour sets for each edge, and
 * main prints the count per node.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StrengthOfWeakTies extends NetworkSuper {

    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<String, Set<String>>();
        Map<String, Double> edgeWeights = new HashMap<String, Double>();
        createGraph(graph, edgeWeights);

        Map<String, Integer> weakTies = calculateWeakTies(graph);

        System.out.println("Strength of Weak Ties:");
        for (String node : graph.keySet()) {
            System.out.println("Node " + node + ": " + weakTies.get(node));
        }
    }

    public static Map<String, Integer> calculateWeakTies(Map<String, Set<String>> graph) {
        Map<String, Integer> weakTies = new HashMap<String, Integer>();

        for (String node : graph.keySet()) {
            Set<String> neighbors = graph.get(node);
            int weakTieCount = 0;

            for (String neighbor : neighbors) {
                Set<String> sharedNeighbors = new HashSet<String>(graph.get(neighbor));
                sharedNeighbors.retainAll(neighbors);
                // Removes the node and the neighbour themselves, which can appear through self-loops in both sets.
                sharedNeighbors.remove(node);
                sharedNeighbors.remove(neighbor);
                // Example on the sample graph: for JFU291_DB2GB_P_YA and its neighbour
                // JFU96_DB1GB_P the shared set is {JFU404_DB14GB_7d_P}, so that tie is not weak.
                if (sharedNeighbors.isEmpty()) {
                    weakTieCount++;
                }
            }

            weakTies.put(node, weakTieCount);
        }

        return weakTies;
    }
}
