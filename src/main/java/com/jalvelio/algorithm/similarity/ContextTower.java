package com.jalvelio.algorithm.similarity;

import java.util.Random;

/**
 * Context tower of a two-tower model: maps the raw context features to an embedding of the user
 * embedding's size through one tanh hidden layer and a tanh output layer.
 *
 * <p>The weights are Xavier-uniform, drawn from a seed fixed by the layer sizes, so the same
 * features always give the same context embedding, across requests and restarts.
 */
public class ContextTower {

    private final int inputDim;
    private final int hiddenDim;
    private final int outputDim;
    private final double[][] w1;
    private final double[] b1;
    private final double[][] w2;
    private final double[] b2;

    public ContextTower(int inputDim, int outputDim) {
        this.inputDim = inputDim;
        this.outputDim = outputDim;
        // The hidden width is the larger of the two sizes. For example, 4 inputs and 8 outputs
        // give 8 hidden units.
        this.hiddenDim = Math.max(inputDim, outputDim);
        // For example, 4 inputs and 8 outputs give seed 132. Every tower of the same sizes has the
        // same weights.
        Random random = new Random(31L * inputDim + outputDim);
        // w1 is drawn before w2 from one stream, so reordering these draws changes every weight.
        this.w1 = xavier(random, hiddenDim, inputDim);
        this.b1 = new double[hiddenDim];
        this.w2 = xavier(random, outputDim, hiddenDim);
        this.b2 = new double[outputDim];
    }

    /**
     * Returns the context embedding, or null when the feature count is not the tower's input size.
     * Features are squashed with a signed log1p first, so large raw values (balances, counts) do
     * not saturate the hidden layer.
     */
    public float[] forward(double[] features) {
        if (features == null || features.length != inputDim) {
            // Callers must handle null, since a configured feature count that differs from the
            // tower's input size yields no embedding.
            return null;
        }
        double[] x = new double[inputDim];
        for (int i = 0; i < inputDim; i++) {
            // For example, 100 becomes ln(101) ≈ 4.615, -100 becomes -4.615, and 0 stays 0.
            x[i] = Math.signum(features[i]) * Math.log1p(Math.abs(features[i]));
        }
        double[] hidden = layer(w1, b1, x);
        double[] out = layer(w2, b2, hidden);
        float[] embedding = new float[outputDim];
        for (int i = 0; i < outputDim; i++) {
            embedding[i] = (float) out[i];
        }
        return embedding;
    }

    private static double[] layer(double[][] w, double[] b, double[] x) {
        double[] y = new double[w.length];
        for (int i = 0; i < w.length; i++) {
            double s = b[i];
            for (int j = 0; j < x.length; j++) {
                s += w[i][j] * x[j];
            }
            // tanh keeps every hidden and output value in (-1, 1).
            y[i] = Math.tanh(s);
        }
        return y;
    }

    private static double[][] xavier(Random random, int rows, int cols) {
        // Weights are uniform in [-limit, limit). For example, 8 rows and 4 columns give limit
        // sqrt(0.5) ≈ 0.707.
        double limit = Math.sqrt(6.0 / (rows + cols));
        double[][] w = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                w[i][j] = (random.nextDouble() * 2 - 1) * limit;
            }
        }
        return w;
    }
}
