/*
 * Collects the maximal cliques of an undirected adjacency map with a Bron–Kerbosch style
 * recursion, then scores each clique by the sum of its members' degrees. findCliques starts the
 * recursion with every node as a candidate and an empty visited set. findCliquesRecursive grows
 * one shared potential clique in place and records a copy of it whenever no node can extend it.
 * main runs this on the sample graph from NetworkSuper and prints each clique with its score.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NetworkClique extends NetworkSuper {

    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<String, Set<String>>();
        Map<String, Double> edgeWeights = new HashMap<String, Double>();
        createGraph(graph, edgeWeights);

        Set<Set<String>> cliques = findCliques(graph);

        // Print the cliques in the network
        System.out.println("Cliques in the network:");
        for (Set<String> clique : cliques) {
            double score = calculateCliqueScore(clique, graph);
            System.out.println("Clique: " + clique + ", Score: " + score);
        }
    }
    public static Set<Set<String>> findCliques(Map<String, Set<String>> graph) {
        Set<Set<String>> cliques = new HashSet<Set<String>>();
        Set<String> potentialClique = new HashSet<String>();
        Set<String> candidates = new HashSet<String>(graph.keySet());
        Set<String> visited = new HashSet<String>();
        findCliquesRecursive(cliques, potentialClique, candidates, visited, graph);

        return cliques;
    }

    private static void findCliquesRecursive(Set<Set<String>> cliques, Set<String> potentialClique,
                                             Set<String> candidates, Set<String> visited, Map<String, Set<String>> graph) {
        if (candidates.isEmpty() && visited.isEmpty()) {
            // Nothing left to expand
            return;
        }

        // Iterates over a copy because the loop body removes each candidate from the live set.
        // Once a candidate's branch is explored, the candidate moves to visited, so later branches
        // cannot add it again.
        for (String candidate : new HashSet<String>(candidates)) {
            potentialClique.add(candidate);
            candidates.remove(candidate);

            Set<String> newCandidates = new HashSet<String>(candidates);
            Set<String> newVisited = new HashSet<String>(visited);

            // Narrows both sets to the candidate's neighbours. A non-empty newVisited means some
            // node already explored could still extend the clique, so the clique is not recorded
            // as maximal.
            newCandidates.retainAll(graph.get(candidate));
            newVisited.retainAll(graph.get(candidate));

            if (newCandidates.isEmpty() && newVisited.isEmpty()) {
                // Found a maximal clique
                cliques.add(new HashSet<String>(potentialClique));
            } else {
                findCliquesRecursive(cliques, potentialClique, newCandidates, newVisited, graph);
            }

            // Backtracks the shared potentialClique so that sibling iterations start from the same
            // prefix.
            potentialClique.remove(candidate);
            visited.add(candidate);
        }
    }

    public static double calculateCliqueScore(Set<String> clique, Map<String, Set<String>> graph) {
        double score = 0.0;
        for (String vertex : clique) {
            score += calculateVertexDegree(vertex, graph);
        }
        return score;
    }

    public static int calculateVertexDegree(String vertex, Map<String, Set<String>> graph) {
        // Degree is the size of the neighbour set, so a self-loop counts once and an unknown
        // vertex gives 0.
        return graph.getOrDefault(vertex, new HashSet<String>()).size();
    }
}
