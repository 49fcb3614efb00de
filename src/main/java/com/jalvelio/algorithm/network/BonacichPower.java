/*
 * Computes a power-style centrality by repeated multiplication. Every node starts at 1.0, and each
 * round it takes beta times the weighted sum of its neighbors' values from the previous round.
 * This runs for a fixed number of rounds, with no convergence test. The results are then divided
 * by the largest value so the top node reads 1.0, and main prints them rounded to four places.
 */
package com.jalvelio.algorithm.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BonacichPower extends NetworkSuper {

    public static void main(String[] args) {
        Map<String, Set<String>> graph = new HashMap<>();
        Map<String, Double> edgeWeights = new HashMap<>();

        createGraph(graph, edgeWeights);

        double beta = 0.1; // Beta coefficient (power factor)
        int maxIterations = 100; // Maximum number of iterations

        Map<String, Double> bonacichPowers = calculateBonacichPower(graph, edgeWeights, beta, maxIterations);
        Map<String, Double> normalizedPowers = normalizeBonacichPowers(bonacichPowers);

        System.out.println("Bonacich Power (Normalized):");
        for (String node : graph.keySet()) {
            System.out.println("Node " + node + ": " + round(normalizedPowers.get(node), 4));
        }
    }

    /**
     * Rounds half up to the given places: 0.123456 with 4 gives 1234.56, rounded to 1235, then
     * 0.1235. Math.round of NaN is 0, so a NaN prints as 0.0.
     */
    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    public static Map<String, Double> calculateBonacichPower(Map<String, Set<String>> graph, Map<String, Double> edgeWeights, double beta, int maxIterations) {
        Map<String, Double> powerCentrality = new HashMap<>();
        for (String node : graph.keySet()) {
            powerCentrality.put(node, 1.0); // Initial power centrality is 1.0 for all nodes
        }
        
        // A new map is built each round so every node reads only previous-round values; e.g. with
        // beta 0.1 and two neighbors weighted 2 and 1, both at 1.0, a node gets 0.1*(2+1)=0.3.
        for (int iter = 0; iter < maxIterations; iter++) {
            Map<String, Double> newPowerCentrality = new HashMap<>();
            
            for (String node : graph.keySet()) {
                double newPowerValue = 0.0;
                Set<String> neighbors = graph.get(node);
                
                for (String neighbor : neighbors) {
                    // Every neighbor must be a graph key and have a weight under node + neighbor,
                    // or unboxing null throws NullPointerException.
                    newPowerValue += powerCentrality.get(neighbor) * edgeWeights.get(node + neighbor);
                }
                
                newPowerCentrality.put(node, beta * newPowerValue);
            }
            
            powerCentrality = newPowerCentrality;
        }

        return powerCentrality;
    }

    public static Map<String, Double> normalizeBonacichPowers(Map<String, Double> bonacichPowers) {
        Map<String, Double> normalizedPowers = new HashMap<>();
        
        // Collections.max throws NoSuchElementException on an empty map; if the maximum is 0, the
        // division gives NaN or negative infinity.
        double maxPower = Collections.max(bonacichPowers.values());
        for (String node : bonacichPowers.keySet()) {
            normalizedPowers.put(node, bonacichPowers.get(node) / maxPower);
        }

        return normalizedPowers;
    }
}
