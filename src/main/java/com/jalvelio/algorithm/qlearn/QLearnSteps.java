package com.jalvelio.algorithm.qlearn;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Q-learning over logged offers: a state is the customer's recent offer/response history, an action
 * is an offer, and the reward of an action is the reward plugin's reward for it times the observed
 * response (1/0 per logged row, or response_count/count per aggregated row).
 */
public class QLearnSteps {

    private static final Logger LOGGER = LogManager.getLogger(QLearnSteps.class.getName());

    private static final double LEARNING_RATE = 0.25;
    private static final double DISCOUNT_FACTOR = 0.75;

    private final Method method;
    private Object plugin;

    public QLearnSteps(Method method) {
        this.method = method;
        try {
            // If the plugin cannot be built, plugin stays null. reward() then catches the failing
            // invoke and uses 1, unless method is static, where the instance is ignored.
            this.plugin = method.getDeclaringClass().getConstructor().newInstance();
        } catch (Exception e) {
            LOGGER.error("QLearnSteps:QLearnSteps:E001: Reward plugin could not be created: " + e.getMessage());
        }
    }

    /**
     * Replays the history the given number of passes and returns one row per offer for
     * current_state: [sequence, state, action, reward, qvalue]. Every update is also made in the
     * blank state, which is used for the rows when current_state was never seen in the history.
     */
    public List<List<Object>> train(List<String> offers_ids, List<String> offers_prices, int passes, Document docParams,
            JSONObject params, JSONArray history, String current_state) {

        // Rewards are priced once per offer against current_state, not against each history row's
        // state. offers_prices must be at least as long as offers_ids, and a repeated offer id
        // keeps the reward of its last price.
        Map<String, Double> rewards = new HashMap<>();
        for (int i = 0; i < offers_ids.size(); i++) {
            rewards.put(offers_ids.get(i), reward(offers_ids.get(i), offers_prices.get(i), current_state));
        }

        // The history is newest first (RollingQLearning sorts the log by date_log descending) and the
        // rows of one contact share its offer_date and state, so a row's next state is that of the
        // same customer's contact logged just after it, met earlier in the history. The newest
        // contact of a customer and a row without offer_date have none.
        String[] next_states = new String[history.length()];
        Map<String, String[]> later = new HashMap<>();
        // later holds, per customer, the contact met last (the next one in time) as [date, state,
        // that contact's own next state]. For example, with newest-first rows A/d2/S2, A/d2,
        // A/d1/S1, A/d1, the two d2 rows get null and the two d1 rows get S2.
        for (int i = 0; i < history.length(); i++) {
            JSONObject row = history.getJSONObject(i);
            // A missing customer reads as "null", so all rows without a customer are chained as
            // one customer.
            String customer = String.valueOf(row.opt("customer"));
            String date = row.optString("offer_date", "");
            String[] contact = later.get(customer);
            // This is a further row of the same contact, so it takes the next state of that
            // contact's first row.
            if (contact != null && contact[0].equals(date)) {
                next_states[i] = contact[2];
            } else if (!date.isEmpty()) {
                next_states[i] = contact == null ? null : contact[1];
                later.put(customer, new String[] { date, row.optString("state", ""), next_states[i] });
            }
        }

        Map<String, Map<String, Double>> Q_table = new HashMap<>();
        // Next-state values are read from the live table, so each extra pass carries rewards one
        // contact further back. With 0 passes every qvalue is 0.
        for (int pass = 0; pass < passes; pass++) {
            for (int i = 0; i < history.length(); i++) {
                JSONObject row = history.getJSONObject(i);
                String action = row.optString("offer", "");
                // Rows whose offer is not one of offers_ids are not learned from.
                if (!rewards.containsKey(action)) {
                    continue;
                }
                double response;
                if (row.has("response")) {
                    response = row.getDouble("response");
                } else {
                    // The count is floored at 1, so a zero or missing count cannot divide by zero.
                    // For example, response_count 3 with count 12 gives 0.25.
                    response = row.optDouble("response_count", 0) / Math.max(1.0, row.optDouble("count", 1));
                }
                double reward = rewards.get(action) * response;
                String state = row.optString("state", "");
                update(Q_table, state, action, reward, next_states[i]);
                // A row whose state is already blank is applied once, not twice, to the blank
                // state.
                if (!state.isEmpty()) {
                    update(Q_table, "", action, reward, next_states[i]);
                }
            }
        }

        String state = Q_table.containsKey(current_state) ? current_state : "";
        Map<String, Double> q_values = Q_table.getOrDefault(state, new HashMap<>());
        List<List<Object>> result = new ArrayList<>();
        for (int i = 0; i < offers_ids.size(); i++) {
            String action = offers_ids.get(i);
            // List.of rejects nulls, so current_state must not be null. The reward column is the
            // plugin reward before the response is applied, and an offer never learned shows 0.
            result.add(List.of(i, current_state, action, rewards.get(action), q_values.getOrDefault(action, 0.0)));
        }
        return result;
    }

    /**
     * Q(s,a) = (1 - rate) * Q(s,a) + rate * (reward + discount * max Q(s',.)), where s' is the next
     * state; without one the discounted term is 0. For example, a first reward of 1 gives 0.25.
     */
    private static void update(Map<String, Map<String, Double>> Q_table, String state, String action, double reward, String next_state) {
        Map<String, Double> q_values = Q_table.computeIfAbsent(state, s -> new HashMap<>());
        // An unseen next state, or one with no values yet, contributes 0. If all its values are
        // negative, the max is negative.
        double max_q = next_state == null ? 0.0
                : Q_table.getOrDefault(next_state, Map.of()).values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
        double q = q_values.getOrDefault(action, 0.0);
        // Repeating a reward of 1 with no next state gives 0.25, then 0.4375, then about 0.578,
        // approaching 1.
        q_values.put(action, (1 - LEARNING_RATE) * q + LEARNING_RATE * (reward + DISCOUNT_FACTOR * max_q));
    }

    /**
     * The reward plugin's "rewards.reward" for the offer, or 1 when the plugin gives none.
     */
    private double reward(String offer, String price, String state) {
        try {
            JSONObject in = new JSONObject().put("offer", offer).put("price", price).put("state", state);
            // A result that is null or not a JSONObject throws, which is caught below and falls
            // back to 1.
            JSONObject rewardsObj = ((JSONObject) method.invoke(plugin, in)).optJSONObject("rewards");
            if (rewardsObj != null && rewardsObj.has("reward")) {
                return rewardsObj.getDouble("reward");
            }
        } catch (Exception e) {
            LOGGER.error("QLearnSteps:reward:E001: Reward plugin failed for offer " + offer + ": " + e.getMessage());
        }
        return 1.0;
    }

}
