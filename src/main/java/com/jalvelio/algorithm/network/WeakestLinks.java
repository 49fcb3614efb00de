/*
 * Lists every undirected edge once, with its weight and a weakness value equal to the sum of its
 * two endpoints' degrees. It then sorts the list by weakness in ascending order and prints it.
 * Edge is a plain holder whose toString gives the printed form.
 */
package com.jalvelio.algorithm.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeakestLinks extends NetworkSuper {
    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();
        createGraph(graph, edgeWeights);

        List<Edge> edges = createEdgesAndCalculateWeakness(graph, edgeWeights);

        // Sort edges by weakness in increasing order
        sortEdgesByWeakness(edges);

        // Print edges sorted by weakness
        System.out.println("Edges sorted by weakness:");
        edges.forEach(System.out::println);
    }

    static class Edge {
        public Edge(String nodeFrom, String nodeTo, double weight, double weakness) {
			super();
			this.nodeFrom = nodeFrom;
			this.nodeTo = nodeTo;
			this.weight = weight;
			this.weakness = weakness;
		}
		String nodeFrom;
        String nodeTo;
        double weight;
        double weakness;
        
		@Override
		public String toString() {
			return "Edge{" +
			           "nodeFrom='" + nodeFrom + '\'' +
			           ", nodeTo='" + nodeTo + '\'' +
			           ", weight=" + weight +
			           ", weakness=" + weakness +
			           '}';
		}
    }

    public static List<Edge> createEdgesAndCalculateWeakness(Map<String, Set<String>> graph, Map<String, Double> edgeWeights) {
        List<Edge> edges = new ArrayList<>();
        Set<Set<String>> processedPairs = new HashSet<>();

        for (String nodeFrom : graph.keySet()) {
            for (String nodeTo : graph.get(nodeFrom)) {
                // An unordered set makes A-B and B-A the same key, so each edge is kept once, in
                // the direction met first in the map's iteration order. A self-loop becomes a
                // one-element set.
                Set<String> pair = new HashSet<>(Arrays.asList(nodeFrom, nodeTo));

                // The weight is read by the concatenated key and must exist, which addEdge ensures
                // in both directions. On the sample graph, JFU96_DB1GB_P and JFU404_DB14GB_7d_P
                // each have degree 4, self-loop included, so their edge gets weakness 8. The edge
                // from JFU291_DB2GB_P_YA to JFU96_DB1GB_P gets 2 + 4 = 6.
                if (!processedPairs.contains(pair)) {
                    processedPairs.add(pair);

                    // Get the weight of the current edge
                    double weight = edgeWeights.get(nodeFrom + nodeTo);

                    // Calculate the weakness based on the degrees of the connected nodes
                    double weakness = graph.get(nodeFrom).size() + graph.get(nodeTo).size();

                    // Add the edge with weight and weakness to the list
                    edges.add(new Edge(nodeFrom, nodeTo, weight, weakness));
                }
            }
        }

        return edges;
    }

    /**
     * List.sort is stable, so edges of equal weakness keep the order in which they were added.
     */
    public static void sortEdgesByWeakness(List<Edge> edges) {
        // Sort edges by weakness in increasing order
        edges.sort(Comparator.comparing(edge -> edge.weakness));
    }
}
