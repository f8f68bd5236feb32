/*
 * Immutable pair of a travel distance and a travel time, stored for each ordered node pair in a
 * cost matrix.
 */
package jvrp.util;

/**
 * Travel distance and time between two nodes.
 */
public class Cost {
    private final double distance;
    private final double time;

    public Cost(double distance, double time) {
        this.distance = distance;
        this.time = time;
    }

    public double getDistance() {
        return distance;
    }

    public double getTime() {
        return time;
    }
}
