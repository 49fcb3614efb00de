/*
 * Generates random baskets of products as JSON, reads them back as string lists, and mines every
 * item set whose count reaches a support threshold using an FP-tree, then prints each set's share
 * of the total count. findFrequentItemsets counts items and drops infrequent ones. It orders each
 * transaction's remaining items by descending count then by name, inserts them into an FPTree, and
 * asks the tree to enumerate item sets recursively, starting from an empty suffix.
 */
package com.jalvelio.algorithm.fpgrowth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FPGrowth {

    public static void main(String[] args) {
        // JFU96_DB1GB_P appears twice, so each random draw picks it with chance 2/5, while each
        // other product gets 1/5.
        List<String> products = Arrays.asList("JFU96_DB1GB_P", "JFU404_DB14GB_7d_P", "JFU291_DB2GB_P_YA", "JFU291_DB2GB_P_XX", "JFU96_DB1GB_P");
        int numberOfUsers = 1000;

        JSONArray inputArray = generateRandomTransactions(products, numberOfUsers);
        List<List<String>> transactions = preprocessData(inputArray);

        double minSupport = 0.3; // Example minimum support (30%)
        FPGrowth fpGrowth = new FPGrowth();
        Map<Set<String>, Integer> frequentItemsets = fpGrowth.findFrequentItemsets(transactions, minSupport);

        // Calculate the total count for normalization
        int sumOfCounts = frequentItemsets.values().stream().mapToInt(Integer::intValue).sum();

        // Output the normalized scores of frequent itemsets
        System.out.println("Normalized scores for frequent itemsets:");
        for (Map.Entry<Set<String>, Integer> entry : frequentItemsets.entrySet()) {
            // Divides by the total over all frequent item sets, so the printed scores add up to 1;
            // when nothing is frequent the map is empty and the loop never divides.
            double normalizedScore = (double) entry.getValue() / sumOfCounts;
            System.out.printf("%s: %.4f %n", entry.getKey(), normalizedScore);
        }
    }

    private static JSONArray generateRandomTransactions(List<String> products, int numberOfUsers) {
        Random random = new Random();
        JSONArray transactions = new JSONArray();

        for (int i = 0; i < numberOfUsers; i++) {
            // Draws between 1 and products.size() times with replacement into a HashSet, so
            // repeated draws collapse and a basket can hold fewer products than draws; products
            // must be non-empty, since nextInt(0) throws.
            int numberOfProducts = random.nextInt(products.size()) + 1; // At least 1 product
            Set<String> userProducts = new HashSet<>();

            for (int j = 0; j < numberOfProducts; j++) {
                String product = products.get(random.nextInt(products.size()));
                userProducts.add(product);
            }

            // Wraps each basket as {"transaction": [...]}, the shape preprocessData reads back.
            transactions.put(new JSONObject().put("transaction", new JSONArray(new ArrayList<>(userProducts))));
        }
        return transactions;
    }

    private static List<List<String>> preprocessData(JSONArray inputArray) {
        List<List<String>> transactions = new ArrayList<>();

        for (int i = 0; i < inputArray.length(); i++) {
            JSONObject transactionObj = inputArray.getJSONObject(i);
            JSONArray itemsArray = transactionObj.getJSONArray("transaction");
            List<String> transaction = new ArrayList<>();

            for (int j = 0; j < itemsArray.length(); j++) {
                transaction.add(itemsArray.getString(j));
            }

            transactions.add(transaction);
        }
        return transactions;
    }

    public Map<Set<String>, Integer> findFrequentItemsets(List<List<String>> transactions, double minSupport) {
        // Rounds the threshold up, so 0.3 support over 7 transactions gives ceil(2.1) = 3.
        int minSupportCount = (int) Math.ceil(minSupport * transactions.size());
        Map<String, Integer> itemCounts = new HashMap<>();

        for (List<String> transaction : transactions) {
            for (String item : transaction) {
                // Counts occurrences, so an item repeated inside one transaction counts once per
                // repeat.
                itemCounts.put(item, itemCounts.getOrDefault(item, 0) + 1);
            }
        }

        // Remove items that do not meet the minimum support
        itemCounts.entrySet().removeIf(entry -> entry.getValue() < minSupportCount);

        // Build the FP-tree
        List<List<String>> sortedTransaction = new ArrayList<>();
        for (List<String> transaction : transactions) {
            List<String> sortedItems = new ArrayList<>();
            for (String item : transaction) {
                if (itemCounts.containsKey(item)) {
                    sortedItems.add(item);
                }
            }
            // Sort items based on their global count, ties by name so every transaction shares one order
            sortedItems.sort(Comparator.<String>comparingInt(itemCounts::get).reversed().thenComparing(Comparator.naturalOrder()));
            // Transactions left with no frequent items are skipped and never reach the tree.
            if (!sortedItems.isEmpty()) {
                sortedTransaction.add(sortedItems);
            }
        }

        // The tree keeps this filtered count map and reads support counts from it while
        // enumerating.
        FPTree fpTree = new FPTree(itemCounts, minSupportCount);
        for (List<String> sortedItems : sortedTransaction) {
            fpTree.addTransaction(sortedItems);
        }

        // Each key returned is an item set built up through the recursion over conditional trees.
        return fpTree.enumerateFrequentItemsets(new HashSet<>(), minSupportCount);
    }
}
