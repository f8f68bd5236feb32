/*
 * Holds a vehicle class: an optional id, a capacity vector with one entry per load dimension, and
 * four cost rates for fixed cost, distance, time and waiting time. All three constructors clone
 * the capacity array, so a caller's array is never shared. getCapacity and setCapacity pass the
 * array by reference.
 */
package jvrp.core;

import java.util.Arrays;

public class VehicleType {
    private String id;
    private double[] capacity;
    private double fixed_costs;
    private double distance_dependent_costs; // cost per unit of distance
    private double time_dependent_costs;
    private double waiting_time_dependent_costs;

    /**
     * Leaves id null and all four cost rates at 0; capacity must not be null.
     */
    public VehicleType(double[] capacity) {
        this.capacity = capacity.clone();
    }

    public VehicleType(String id, double[] capacity, double fixedCost, double distanceCost, double timeCost, double waitingTimeCost) {
        this.id = id;
        this.capacity = capacity.clone();
        this.fixed_costs = fixedCost;
        this.distance_dependent_costs = distanceCost;
        this.time_dependent_costs = timeCost;
        this.waiting_time_dependent_costs = waitingTimeCost;
    }

    /**
     * Gives an independent copy and is used by Vehicle's copy constructor; vehType and its
     * capacity must not be null.
     */
    public VehicleType(VehicleType vehType) {
        this.id = vehType.id;
        this.capacity = vehType.capacity.clone();
        this.fixed_costs = vehType.fixed_costs;
        this.distance_dependent_costs = vehType.distance_dependent_costs;
        this.time_dependent_costs = vehType.time_dependent_costs;
        this.waiting_time_dependent_costs = vehType.waiting_time_dependent_costs;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returned by reference; Vehicle.setCapacity writes into this array in place.
     */
    public double[] getCapacity() {
        return capacity;
    }
    
    /**
     * Unlike the constructors, keeps the caller's array without cloning, so later edits by the
     * caller change this type.
     */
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

    @Override
    public String toString() {
        return "VehicleType{" + "id=" + id + ", capacity=" + Arrays.toString(capacity) + ", fixed_costs=" + fixed_costs + ", distance_dependent_costs=" + distance_dependent_costs + ", time_dependent_costs=" + time_dependent_costs + ", waiting_time_dependent_costs=" + waiting_time_dependent_costs + '}';
    }
}
