/*
 * Scores each node by the reciprocal of its summed shortest weighted distances to all other nodes,
 * running one single-source search per ordered pair. The search relaxes edges using the weight map
 * keyed by joined node names. It re-queues a node whenever its distance drops and continues until
 * the queue empties. So with non-negative weights, the final distances do not depend on the order
 * in which the queue yields nodes.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class ClosenessCentrality extends NetworkSuper {
    /**
     * Distance for a node not yet reached; an unreachable target returns this value.
     */
    private static final double INFINITY = Double.MAX_VALUE;

    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();
        Map<String, String> nodeTypes = new HashMap<>();

        createGraph(graph, edgeWeights, nodeTypes);

        Map<String, Double> closenessScores = calculateClosenessCentrality(graph, edgeWeights);

        System.out.println("Closeness Centrality:");
        for (String node : graph.keySet()) {
            System.out.println("Node " + node + " (Type: " + nodeTypes.get(node) + "): " + closenessScores.get(node));
        }
    }

    public static Map<String, Double> calculateClosenessCentrality(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
        Map<String, Double> closenessScores = new HashMap<>();
        for (String currentNode : graph.keySet()) {
            double sumShortestPaths = 0.0;
            for (String targetNode : graph.keySet()) {
                if (!currentNode.equals(targetNode)) {
                    sumShortestPaths += shortestPathDijkstra(graph, edgeWeights, currentNode, targetNode);
                }
            }
            // E.g. distances 1, 2 and 3 sum to 6 and give 1/6. One unreachable target adds
            // Double.MAX_VALUE, so the score is near zero; two make the sum infinite and the score
            // 0.0. A one-node graph divides by zero and gives infinity.
            closenessScores.put(currentNode, 1.0 / sumShortestPaths);
        }
        return closenessScores;
    }

    public static double shortestPathDijkstra(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, String startNode, String endNode) {
        PriorityQueue<String> queue = new PriorityQueue<>((a, b) -> Double.compare(edgeWeights.getOrDefault(a,Double.MAX_VALUE),edgeWeights.getOrDefault(b,Double.MAX_VALUE)));
        Map<String, Double> distances = new HashMap<>();
        Set<String> processed = new HashSet<>();

        for (String node : graph.keySet()) {
            distances.put(node, INFINITY);
        }

        queue.add(startNode);
        distances.put(startNode, 0.0);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            processed.add(current);

            // The loop runs over a copy of the neighbor set; current and every neighbor must be
            // graph keys, or a lookup unboxes null and throws NullPointerException.
            Set<String> neighbors = new HashSet<>(graph.get(current));
            for (String neighbor : neighbors) {
                // Neighbors with no weight stored under current + neighbor are skipped.
                if (edgeWeights.containsKey(current+neighbor)) {
                double newDistance = distances.get(current) + edgeWeights.get(current+neighbor);
                if (newDistance < distances.get(neighbor)) {
                    // Removing before updating lets the neighbor be queued again at its new
                    // distance, so its edges are relaxed from the lower value.
                    queue.remove(neighbor);
                    distances.put(neighbor, newDistance);
                    queue.add(neighbor);
                }
                }
            }
        }
        return distances.get(endNode);
    }
}
