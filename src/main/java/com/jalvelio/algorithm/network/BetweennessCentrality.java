/*
 * Scores each node by how many shortest weighted paths between other nodes pass through it. The
 * graph is an adjacency map plus an edge-weight map keyed by the two node names joined together.
 * For each source, a forward queue pass records each node's distance, its count of shortest paths
 * (sigma) and its predecessors, and pushes nodes onto a stack as they are dequeued. A backward
 * pass then pops that stack, so each node's dependency is complete before it is handed to its
 * predecessors, and the dependencies of every non-source node are added to the scores.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

public class BetweennessCentrality {
    /**
     * Marks a node not yet reached; both distance checks compare against this exact value.
     */
    private static final double INFINITY = Double.MAX_VALUE;

    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();

        ClosenessCentrality.createGraph(graph, edgeWeights);

        Map<String, Double> betweennessScores = calculateBetweennessCentrality(graph, edgeWeights);

        System.out.println("Betweenness Centrality:");
        for (String node : graph.keySet()) {
            System.out.println("Node " + node + ": " + betweennessScores.get(node));
        }
    }

    public static Map<String, Double> calculateBetweennessCentrality(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
        Map<String, Double> betweennessScores = new HashMap<>();
        for (String node : graph.keySet()) {
            betweennessScores.put(node, 0.0);
        }

        for (String sourceNode : graph.keySet()) {
            Stack<String> stack = new Stack<>();
            Map<String, Set<String>> predecessors = new HashMap<>();
            Map<String, Integer> sigma = new HashMap<>();
            Map<String, Double> distance = new HashMap<>();

            for (String node : graph.keySet()) {
                predecessors.put(node, new HashSet<>());
                sigma.put(node, 0);
                distance.put(node, INFINITY);
            }

            // Only the source starts with one path and distance zero, so sigma counts paths that
            // begin at it.
            sigma.put(sourceNode, 1);
            distance.put(sourceNode, 0.0);

            Queue<String> queue = new LinkedList<>();
            queue.add(sourceNode);

            while (!queue.isEmpty()) {
                String currentNode = queue.poll();
                stack.push(currentNode);

                for (String neighbor : graph.get(currentNode)) {
                    // The weight key is the two names joined, e.g. "A" + "B" gives "AB"; a missing
                    // key unboxes null and throws NullPointerException.
                    double neighborEdgeWeight = edgeWeights.get(currentNode + neighbor);
                    double newDistance = distance.get(currentNode) + neighborEdgeWeight;

                    // The first time a neighbor is reached it gets its distance and is queued;
                    // later reaches never change that distance.
                    if (distance.get(neighbor) == INFINITY) {
                        distance.put(neighbor, newDistance);
                        queue.add(neighbor);
                    }

                    // This also runs right after the first discovery, so the discovering node
                    // always becomes a predecessor; any other node that reaches the neighbor at
                    // exactly the same distance adds its path count as well.
                    if (distance.get(neighbor) == distance.get(currentNode) + neighborEdgeWeight) {
                        sigma.put(neighbor, sigma.get(neighbor) + sigma.get(currentNode));
                        predecessors.get(neighbor).add(currentNode);
                    }
                }
            }

            Map<String, Double> dependencies = new HashMap<>();
            for (String node : graph.keySet()) {
                dependencies.put(node, 0.0);
            }

            while (!stack.isEmpty()) {
                String currentNode = stack.pop();

                for (String predecessor : predecessors.get(currentNode)) {
                    // With unit weights on A–B–C and source A, popping C gives B 1/1*(1+0)=1, then
                    // popping B gives A 1/1*(1+1)=2, and B's 1 goes into its score.
                    double weight = (sigma.get(predecessor) / (double) sigma.get(currentNode)) * (1 + dependencies.get(currentNode));
                    dependencies.put(predecessor, dependencies.get(predecessor) + weight);
                }

                // The source's own dependency counts paths starting at it, not passing through it,
                // so it is left out.
                if (!currentNode.equals(sourceNode)) {
                    betweennessScores.put(currentNode, betweennessScores.get(currentNode) + dependencies.get(currentNode));
                }
            }
        }

        return betweennessScores;
    }
}
