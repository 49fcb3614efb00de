/*
 * Stores transactions as a prefix tree whose header table lists every node created for each item.
 * Support counts come from the map given to the constructor: global counts at the top level, and
 * summed prefix-path counts inside a conditional tree. Enumeration takes each header item, records
 * the suffix plus that item, and collects the ancestor path of each of the item's nodes. It then
 * builds a conditional tree from those paths and recurses with the extended suffix.
 */
package com.jalvelio.algorithm.fpgrowth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FPTree {
    private FPNode root;
    private Map<String, List<FPNode>> headerTable;
    private Map<String, Integer> itemCounts;
    private int minSupportCount;

    public FPTree(Map<String, Integer> itemCounts, int minSupportCount) {
        this.root = new FPNode(null, 0);
        this.headerTable = new HashMap<>();
        this.itemCounts = itemCounts;
        this.minSupportCount = minSupportCount;
    }

    /**
     * Follows or creates one child per item in the given order, so transactions sharing a leading
     * prefix share nodes and each node on the path gains 1; inserting [a,b] then [a,c] gives a:2
     * with children b:1 and c:1.
     */
    public void addTransaction(List<String> transaction) {
        FPNode currentNode = root;
        for (String item : transaction) {
            FPNode nextNode = currentNode.getChild(item);
            if (nextNode == null) {
                nextNode = new FPNode(item, 0);
                currentNode.addChild(nextNode);
                addToHeaderTable(item, nextNode);
            }
            nextNode.incrementCount();
            currentNode = nextNode;
        }
    }

    public Map<Set<String>, Integer> enumerateFrequentItemsets(Set<String> suffix, int minSupportCount) {
        Map<Set<String>, Integer> frequentItemsets = new HashMap<>();

        for (String item : headerTable.keySet()) {
            // Copies the suffix so sibling items do not share and mutate one set.
            Set<String> newSuffix = new HashSet<>(suffix);
            newSuffix.add(item);

            int newSupportCount = itemCounts.get(item);
            if (newSupportCount >= minSupportCount) {
                frequentItemsets.put(newSuffix, newSupportCount);
            }

            List<List<FPNode>> conditionalPrefixPaths = new ArrayList<>();
            List<Integer> pathCounts = new ArrayList<>();
            for (FPNode node : headerTable.get(item)) {
                List<FPNode> path = node.getPathToRoot();
                // Drops the item's own node and the root, leaving its ancestors; the path occurs
                // as often as the item's node was passed.
                path.remove(0); // Remove the current node
                // For node c below b below a below the root, [c, b, a, root] becomes [b, a]; a
                // node directly under the root leaves an empty path and is skipped.
                path.remove(path.size() - 1);
                if (!path.isEmpty()) {
                    conditionalPrefixPaths.add(path);
                    pathCounts.add(node.getCount());
                }
            }

            if (!conditionalPrefixPaths.isEmpty()) {
                FPTree conditionalTree = buildConditionalTree(conditionalPrefixPaths, pathCounts);
                frequentItemsets.putAll(conditionalTree.enumerateFrequentItemsets(newSuffix, minSupportCount));
            }
        }

        return frequentItemsets;
    }

    /**
     * Builds the counts from the nodes along the prefix paths.
     */
    private FPTree buildConditionalTree(List<List<FPNode>> prefixPaths, List<Integer> pathCounts) {
        Map<String, Integer> conditionalCounts = new HashMap<>();
        for (int p = 0; p < prefixPaths.size(); p++) {
            for (FPNode node : prefixPaths.get(p)) {
                String item = node.getItem();
                // Each ancestor takes the count of the suffix node at the bottom of the path.
                int count = pathCounts.get(p);
                conditionalCounts.put(item, conditionalCounts.getOrDefault(item, 0) + count);
            }
        }

        FPTree conditionalTree = new FPTree(conditionalCounts, minSupportCount);
        for (int p = 0; p < prefixPaths.size(); p++) {
            List<FPNode> path = prefixPaths.get(p);
            List<String> sortedItems = new ArrayList<>();
            for (FPNode node : path) {
                String item = node.getItem();
                // Only ancestors whose summed count reaches this tree's threshold enter the
                // conditional tree.
                if (conditionalCounts.get(item) >= conditionalTree.getMinSupportCount()) {
                    sortedItems.add(item);
                }
            }
            // Sort items based on conditional counts, ties by name
            sortedItems.sort(Comparator.<String>comparingInt(conditionalCounts::get).reversed().thenComparing(Comparator.naturalOrder()));
            // Inserting the path once per count of its suffix node gives each node the same total
            // as adding that count at once, so a count of 3 adds 3 along the path; an empty list
            // adds nothing.
            for (int c = 0; c < pathCounts.get(p); c++) {
                conditionalTree.addTransaction(sortedItems);
            }
        }

        return conditionalTree;
    }

    public int getMinSupportCount() {
        return this.minSupportCount;
    }

    /**
     * Called only when a node is created, so each node appears once in its item's list.
     */
    private void addToHeaderTable(String item, FPNode node) {
        if (!headerTable.containsKey(item)) {
            headerTable.put(item, new ArrayList<>());
        }
        headerTable.get(item).add(node);
    }
}
