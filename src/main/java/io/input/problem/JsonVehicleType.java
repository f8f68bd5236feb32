/*
 * Holds one vehicle type's capacity vector and four cost rates, converts them into a core
 * VehicleType, and prints them for logging. When convert is called with useCapacity false, it sets
 * every capacity entry to Double.MAX_VALUE in place, so no load can exceed it. Because the stored
 * array itself is changed, later calls to getCapacity or toString show Double.MAX_VALUE and the
 * values that were set are gone.
 */
package io.input.problem;

import java.util.Arrays;

import jvrp.core.VehicleType;

public class JsonVehicleType {
    private String id;
    /**
     * The length of capacity is whatever was set; nothing here checks it against the load vectors
     * of other objects.
     */
    private double[] capacity;
    private double fixed_costs;
    private double distance_dependent_costs;
    private double time_dependent_costs;
    private double waiting_time_dependent_costs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double[] getCapacity() {
        return capacity;
    }

    public void setCapacity(double[] capacity) {
        this.capacity = capacity;
    }

    public double getFixed_costs() {
        return fixed_costs;
    }

    public void setFixed_costs(double fixed_costs) {
        this.fixed_costs = fixed_costs;
    }

    public double getDistance_dependent_costs() {
        return distance_dependent_costs;
    }

    public void setDistance_dependent_costs(double distance_dependent_costs) {
        this.distance_dependent_costs = distance_dependent_costs;
    }

    public double getTime_dependent_costs() {
        return time_dependent_costs;
    }

    public void setTime_dependent_costs(double time_dependent_costs) {
        this.time_dependent_costs = time_dependent_costs;
    }

    public double getWaiting_time_dependent_costs() {
        return waiting_time_dependent_costs;
    }

    public void setWaiting_time_dependent_costs(double waiting_time_dependent_costs) {
        this.waiting_time_dependent_costs = waiting_time_dependent_costs;
    }

    public VehicleType convert(boolean useCapacity) {
        if(!useCapacity) {
            // With useCapacity false, a null capacity throws a NullPointerException here; with
            // useCapacity true, capacity is passed on without being read.
            for (int i = 0; i < capacity.length; i++)
                capacity[i] = Double.MAX_VALUE;
        }

        // The same capacity array object goes into VehicleType, so later changes to it through
        // this object reach that VehicleType too.
        return new VehicleType(id, capacity, fixed_costs, distance_dependent_costs, time_dependent_costs,
            waiting_time_dependent_costs);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the capacity contents, for example [10.0, 5.0], rather than the
        // array's identity; the id is printed without quotes.
        return "VehicleType{" +
            "id=" + id +
            ", capacity=" + Arrays.toString(capacity) +
            ", fixed_costs=" + fixed_costs +
            ", distance_dependent_costs=" + distance_dependent_costs +
            ", time_dependent_costs=" + time_dependent_costs +
            ", waiting_time_dependent_costs=" + waiting_time_dependent_costs +
            '}';
    }
}
