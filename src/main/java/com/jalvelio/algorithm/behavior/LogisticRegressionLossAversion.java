/*
 * Fits one weight per category value of each configured variable to the smoothed log-odds of each
 * history row's response rate, then scores an input as a pair of select and not-select
 * probabilities. The constructor collects the categories from history, and train must run before
 * score. Both methods encode a row in the same column order: variables in the key order of the
 * configuration's variables object, and within each variable the categories in first-seen order.
 * main trains on three offers and prints the spread between the highest and lowest odds of its
 * inputs.
 */
package com.jalvelio.algorithm.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.analysis.function.Sigmoid;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ridge regression of the response log-odds on one-hot encoded categorical variables, with the
 * linear output passed through a sigmoid at scoring time.
 */
public class LogisticRegressionLossAversion {
    // History data
    private JSONArray history;
    // Configuration
    private JSONObject configuration;
    // Probability scores
    private JSONObject probabilityScores;
    // Coefficients
    private RealVector coefficients;
    // Categories for each variable
    private Map<String, List<String>> categories;
    // L2 regularization parameter
    private static final double LAMBDA = 0.1;

    // Constructor
    public LogisticRegressionLossAversion(JSONObject configuration, JSONArray history) {
        // Only the key names of the configuration's variables object are read, and they serve as
        // the variable list.
        this.configuration = configuration;
        this.history = history;

        this.probabilityScores = new JSONObject();
        this.categories = new HashMap<>();

        // Extract categories for each variable
        initializeCategories();
    }


    /**
     * Every history row must hold a string for every variable, or getString throws from the
     * constructor. Categories keep their first-seen order, and this order fixes the one-hot column
     * layout used by train and score.
     */
    private void initializeCategories() {
        for (String variable : configuration.getJSONObject("variables").keySet()) {
            categories.put(variable, new ArrayList<>());
            for (int i = 0; i < history.length(); i++) {
                String category = history.getJSONObject(i).getString(variable);
                if (!categories.get(variable).contains(category)) {
                    categories.get(variable).add(category);
                }
            }
        }
    }
    
    // Train the model using ridge regression and logistic regression
    public void train() {
        // An empty history is rejected, because the design matrix would have no rows.
        if (history.length() == 0) {
            throw new IllegalStateException("Cannot train LossAversion with empty history");
        }

        // One column per category across all variables; in main each variable has a single value,
        // so there are 2 columns.
        int numVariables = categories.values().stream().mapToInt(List::size).sum();
        double[][] x = new double[history.length()][numVariables];
        double[] y = new double[history.length()];

        for (int i = 0; i < history.length(); i++) {
            JSONObject interaction = history.getJSONObject(i);
            // Each row needs integer count and response_count fields, or getInt throws.
            int count = interaction.getInt("count");
            int responseCount = interaction.getInt("response_count");
            // The target is the log-odds of the response rate, with half a response added to each
            // side so that rates of 0 and 1 stay finite: 7 of 8 gives log(7.5 / 1.5), about 1.61.
            double logOdds = Math.log((responseCount + 0.5) / (count - responseCount + 0.5));
            y[i] = logOdds;

            // j walks variables and then categories in the same order as score, so each variable
            // block gets exactly one 1. In training a match always exists, because the categories
            // came from this same history.
            int j = 0;
            for (String variable : configuration.getJSONObject("variables").keySet()) {
                for (String category : categories.get(variable)) {
                    if (interaction.getString(variable).equals(category)) {
                        x[i][j] = 1.0;
                    } else {
                        x[i][j] = 0.0;
                    }
                    j++;
                }
            }
        }

        RealMatrix X = new Array2DRowRealMatrix(x);
        // These are the ridge normal equations (XᵀX + 0.1 I) w = Xᵀy. In main every row is [1, 1]
        // and y is 0, 1.609 and -0.847. XᵀX is then [[3,3],[3,3]], which cannot be inverted alone;
        // adding 0.1 to its diagonal makes it invertible.
        RealMatrix XTX = X.transpose().multiply(X);
        RealVector XTy = X.transpose().operate(new ArrayRealVector(y));

        int numFeatures = XTX.getColumnDimension();
        RealMatrix identity = MatrixUtils.createRealIdentityMatrix(numFeatures).scalarMultiply(LAMBDA);

        RealMatrix XTXPlusLambdaI = XTX.add(identity);

        DecompositionSolver solver = new LUDecomposition(XTXPlusLambdaI).getSolver();
        // With LAMBDA above 0 the matrix is positive definite, so the LU solve never meets a
        // singular matrix. In main, symmetry gives both weights as 0.762 / 6.1, about 0.125 each.
        coefficients = solver.solve(XTy);
    }

