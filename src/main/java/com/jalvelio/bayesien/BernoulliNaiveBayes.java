/*
 * Trains a naive Bayes style offer scorer from aggregated interaction history, then ranks
 * candidate offers with it. train walks the history rows, sums per-offer counts into offerProbs
 * and per offer, variable and value counts into variableProbs, and then turns those sums into
 * ratios. score multiplies an offer's ratio by the ratios of the interaction's variable values and
 * normalizes the results across the offers scored. Both tables live on the instance and persist
 * between calls, so train must run before score. A later train resets the counts but keeps the
 * earlier entries. Each stored number passes through round, which keeps six decimal places.
 */
package com.jalvelio.bayesien;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BernoulliNaiveBayes {

    private static final Logger LOGGER = LogManager.getLogger(com.jalvelio.bayesien.BernoulliNaiveBayes.class.getName());
    private JSONArray productData;

    public void setData(JSONArray productData) {
        this.productData = productData;
    }

    /**
     * One entry per offer, variable and value, found by its key offer___variable___value. Lookups
     * in train and score scan linearly and use the first entry whose key matches. The shown code
     * only ever appends entries.
     */
    private final JSONArray variableProbs = new JSONArray();
    /**
     * One entry per offer holding its summed counts, its ratio in prob and the ucb last written;
     * lookups stop at the first matching offer.
     */
    private final JSONArray offerProbs = new JSONArray();

    /**
     * Each history row needs offer, count and response_count, plus a string value for every
     * non-empty name in variables. variable_values is a list of single-key objects, each mapping a
     * variable name to its possible values; it seeds entries the first time an offer appears in
     * this call. Any failure is logged and then rethrown.
     */
    public void train(JSONArray history, JSONArray options, String[] variables, JSONArray variable_values) {

        double alpha = 1.0; // Laplace alpha

        // With a threshold of zero, every row with a non-negative response_count is counted.
        int responseCountThreshold = 0;

        double explorationFactor = 2.0;

        try {

            int classCount = 0;
            int totalCount = history.length();

            // Sums count per offer for this call only. It decides when an offer's values are
            // seeded and gives the denominator of every variable ratio.
            JSONObject offerCounts = new JSONObject();
            JSONObject variableCounts = new JSONObject();

            // reset offerProbs and variableProbs
            for (int j = 0; j < offerProbs.length(); j++) {
                JSONObject obj = offerProbs.getJSONObject(j);
                // Counts restart at zero, but prob and ucb keep their old values until they are
                // recomputed below. An offer that is absent from the new history ends with 0/0,
                // which round turns into 0.
                obj.put("offerCount", 0);
                obj.put("offerResponseCount", 0);
            }

            for (int j = 0; j < variableProbs.length(); j++) {
                JSONObject obj = variableProbs.getJSONObject(j);
                // Value counts restart at alpha, so a value later seen with count n holds alpha
                // plus n.
                obj.put("varCount", alpha);
            }

            for (int i = 0; i < totalCount; i++) {
                JSONObject interaction = history.getJSONObject(i);
                String offer = interaction.getString("offer");
                int count = interaction.getInt("count");

                int responseCount = interaction.getInt("response_count");

                if (responseCount >= responseCountThreshold) {

                    // A count of zero gives Infinity or NaN here, and round turns either into 0.
                    // Example: response_count 7 over count 8 gives 0.875.
                    double responseRate = (double) responseCount / count;
                    responseRate = round(responseRate, 6);

                    // Rate plus sqrt(2 ln N / count), where N is the number of history rows. For
                    // rate 1.0, N 3 and count 3 this is 1.0 + sqrt(0.732408), about 1.855808.
                    double ucb = responseRate + Math.sqrt(explorationFactor * Math.log(totalCount) / count);
                    ucb = round(ucb, 6);

                    if (offerCounts.has(offer)) {
                        int offerCount = offerCounts.getInt(offer) + count;
                        offerCounts.put(offer, offerCount);
                    } else {
                        offerCounts.put(offer, count);

                        // Seeding runs on the first row of each offer in every call and appends
                        // entries without checking whether their keys already exist.
                        for (int j = 0; j < variable_values.length(); j++) {

                            JSONObject obj = variable_values.getJSONObject(j);
                            // Only the first key of each object is read; any further keys are
                            // ignored.
                            String variable = obj.keys().next();
                            // The stored list is read as a JSONArray of strings.
                            JSONArray values = obj.getJSONArray(variable);

                            variableCounts.put(variable, values.length());

                            for (int k = 0; k < values.length(); k++) {
                                String value = values.getString(k);
                                String key = offer + "___" + variable + "___" + value;
                                // key is offer_variable_value
                                JSONObject newObj = new JSONObject();
                                newObj.put("key", key);
                                // The seeded prob is overwritten by the ratio pass below for every
                                // offer seen in this call.
                                newObj.put("prob", round(responseRate + alpha, 6));
                                newObj.put("varCount", alpha);
                                newObj.put("offer", offer);
                                newObj.put("variable", variable);
                                newObj.put("value", value);
                                variableProbs.put(newObj);
                            }
                        }
                    }

                    // increment offerProbs
                    boolean offerExists = false;
                    for (int j = 0; j < offerProbs.length(); j++) {
                        JSONObject obj = offerProbs.getJSONObject(j);
                        if (obj.getString("offer").equals(offer)) {
                            offerExists = true;
                            // prob sums raw rates here, but the final pass replaces it with
                            // offerResponseCount / offerCount, so only the counts reach the
                            // result.
                            double prob = obj.getDouble("prob") + responseRate;
                            int offerCount = obj.getInt("offerCount") + count;
                            int offerResponseCount = obj.getInt("offerResponseCount") + responseCount;
                            obj.put("prob", round(prob, 6));
                            obj.put("offerCount", offerCount);
                            obj.put("offerResponseCount", offerResponseCount);
                            // Only the ucb from the latest row of this offer is kept.
                            obj.put("ucb", round(ucb, 6));
                            break;
                        }
                    }
                    if (!offerExists) {
                        JSONObject newObj = new JSONObject();
                        newObj.put("offer", offer);
                        newObj.put("prob", round(responseRate + alpha, 6));
                        newObj.put("offerCount", count);
                        newObj.put("offerResponseCount", responseCount);
                        newObj.put("ucb", round(ucb, 6));
                        offerProbs.put(newObj);
                        classCount++;
                    }

                    // loop through variables and increment variableProbs
                    for (String variable : variables) {
                        if (!variable.isEmpty()) {
                            String value = interaction.getString(variable);
                            // key is offer_variable_value
                            String key = offer + "___" + variable + "___" + value;
                            boolean variableExists = false;
                            for (int j = 0; j < variableProbs.length(); j++) {
                                JSONObject obj = variableProbs.getJSONObject(j);
                                if (obj.getString("key").equals(key)) {
                                    variableExists = true;
                                    double prob = obj.getDouble("prob") + responseRate;
                                    // getInt truncates the stored double varCount; the counts stay
                                    // whole because alpha is 1.0.
                                    int varCount = obj.getInt("varCount") + count;
                                    obj.put("prob", round(prob, 6));
                                    obj.put("varCount", varCount);
                                    break;
                                }
                            }
                            if (!variableExists) {
                                JSONObject newObj = new JSONObject();
                                newObj.put("key", key);
                                newObj.put("prob", round(responseRate + alpha, 6));
                                // A value not seeded by variable_values starts at alpha plus count,
                                // as it does after a reset.
                                newObj.put("varCount", alpha + count);
                                newObj.put("offer", offer);
                                newObj.put("variable", variable);
                                newObj.put("value", value);
                                variableProbs.put(newObj);
                            }
                        }
                    }

                }
            }

            // calculate probability of each variable
            for (int j = 0; j < variableProbs.length(); j++) {
                JSONObject obj = variableProbs.getJSONObject(j);
                String offer = obj.getString("offer");
                if (offerCounts.has(offer)) {
                    String variable = obj.getString("variable");
                    // Smoothed value count over offer count. In main, JFU404 has count 8, so each
                    // of its values holds 1 + 8 = 9 and gets 9 / 8 = 1.125. alpha is in the
                    // numerator only, so these ratios can exceed 1. Entries of offers absent from
                    // this history keep their previous prob.
                    double prob = obj.getDouble("varCount") / offerCounts.getDouble(offer);
                    obj.put("prob", round(prob, 6));
                }
            }

            // calculate probability of each offer
            for (int j = 0; j < offerProbs.length(); j++) {
                JSONObject obj = offerProbs.getJSONObject(j);
                // Responses over impressions: JFU404 in main gives 7 / 8 = 0.875.
                double prob = obj.getDouble("offerResponseCount") / obj.getDouble("offerCount");
                obj.put("prob", round(prob, 6));
            }

        } catch (Exception e) {
            LOGGER.error("BernoulliNaiveBayes:train:E001: Error with variables: " + variables + " - " + e.getMessage());
            e.printStackTrace();
            // The tables are partly trained, so the caller must not score with them.
            throw new IllegalStateException("BernoulliNaiveBayes:train:E001: " + e.getMessage(), e);
        }
    }

    /**
     * Each interaction needs offer and a string value for each non-empty variable. Returns an
     * object mapping offer to normalized score. On an exception the error is logged and whatever
     * was built so far is returned, unnormalized if the failure came before normalization.
     */
    public JSONObject score(JSONArray interactions, String[] variables) {

        JSONObject result = new JSONObject();
        double totalProb = 0.0;

        try {

            for (int i = 0; i < interactions.length(); i++) {
                JSONObject interaction = interactions.getJSONObject(i);
                String offer = interaction.getString("offer");

                // Get the probability of the offer
                double prob = 0.0;
                // An offer missing from offerProbs keeps prob 0, so its score is 0 whatever its
                // variables are.
                for (int j = 0; j < offerProbs.length(); j++) {
                    JSONObject obj = offerProbs.getJSONObject(j);
                    if (obj.getString("offer").equals(offer)) {
                        prob = round(obj.getDouble("prob"), 6);
                        break;
                    }
                }

                // Iterate through the variables and multiply the corresponding probs
                for (String variable : variables) {
                    if (!variable.isEmpty()) {
                        String value = interaction.getString(variable);
                        String key = offer + "___" + variable + "___" + value;
                        // A value with no entry is skipped, which leaves the product unchanged
                        // instead of setting it to zero.
                        for (int j = 0; j < variableProbs.length(); j++) {
                            JSONObject obj = variableProbs.getJSONObject(j);
                            if (obj.getString("key").equals(key)) {
                                prob *= obj.getDouble("prob");
                                // Rounding happens after each factor. For JFU404 in main, 0.875 ×
                                // 1.125 = 0.984375, then × 1.125 = 1.107422.
                                prob = round(prob, 6);
                                break;
                            }
                        }
                    }
                }

                // Store the result for the offer
                result.put(offer, prob);
                // An offer listed twice keeps only its last score in result, but both scores are
                // added to totalProb.
                totalProb += prob;
            }

            // Normalize the result
            for (String key : result.keySet()) {
                double currentProb = result.getDouble(key);
                // If every score is 0, totalProb is 0, and 0/0 becomes NaN, which round maps to 0.
                // With main's data the raw scores 1.777777, 1.107422 and 0.390625 sum to 3.275824.
                double normalizedProb = currentProb / totalProb;
                result.put(key, round(normalizedProb, 6));
            }

        } catch (Exception e) {
            LOGGER.error("BernoulliNaiveBayes:score:E001: Error with variables: " + variables + " - " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rounds half up in decimal from the double's shortest string form, so 0.1234565 becomes
     * 0.123457. NaN skips the conversion. Infinity makes the BigDecimal constructor throw, which
     * is caught and logged. Both end as 0. A negative places argument is rejected.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(0);
        try {
            // NaN falls through to zero
            if (value >= 0 || value <= 0)
                bd = new BigDecimal(Double.toString(value));
            else
                bd = BigDecimal.valueOf(0);

        } catch (Exception e) {
            LOGGER.error("BernoulliNaiveBayes:round:E001: Error with value: " + value + " - " + e.getMessage());
        }

        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }


    /**
     * Trains on three offers that share the same two variable values, with no seeded values, so
     * each value count is alpha plus the row count. It then prints the normalized scores.
     */
    public static void main(String[] args) {

        JSONArray history = new JSONArray("[{\"offer\":\"JFU96_DB1GB_P\",\"count\":3,\"response_count\":3,\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}, {\"offer\":\"JFU404_DB14GB_7d_P\",\"count\":8,\"response_count\":7,\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}, {\"offer\":\"JFU291_DB2GB_P_YA\",\"count\":4,\"response_count\":1,\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}]");
        String[] variables = new String[]{"data_behav_seg", "active_day_segment"};

        JSONArray variable_values = new JSONArray();

        com.jalvelio.bayesien.BernoulliNaiveBayes nb = new com.jalvelio.bayesien.BernoulliNaiveBayes();
        nb.train(history, new JSONArray(), variables, variable_values);

        JSONArray interactions = new JSONArray("[{\"offer\":\"JFU96_DB1GB_P\",\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"},{\"offer\":\"JFU404_DB14GB_7d_P\",\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"}, {\"offer\":\"JFU291_DB2GB_P_YA\",\"data_behav_seg\":\"OPTIMISER\",\"active_day_segment\":\"Voice Skew - LV\"} ]");
        JSONObject scores = nb.score(interactions, variables);

        System.out.println(scores.toString());

    }
}
