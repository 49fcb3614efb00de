/*
 * For each node, counts the nodes exactly two hops away, ignoring edge weights. A breadth-first
 * search records each reached node's hop count and stops expanding once it reaches depth 2.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class BoundarySpanner extends NetworkSuper {

    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();

        createGraph(graph, edgeWeights);

        Map<String, Integer> boundarySpannerScores = findBoundarySpannerScores(graph);

        System.out.println("Boundary Spanner Scores:");
        for (Map.Entry<String, Integer> entry : boundarySpannerScores.entrySet()) {
            System.out.println(entry.getKey() + " : " + entry.getValue());
        }
    }

    public static Map<String, Integer> findBoundarySpannerScores(Map<String, Set<String>> graph) {
        Map<String, Integer> boundarySpannerScores = new HashMap<>();

        for (String node : graph.keySet()) {
            // Holds hop counts and also serves as the visited set; the start node at depth 0 is
            // never counted, even when a cycle leads back to it.
            Map<String, Integer> visitedConnections = new HashMap<>();
            visitedConnections.put(node, 0);

            Queue<String> queue = new LinkedList<>();
            queue.add(node);

            while (!queue.isEmpty()) {
                String currentNode = queue.poll();
                int currentDepth = visitedConnections.get(currentNode);

                // The FIFO queue yields nodes in nondecreasing depth. So when the first depth-2
                // node is polled, every depth-1 node has been expanded and all depth-2 nodes are
                // already recorded.
                if (currentDepth == 2) {
                    break;
                }

                for (String neighbor : graph.get(currentNode)) {
                    if (!visitedConnections.containsKey(neighbor)) {
                        visitedConnections.put(neighbor, currentDepth + 1);
                        queue.add(neighbor);
                    }
                }
            }

            // E.g. on the path A–B–C–D, A reaches B at 1 and C at 2, scoring 1; B reaches A and C
            // at 1 and D at 2, also scoring 1.
            int boundConnections = (int) visitedConnections.values().stream()
                    .filter(depth -> depth == 2)
                    .count();

            boundarySpannerScores.put(node, boundConnections);
        }

        return boundarySpannerScores;
    }
}
