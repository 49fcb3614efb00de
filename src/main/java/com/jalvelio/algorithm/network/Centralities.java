/*
 * Computes several centrality measures on a graph given as an array of node names and an array of
 * two-name arcs. Names are first mapped to array indexes so each measure can work on int matrices.
 * Closeness and betweenness use an undirected matrix where each arc sets both directions, while
 * PageRank and the boundary-spanner count use a directed matrix built from the arcs as given.
 * Closeness and betweenness both run a breadth-first marking search per node pair and read a
 * length from it, so they share getShortestPath and getPathLength. main runs every measure on a
 * fixed five-node sample and prints each result by node name.
 */
package com.jalvelio.algorithm.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class Centralities {
    int size;
    String[] nodes;
    String[][] arcs;
    HashMap<String, Integer> nodeIndex;
    HashMap<Integer, String> indexNode;
    
    /**
     * Index i of each array stands for vector_nodes[i]. A repeated name keeps only its last index
     * in nodeIndex. An arc naming an unknown node later throws NullPointerException when its index
     * is unboxed.
     */
    public Centralities(String[] vector_nodes, String[][] vector_arcs) {
        this.nodes = vector_nodes;
        this.arcs = vector_arcs;
        this.size = vector_nodes.length;
        nodeIndex = new HashMap<>();
        //nodes to index
        indexNode = new HashMap<>();
        //indexed back to nodes
        for (int i = 0; i < size; i++) {
            nodeIndex.put(vector_nodes[i], i);
            indexNode.put(i, vector_nodes[i]);
        }
    }
    
    /**
     * Each arc becomes a symmetric link, so the order of the two names in an arc does not matter
     * here.
     */
    public int[][] getMatrix() {
        int[][] matrix = new int[size][size]; //fill with 0
        for (String[] arc : arcs) {
            int from = nodeIndex.get(arc[0]);
            int to = nodeIndex.get(arc[1]);
            matrix[from][to] = 1;//add link
            matrix[to][from] = 1;
        }
        return matrix;
    }
    
    /**
     * Keeps arc direction: only row from, column to is set, so arc {A, B} makes A point to B.
     */
    public int[][] getAdjacencyMatrix() {
        int[][] matrix = new int[size][size]; //fill with 0
        for (String[] arc : arcs) {
            int from = nodeIndex.get(arc[0]);
            int to = nodeIndex.get(arc[1]);
            matrix[from][to] = 1; //one way
        }
        return matrix;
    }
    
    /**
     * Counts arc endpoints rather than matrix cells, so a repeated arc counts twice and an arc
     * from a node to itself adds 2 to that node.
     */
    public int[] getDegrees() {
        int[] degrees = new int[size]; //init at 0
        for (String[] arc : arcs) {
            int from = nodeIndex.get(arc[0]); //get node index from arc
            int to = nodeIndex.get(arc[1]);
            degrees[from]++; //incr both ends
            degrees[to]++;
        }
        return degrees;
    }
    
    /**
     * Sums, over every other node, the reciprocal of the length read from the marking matrix. A
     * length of -1 adds positive infinity, and a length of 0 is treated as 1 so nothing divides by
     * zero.
     */
    public double[] getClosenessCentrality() {
        double[] centrality = new double[size];
        int[][] matrix = getMatrix();
        for (int i = 0; i < size; i++) {
            double sum = 0;
            for (int j = 0; j < size; j++) {
                if (i != j) {
                    // A fresh search per pair means size*(size-1) searches, each allocating and
                    // filling a size-by-size matrix.
                    int[][] path = getShortestPath(matrix, i, j);
                    int length = getPathLength(path);
                    if (length == -1) {
                        sum += Double.POSITIVE_INFINITY;
                    } else {
                        sum += 1.0 / Math.max(length, 1);
                    }
                }
            }
            centrality[i] = sum;
        }
        return centrality;
    }
    
    /**
     * Breadth-first search from start that stops once end is dequeued. It marks path[current][i]
     * for every node first reached from current, so the result holds all search edges marked up to
     * that point. The start is not added to visited, so on the symmetric matrix it can be reached
     * again from a neighbor.
     */
    public int[][] getShortestPath(int[][] matrix, int start, int end) {
        LinkedList<Integer> queue = new LinkedList<>();
        HashSet<Integer> visited = new HashSet<>();
        int[][] path = new int[size][size];
        queue.add(start);
        while (!queue.isEmpty()) {
            int current = queue.poll();
            if (current == end) {
                break; //path founded
            }
            for (int i = 0; i < size; i++) {
                if (matrix[current][i] == 1 && !visited.contains(i)) {
                    queue.add(i);
                    visited.add(i);
                    path[current][i] = 1;
                }
            }
        }
        return path;
    }
    
    /**
     * Counts the marked cells and halves them with integer division, e.g. 5 marks give 2 and 1
     * mark gives 0; no marks at all gives -1.
     */
    public int getPathLength(int[][] path) {
        int length = 0;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                length += path[i][j];
            }
        }
        if (length > 0) {
            return length / 2; //single way one time
        } else {
            return -1;
        }
    }
    
    /**
     * For node i, visits each ordered pair j, k with neither equal to i. It compares the length
     * read with i allowed against the length read with i excluded, adding (length2 - length1) /
     * length1 when both are positive; e.g. 2 and 3 add 0.5. Three nested loops over searches
     * costing about size squared make this grow with the fifth power of size.
     */
    public double[] getBetweennessCentrality() {
        double[] centrality = new double[size];
        int[][] matrix = getMatrix();
        for (int i = 0; i < size; i++) {
            double sum = 0;
            for (int j = 0; j < size; j++) {
                for (int k = 0; k < size; k++) {
                    if (j != k && j != i && k != i) {
                        int[][] path1 = getShortestPath(matrix, j, k); //shortest, may pass through i
                        int[][] path2 = getShortestPath(matrix, j, k, i); //shortest avoiding i
                        int length1 = getPathLength(path1);
                        int length2 = getPathLength(path2);
                        if (length1 > 0 && length2 > 0) {
                            sum += (double) (length2 - length1) / length1; //increase fraction
                        }
                    }
                }
            }
            centrality[i] = sum;
        }
        return centrality;
    }
    
    /**
     * Same search as the three-argument version, except the exclude index is never enqueued;
     * getBetweennessCentrality only calls it with a start different from exclude.
     */
    public int[][] getShortestPath(int[][] matrix, int start, int end, int exclude) {
        LinkedList<Integer> queue = new LinkedList<>();
        HashSet<Integer> visited = new HashSet<>();
        int[][] path = new int[size][size];
        queue.add(start);
        while (!queue.isEmpty()) {
            int current = queue.poll();
            if (current == end) {
                break; 
            }
            for (int i = 0; i < size; i++) {
                if (matrix[current][i] == 1 && !visited.contains(i) && i != exclude) {
                    queue.add(i);
                    visited.add(i);
                    path[current][i] = 1;
                }
            }
        }
        return path;
    }
    
    /**
     * Power iteration on the directed matrix. Each round gives node i 0.15 plus 0.85 times the
     * sum, over nodes j with an arc to i, of j's rank divided by j's out-degree. All ranks are
     * then rescaled to sum to 1, and rounds repeat until the summed absolute change is below
     * 0.0001.
     */
    public double[] getPageRank() {
        // Ranks start at 0, so the first round gives every node 0.15 and the rescale makes each
        // 1/size, e.g. 0.2 for the five sample nodes.
        double[] pageRank = new double[size];
        int[][] matrix = getAdjacencyMatrix();
        double dampingFactor = 0.85;
        double diff;
        do {
            double[] temp = new double[size];
            double sum = 0;
            for (int i = 0; i < size; i++) {
                double rank = 0;
                for (int j = 0; j < size; j++) {
                    // Out-degree is at least 1 here because matrix[j][i] is set, so the division
                    // is defined; it is recounted for every i.
                    if (matrix[j][i] == 1) {
                        int degree = 0;
                        for (int k = 0; k < size; k++) {
                            degree += matrix[j][k];
                        }
                        rank += pageRank[j] / degree;
                    }
                }
                temp[i] = (1 - dampingFactor) + dampingFactor * rank;
                sum += temp[i];
            }
            diff = 0;
            for (int i = 0; i < size; i++) {
                diff += Math.abs(pageRank[i] - temp[i] / sum);
                pageRank[i] = temp[i] / sum;
            }
        } while (!(diff < 0.0001));
        return pageRank;
    }
    
    /**
     * On the directed matrix, counts for node i the targets j of its arcs whose own outgoing arcs,
     * ignoring any back to i, lead to exactly one node; e.g. arcs A to B and B to C give A a count
     * of 1.
     */
    public int[] getBoundarySpanner() {
        int[] boundary = new int[size];
        int[][] matrix = getAdjacencyMatrix();
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (matrix[i][j] == 1) {
                    int degree = 0;
                    for (int k = 0; k < size; k++) {
                        if (matrix[j][k] == 1 && k != i) {
                            degree++;
                        }
                    }
                    if (degree == 1) {
                        boundary[i]++;
                    }
                }
            }
        }
        return boundary;
    }
    
    public void printMatrix(int[][] matrix) {
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                System.out.print(matrix[i][j]);
            }
            System.out.println();
        }
    }
    
    /**
     * Labels each value by its index through indexNode, so the array must follow the constructor's
     * node order.
     */
    public void printArray(int[] array) {
        for (int i = 0; i < array.length; i++) {
            System.out.println(indexNode.get(i) + " : " + array[i]);
        }
    }
    
    public void printArray(double[] array) {
        for (int i = 0; i < array.length; i++) {
            System.out.println(indexNode.get(i) + " : " + array[i]);
        }
    }
    
    public static void main(String[] args) {
        String[] nodes = {"A", "B", "C", "D", "E"};
        String[][] arcs = {
            {"A", "B"},
            {"A", "C"},
            {"B", "C"},
            {"B", "D"},
            {"C", "D"},
            {"C", "E"},
            {"D", "E"}
        };
        Centralities centralities = new Centralities(nodes, arcs);
        System.out.println("Degrees:");
        int[] degrees = centralities.getDegrees();
        centralities.printArray(degrees);
        System.out.println("Closeness Centrality:");
        double[] closenessCentrality = centralities.getClosenessCentrality();
        centralities.printArray(closenessCentrality);
        System.out.println("Betweenness Centrality:");
        double[] betweennessCentrality = centralities.getBetweennessCentrality();
        centralities.printArray(betweennessCentrality);
        System.out.println("Page Rank:");
        double[] pageRank = centralities.getPageRank();
        centralities.printArray(pageRank);
        System.out.println("Boundary Spanner:");
        int[] boundarySpanner = centralities.getBoundarySpanner();
        centralities.printArray(boundarySpanner);
    }
}
