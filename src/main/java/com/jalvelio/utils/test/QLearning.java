/*
 * Simulates a tabular Q-learning run over offers read from a CSV file. main loads offer ids and
 * prices, then runs one step per offer plus five. Each step picks a random state, chooses an offer
 * (at random on the first step, through policy afterwards), scores it with reward, and updates one
 * running Q value from the previous row. Every step is appended to Q_table, which is printed as
 * CSV followed by the row count.
 */
package com.jalvelio.utils.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class QLearning {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        Date start_date = dateFormat.parse("2022-01-01");
        Date end_date = dateFormat.parse("2022-03-16");
        List<Date> dates = new ArrayList<>();
        for (Date current = start_date; !current.after(end_date); current = addDays(current, 1)) {
            dates.add(current);
        }

        // Read in csv file of offers (id in column 1, price in column 2), named by the first argument
        List<String> offers = readCSV(args.length > 0 ? args[0] : "/home/sample-user/projects/runtime/src/main/java/com/jalvelio/utils/test/Qlearning_train.csv");
        List<String> offers_ids = new ArrayList<>();
        List<String> offers_prices = new ArrayList<>();

        // Each line needs at least three comma-separated fields: index 1 is the offer id, index 2
        // its price, and index 0 is ignored. A shorter line throws ArrayIndexOutOfBoundsException,
        // and a header line is split like any other.
        for (String offer : offers) {
            String[] offer_split = offer.split(",");
            offers_ids.add(offer_split[1]);
            offers_prices.add(offer_split[2]);
        }
        int copcar = 50;
        int customer_id = 715032594;
        double learning_rate = 0.25;
        double discount_factor = 0.75;
        double random_action = 0.2;
        int max_reward = 10;
        int size_to_process = offers_ids.size() + 5;
        List<List<Object>> Q_table = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        states.add(0);
        states.add(1);
        List<String> actions = offers_ids;

        for (int i = 0; i <size_to_process; i++) {
            if (i == 0) {
                int initial_state = states.get(new Random().nextInt(states.size()));
                String initial_action = actions.get(new Random().nextInt(actions.size()));
                double initial_reward = reward(actions, initial_action, initial_state, offers_prices, copcar);
                double initial_q = 0.0;
                // Update (1 − α)·Q + α·(r + γ·max_reward), with max_reward used as the next-state
                // value. Example: reward 10 from Q 0 gives 0.75·0 + 0.25·(10 + 0.75·10) = 4.375.
                double q = (1 - learning_rate) * initial_q + learning_rate * (initial_reward + discount_factor * max_reward);
                Q_table.add(List.of(i, initial_state, initial_action, initial_reward, q));
            } else {
                int next_state = states.get(new Random().nextInt(states.size()));
                String next_action = policy(Q_table, states, actions, random_action);
                double next_reward = reward(actions, next_action, next_state, offers_prices, copcar);
                // The previous row's Q carries forward whatever action or state that row held, so
                // the values form one running series rather than one per action.
                double current_q = (double) Q_table.get(Q_table.size() - 1).get(4);
                double q = (1 - learning_rate) * current_q + learning_rate * (next_reward + discount_factor * max_reward);
                Q_table.add(List.of(i, next_state, next_action, next_reward, q));
            }
        }
        System.out.println("Day,State,Action,Reward,Q-Value");
        int i = 0;
        for (List<Object> row : Q_table) {
            System.out.println(row.get(0) + "," + row.get(1) + "," + row.get(2) + "," + row.get(3) + "," + row.get(4));
            i++;
        }
        System.out.println(i);
    
    }

    public static String policy(List<List<Object>> Q_table, List<Integer> states, List<String> actions, double random_action) {
        String action;
        // With probability random_action, a uniformly random offer is taken. Otherwise each
        // action's value comes from the first Q_table row naming it, and actions not yet tried
        // stay at 0.0.
        if (new Random().nextDouble() < random_action) {
            action = actions.get(new Random().nextInt(actions.size()));
        } else {
            double[] q_values = new double[actions.size()];
            for (int i = 0; i < actions.size(); i++) {
                for (List<Object> row : Q_table) {
                    if (row.get(2).equals(actions.get(i))) {
                        q_values[i] = (double) row.get(4);
                        break;
                    }
                }
            }
            // Ties go to the lowest index; for example, values [0, 4.375, 4.375] choose index 1.
            action = actions.get(argmax(q_values));
        }
        return action;
    }

    public static double reward(List<String> actions, String action, int state, List<String> offers, int copcar) {
        // The price comes from the first index of action in the id list, so duplicate ids share
        // the first one's price. A non-numeric price throws NumberFormatException.
        double cost = Double.parseDouble(offers.get(actions.indexOf(action)));
        double reward;
        // In state 1 the reward is 10, 8 or 0 when the price is above, equal to or below copcar;
        // state 0 always gives -10. Example: price 60, copcar 50, state 1 gives 10. A NaN price
        // fails every comparison and reaches the final 0.
        if (cost > copcar && state == 1) {
            reward = 10;
        } else if (cost == copcar && state == 1) {
            reward = 8;
        } else if (cost < copcar && state == 1) {
            reward = 0;
        } else if (cost > copcar && state == 0) {
            reward = -10;
        } else if (cost == copcar && state == 0) {
            reward = -10;
        } else if (cost < copcar && state == 0) {
            reward = -10;
        } else {
            reward = 0;
        }
        return reward;
    }

    /**
     * Returns the first index of the largest value; an empty array throws on array[0].
     */
    public static int argmax(double[] array) {
        int index = 0;
        double max = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > max) {
                max = array[i];
                index = i;
            }
        }
        return index;
    }

    
    public static Date addDays(Date date, int days) {
        long time = date.getTime();
        // The product is evaluated in int before the cast, so it is exact only up to 24 days,
        // since 25 days exceeds Integer.MAX_VALUE; main passes 1.
        time += (long) (days * 24 * 60 * 60 * 1000);
        return new Date(time);
    }

    /**
     * Returns every line of the file unchanged, header included, and lets read failures propagate
     * as IOException.
     */
    public static List<String> readCSV(String filePath) throws IOException {
        List<String> result = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        String line = null;
        while ((line = br.readLine()) != null) {
            result.add(line);
        }
        br.close();
        return result;
    }
}