    /**
     * The input needs a string for every variable. A value never seen in training matches no
     * column, so that variable adds nothing to the sum.
     */
    public double[] score(JSONObject input) {
        if (coefficients == null) {
            throw new IllegalStateException("LossAversion model not trained");
        }

        int numVariables = categories.values().stream().mapToInt(List::size).sum();
        // A single row, so operate yields exactly one entry: the summed weights of the matched
        // categories.
        RealMatrix inputMatrix = new Array2DRowRealMatrix(1, numVariables);

        int j = 0;
        for (String variable : configuration.getJSONObject("variables").keySet()) {
            for (String category : categories.get(variable)) {
                if (input.getString(variable).equals(category)) {
                    inputMatrix.setEntry(0, j, 1.0);
                } else {
                    inputMatrix.setEntry(0, j, 0.0);
                }
                j++;
            }
        }

        Sigmoid sigmoid = new Sigmoid();
        // Coefficients were fitted to log-odds, so the sigmoid turns the sum back into a rate.
        RealVector probabilitiesVector = inputMatrix.operate(coefficients);
        // In main the sum is about 0.25, so the select probability is about 0.562 and the
        // not-select probability about 0.438.
        double selectProbability = sigmoid.value(probabilitiesVector.getEntry(0));
        double notSelectProbability = 1 - selectProbability;

        return new double[] { selectProbability, notSelectProbability };
    }

    public static void main(String[] args) {

        String historyStr = "[{\"offer\":\"JFU96_DB1GB_P\",\"count\":6,\"response_count\":3,\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}, "
                + "{\"offer\":\"JFU404_DB14GB_7d_P\",\"count\":8,\"response_count\":7,\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}, "
                + "{\"offer\":\"JFU291_DB2GB_P_YA\",\"count\":4,\"response_count\":1,\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}]";

        JSONArray history = new JSONArray(historyStr);


        JSONObject configuration = new JSONObject();
        configuration.put("smoothing", 0.9);
        configuration.put("variables", new JSONObject("{\"data_behav_seg\": \"\", \"active_day_segment\": \"\"}"));

        LogisticRegressionLossAversion logisticRegressionLossAversion = new LogisticRegressionLossAversion(configuration, history);
        logisticRegressionLossAversion.train();


        JSONArray inputs = new JSONArray("[{\"offer\":\"JFU96_DB1GB_P\",\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"},"
        + "{\"offer\":\"JFU291_DB2GB_P_YA\",\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}]");


       
        // The extremes start at opposite ends, so the first score sets both of them.
        double maxScore = -Double.MAX_VALUE;
        double minScore = Double.MAX_VALUE;

        for (int i = 0; i < inputs.length(); i++) {
            JSONObject input = inputs.getJSONObject(i);
            double[] probabilities = logisticRegressionLossAversion.score(input);
            double selectProbability = probabilities[0];
            double notSelectProbability = probabilities[1];
            // The odds p / (1 - p). Offer is not a variable, so both inputs in main encode the
            // same and each gets about 1.284.
            double fomoScore = selectProbability / notSelectProbability;

            maxScore = Math.max(fomoScore, maxScore);
            minScore = Math.min(fomoScore, minScore);
            
        }

 
        // The spread between the highest and lowest odds; for main's two identically encoded
        // inputs it is 0.
        double fomoBasedLossAversionScore = maxScore - minScore;
   

        System.out.println("FOMO-Based Loss Aversion Score: " + fomoBasedLossAversionScore);

    }

}
