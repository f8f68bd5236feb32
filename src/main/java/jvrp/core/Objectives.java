/*
 * Holds the vehicle count, total distance and per-dimension load of a route or solution, which
 * callers build up by adding deltas. Load arrays are cloned on the way in through setLoad, but
 * getLoad and addLoad work on the held array itself.
 */
package jvrp.core;

/**
 * Objective values of a route or of a solution.
 */
public abstract class Objectives {
    private int numOfVehicles;
    private double distance;
    private double[] load;

    public Objectives() {
    }

    public Objectives(int numOfVehicles, double distance, double[] load) {
        setValues(numOfVehicles, distance, load);
    }

    /**
     * Goes through setLoad, so the new object gets its own clone of the load and shares nothing
     * with the source.
     */
    public Objectives(Objectives objectives) {
        setValues(objectives.numOfVehicles, objectives.distance, objectives.load);
    }

    public abstract Objectives deepCopy();

    public int getNumOfVehicles() {
        return numOfVehicles;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double[] getLoad() {
        return load;
    }

    public void setLoad(double[] load) {
        // A null load stays null; any other array is cloned.
        this.load = load == null ? null : load.clone();
    }

    public void setValues(int numOfVehicles, double distance, double[] load) {
        this.numOfVehicles = numOfVehicles;
        this.distance = distance;
        setLoad(load);
    }

    public void addNumOfVehicles(int delta) {
        this.numOfVehicles += delta;
    }

    public void addDistance(double delta) {
        this.distance += delta;
    }

    /**
     * Walks the argument's length and adds when add is true, otherwise subtracts: load {5, 2} with
     * {1, 1} and add false becomes {4, 1}.
     */
    public void addLoad(double[] load, boolean add) {
        for (int i = 0; i < load.length; i++) {
            this.load[i] += add ? load[i] : -load[i];
        }
    }

    @Override
    public String toString() {
        // toString prints the sum over all load dimensions, and 0.0 when there is no load.
        double sumLoad = 0;
        if (this.load != null)
            for (double l : this.load) sumLoad += l;
        return String.format("veh = %d\tdist = %.1f\tload = %.1f", numOfVehicles, distance, sumLoad);
    }
}
