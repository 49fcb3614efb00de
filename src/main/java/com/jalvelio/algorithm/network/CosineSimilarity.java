/*
 * Measures how alike two nodes' weighted neighborhoods are, as the cosine of the angle between
 * their weight vectors. It is computed for every ordered pair of nodes, including each node with
 * itself. The graph-based cosineSimilarity takes the dot product over shared neighbors and the
 * norms over each node's own neighbors, with weights keyed by the node name followed by the
 * neighbor name. A separate overload does the same for two float arrays.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CosineSimilarity extends NetworkSuper {
    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();
        
        createGraph(graph, edgeWeights);
        
        Map<String, Map<String, Double>> similarityMatrix = calculateCosineSimilarity(graph, edgeWeights);
        
        System.out.println("Cosine Similarity:");
        for (String node1 : graph.keySet()) {
            for (String node2 : graph.keySet()) {
                System.out.printf("Nodes %s and %s: %.2f%n", node1, node2, similarityMatrix.get(node1).get(node2));
            }
        }
    }
    
    /**
     * Fills an n-by-n nested map and calls cosineSimilarity for both orders of each pair, so each
     * value is computed twice.
     */
    public static Map<String, Map<String, Double>> calculateCosineSimilarity(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
    Map<String, Map<String, Double>> similarityMatrix = new HashMap<>();
    for (String node1 : graph.keySet()) {
        similarityMatrix.put(node1, new HashMap<>());
        for (String node2 : graph.keySet()) {
            similarityMatrix.get(node1).put(node2, cosineSimilarity(graph, edgeWeights, node1, node2));
        }
    }
    return similarityMatrix;
}

    /**
     * Cosine of two equal-length vectors; a zero vector gives NaN.
     */
    public static double calculateCosineSimilarity(float[] vector1, float[] vector2) {
        double dotProduct = 0.0;
        double norm1 = 0.0;
        double norm2 = 0.0;
        for (int i = 0; i < vector1.length; i++) {
            // Each product is computed in double, so float inputs multiply without float rounding;
            // only the first vector1.length entries of vector2 are read.
            dotProduct += (double) vector1[i] * vector2[i];
            norm1 += (double) vector1[i] * vector1[i];
            norm2 += (double) vector2[i] * vector2[i];
        }
        return dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2));
    }
    
    public static double cosineSimilarity(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, String node1, String node2) {
    Set<String> neighbors1 = graph.get(node1);
    Set<String> neighbors2 = graph.get(node2);
    
    Set<String> intersection = new HashSet<>(neighbors1);
    // Only neighbors common to both nodes add to the dot product; a neighbor held by just one node
    // counts only in that node's norm.
    intersection.retainAll(neighbors2);
    
    double dotProduct = 0.0;
    for (String neighbor : intersection) {
        dotProduct += edgeWeights.get(node1 + neighbor) * edgeWeights.get(node2 + neighbor);
    }
    
    double norm1 = 0.0;
    double norm2 = 0.0;
    
    for (String neighbor : neighbors1) {
        norm1 += Math.pow(edgeWeights.get(node1 + neighbor), 2);
    }
    
    for (String neighbor : neighbors2) {
        norm2 += Math.pow(edgeWeights.get(node2 + neighbor), 2);
    }
    
    norm1 = Math.sqrt(norm1);
    norm2 = Math.sqrt(norm2);
    
    // Unlike the array overload, a node with no neighbors or all-zero weights gives 0.0 rather
    // than NaN.
    if (norm1 == 0 || norm2 == 0) {
        return 0.0;
    }
    
    // E.g. node1 with weights 3 and 4 to C and D and node2 with weight 1 to C give a dot product
    // of 3 and norms 5 and 1, so the result is 0.6.
    return dotProduct / (norm1 * norm2);
}
}
