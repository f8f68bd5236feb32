/*
 * Immutable record of two node ids with a double value. Nothing here orders or compares pairs; it
 * only exposes the three fields through getters.
 */
package jvrp.metaheuristics.clarkeWright;

/**
 * Two node ids and the saving of joining them.
 */
public class NodePair {
    private final int node1;
    private final int node2;
    private final double value;

    public NodePair(int node1, int node2, double value) {
        this.node1 = node1;
        this.node2 = node2;
        this.value = value;
    }

    public int getNode1() {
        return node1;
    }

    public int getNode2() {
        return node2;
    }

    public double getValue() {
        return value;
    }
}
