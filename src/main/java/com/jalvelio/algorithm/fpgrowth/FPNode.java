/*
 * A prefix-tree node holding an item, the number of inserted transactions passing through it, a
 * parent link and its children keyed by item.
 */
package com.jalvelio.algorithm.fpgrowth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FPNode {
    private String item;
    private int count;
    private FPNode parent;
    private Map<String, FPNode> children;

    public FPNode(String item, int count) {
        this.item = item;
        this.count = count;
        this.parent = null;
        this.children = new HashMap<>();
    }

    public String getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        this.count++;
    }

    /**
     * Sets the back link that getPathToRoot follows; a child whose item is already present
     * replaces the old one in the map.
     */
    public void addChild(FPNode child) {
        child.parent = this;
        children.put(child.getItem(), child);
    }

    public FPNode getChild(String item) {
        return children.get(item);
    }

    /**
     * The list starts with this node and ends with its topmost ancestor, the node with no parent.
     */
    public List<FPNode> getPathToRoot() {
        List<FPNode> path = new ArrayList<>();
        FPNode currentNode = this;
        while (currentNode != null) {
            path.add(currentNode);
            currentNode = currentNode.parent;
        }
        return path;
    }
}
