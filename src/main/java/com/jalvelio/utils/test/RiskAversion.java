package com.jalvelio.utils.test;

public class RiskAversion {

    public static void main(String[] args) {
        // Define a range of possible wealth levels and risk aversion coefficients
        double[] wealths = {1000.0, 1500.0, 2000.0, 2500.0, 3000.0};
        double[] riskAversionCoefficients = {0.0, 0.5, 1.0, 1.5, 2.0};

        // Prints the 5 x 5 grid of wealth and coefficient pairs, with wealth in the outer loop.
        System.out.println("Utility values for different combinations of wealth and risk aversion coefficients:");

        // Iterate through each combination of wealth and risk aversion coefficient
        for (double wealth : wealths) {
            for (double riskAversionCoefficient : riskAversionCoefficients) {
                // Calculate the utility using the CRRA utility function
                double utility = calculateCRRAUtility(wealth, riskAversionCoefficient);

                // Print the utility value in a formatted way
                System.out.printf("Wealth: %,.2f, Risk Aversion Coefficient: %.1f, Utility: %.2f%n",
                        wealth, riskAversionCoefficient, utility);
            }
        }
    }

    /**
     * Returns the CRRA utility of a positive wealth. For example, a coefficient of 0 gives the
     * wealth itself (1000 gives 1000), 0.5 gives 2·√wealth (about 63.25 for 1000), and 2 gives
     * -1/wealth (-0.001, which prints as -0.00).
     */
    public static double calculateCRRAUtility(double wealth, double riskAversionCoefficient) {
        // Zero or negative wealth is rejected because the logarithm and the fractional powers are
        // undefined there.
        if (wealth <= 0) {
            throw new IllegalArgumentException("Wealth must be positive.");
        }

        // Only an exact 1.0 takes the log branch, since the power formula would divide by zero.
        // Coefficients very close to 1 take the power branch and give results of very large size.
        if (riskAversionCoefficient == 1) {
            return Math.log(wealth);
        } else {
            return Math.pow(wealth, 1 - riskAversionCoefficient) / (1 - riskAversionCoefficient);
        }
    }
}
