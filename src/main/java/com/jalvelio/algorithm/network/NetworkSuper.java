/*
 * Shared graph helpers for the network algorithms. The graph is an undirected, string-keyed
 * adjacency map plus a weight map keyed by the two node names concatenated. The class also holds a
 * builder for a fixed sample graph and a weighted, personalised PageRank over the same two maps.
 * addEdge keeps both maps in step, and calculatePageRank reads weights by the same concatenated
 * key, falling back to 1.0 when a key is absent.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NetworkSuper {

    /**
     * Runs a fixed number of rounds. In each round, a node's new score is (1 - alpha) times its
     * personalised share, plus alpha times the sum over each inbound neighbour v of v's previous
     * score times w(v,u) divided by v's total outbound weight. With iterations 0 the initial
     * shares are returned, and an empty graph returns an empty object.
     */
    public static JSONObject calculatePageRank(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, double alpha, int iterations) {
        int n = graph.size();
        JSONObject pageRankScores = new JSONObject();
    
    
        // Create a map for inbound links
        Map<String, Set<String>> inbound = new HashMap<>();
        for (String u : graph.keySet()) {
            inbound.put(u, new HashSet<>());
        }
        for (String src : graph.keySet()) {
            for (String dst : graph.get(src)) {
                // Every neighbour must itself be a key of graph, otherwise inbound.get(dst) is
                // null here.
                inbound.get(dst).add(src);
            }
        }
    
        // Calculate the total incoming weight for personalization
        Map<String, Double> personalization = new HashMap<>();
        double totalIncoming = 0.0;
        for (String u : graph.keySet()) {
            // Sums every weight whose concatenated key ends with u's name. A node's share is this
            // sum divided by totalIncoming, so 2.0 out of 4.0 gives an initial score of 0.5.
            double sumIn = edgeWeights.entrySet().stream()
                                      .filter(e -> e.getKey().endsWith(u))
                                      .mapToDouble(e -> e.getValue())
                                      .sum();
            personalization.put(u, sumIn);
            totalIncoming += sumIn;
        }
    
        // Initialize pageRankScores
        for (String u : graph.keySet()) {
            // When no weight reaches any node, every node starts at the uniform 1/n instead.
            double initialScore = totalIncoming == 0 ? 1.0 / n : personalization.get(u) / totalIncoming;
            pageRankScores.put(u, initialScore);
        }
    
        double epsilon = 1e-6;  // Small value for numerical stability
        double lambda = 0.01;
    
        // Perform iterations
        for (int iter = 0; iter < iterations; iter++) {
            JSONObject newPageRankScores = new JSONObject();
            for (String u : graph.keySet()) {
                double teleport = (1 - alpha) * (totalIncoming == 0 ? 1.0 / n : personalization.get(u) / totalIncoming);
                double score = teleport;
                for (String v : inbound.get(u)) {
                    double w_vu = edgeWeights.getOrDefault(v + u, 1.0);
    
                    // Sum of weights of all outbound links of node v
                    double sumOut = 0.0;
                    for (String k : graph.get(v)) {
                        sumOut += edgeWeights.getOrDefault(v + k, 1.0);
                    }
    
                    // Adjust sumOut to ensure numerical stability
                    sumOut = Math.max(sumOut, epsilon);
    
                    // Reads only the previous round's scores, so all nodes update together.
                    // Example: with alpha 0.85, teleport 0.075 and one inbound v scoring 0.4 with
                    // w 1 out of sumOut 2, u gets 0.075 + 0.85 * 0.4 * 0.5 = 0.245.
                    score += alpha * pageRankScores.getDouble(v) * (w_vu / sumOut);
                }
                newPageRankScores.put(u, score);
            }
            pageRankScores = newPageRankScores;
        }
    
        return pageRankScores;
    
    }    

    public static void addEdge(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, String node1, String node2, double weight) {
        // Self-loops are allowed: when node1 equals node2, the node lists itself as a neighbour.
        // Adding a pair again overwrites the weight in both directions with the new value.
        graph.putIfAbsent(node1, new HashSet<String>());
        graph.putIfAbsent(node2, new HashSet<String>());
        graph.get(node1).add(node2);
        graph.get(node2).add(node1);

        edgeWeights.put(node1 + node2, weight);
        edgeWeights.put(node2 + node1, weight);
    }

    public static void createGraph(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
		Map<String, String> nodeTypes = null;
		createGraph(graph, edgeWeights, nodeTypes);
    }

    /**
     * Builds a four-node sample graph. JFU96_DB1GB_P and JFU404_DB14GB_7d_P each have a self-loop
     * of weight 2.0 and are joined to each other and to both JFU291 nodes at weight 1.0. The two
     * JFU291 nodes are not linked to each other.
     */
    public static void createGraph(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, Map<String, String> nodeTypes) {
        // Offer - Offer

        addEdge(graph, edgeWeights, "JFU96_DB1GB_P", "JFU96_DB1GB_P", 2.0);
        addEdge(graph, edgeWeights, "JFU404_DB14GB_7d_P", "JFU96_DB1GB_P", 1.0);
        addEdge(graph, edgeWeights, "JFU291_DB2GB_P_YA", "JFU96_DB1GB_P", 1.0);
        addEdge(graph, edgeWeights, "JFU291_DB2GB_P_XX", "JFU96_DB1GB_P", 1.0);

        addEdge(graph, edgeWeights, "JFU96_DB1GB_P", "JFU96_DB1GB_P", 2.0);
        addEdge(graph, edgeWeights, "JFU404_DB14GB_7d_P", "JFU96_DB1GB_P", 1.0);
        addEdge(graph, edgeWeights, "JFU291_DB2GB_P_YA", "JFU96_DB1GB_P", 1.0);
        addEdge(graph, edgeWeights, "JFU291_DB2GB_P_XX", "JFU96_DB1GB_P", 1.0);

        addEdge(graph, edgeWeights, "JFU96_DB1GB_P", "JFU404_DB14GB_7d_P", 1.0);
        addEdge(graph, edgeWeights, "JFU404_DB14GB_7d_P", "JFU404_DB14GB_7d_P", 2.0);
        addEdge(graph, edgeWeights, "JFU291_DB2GB_P_YA", "JFU404_DB14GB_7d_P", 1.0);
        addEdge(graph, edgeWeights, "JFU291_DB2GB_P_XX", "JFU404_DB14GB_7d_P", 1.0);

    }    
}
