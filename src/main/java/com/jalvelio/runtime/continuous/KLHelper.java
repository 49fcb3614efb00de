/*
 * Approximates the KL divergence of curr from prev with a Riemann sum over the interior grid
 * points i/numSamples. Points where either density is zero are skipped.
 */
package com.jalvelio.runtime.continuous;

import org.apache.commons.math3.distribution.BetaDistribution;

public class KLHelper {

    public static double klDivergenceBeta(BetaDistribution prev, BetaDistribution curr, int numSamples) {
        double klDiv = 0.0;
        double step = 1.0 / numSamples;

        for (int i = 1; i < numSamples; i++) {
            double x = i * step;
            double p_x = prev.density(x);
            double q_x = curr.density(x);

            if (p_x > 0 && q_x > 0) {
                klDiv += p_x * Math.log(p_x / q_x);
            }
        }
        return klDiv * step;
    }
}
