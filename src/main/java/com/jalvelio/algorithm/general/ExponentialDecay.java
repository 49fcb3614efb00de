/*
 * Prints N0 · e^(−λt) for fifty times, from 20 to 69 units, with fixed N0 and λ.
 */
package com.jalvelio.algorithm.general;

public class ExponentialDecay {
    public static void main(String[] args) {
        double initialValue = 1000;  // N0
        double decayConstant = 0.05; // λ (lambda)
        double timeElapsed = 20.0;    // t

        for (int i = 0; i < 50; i++) {
            double result = exponentialDecay(initialValue, decayConstant, timeElapsed + i);
            System.out.println("Value after " + i + " time elapsed: " + timeElapsed + " units of time: " + result);
        }
    }

    private static double exponentialDecay(double initialValue, double decayConstant, double timeElapsed) {
        // At t = 20 with N0 = 1000 and λ = 0.05 this gives 1000 · e^(−1) ≈ 367.88.
        return initialValue * Math.exp(-decayConstant * timeElapsed);
    }

}
