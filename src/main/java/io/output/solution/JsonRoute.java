/*
 * Holds one route's summary for JSON output: the vehicle, fixed and variable cost, distance, stop
 * count, formatted start and end times, transport time, vehicle capacity and the ordered stops.
 * Gson uses the field names as JSON keys.
 */
package io.output.solution;

import java.util.Arrays;

public class JsonRoute {
    private String vehicle_id;
    private double fixed_costs;
    private double variable_costs;
    private double distance;
    /**
     * Set from the route's customer count.
     */
    private int no_activities;
    private String start_time; // ready time of the start depot
    // final return to the depot
    private String end_time;
    private double transport_time; // driving time
    /**
     * Filled with the vehicle's capacity array, not with a peak load reached on the route.
     */
    private double []max_load;
    /**
     * Holds the stops in visiting order. WriteSolutionJson builds the route with null here and
     * attaches the array afterwards with setAct.
     */
    private JsonAct []act;
    /**
     * Position of the route in the solution's route list, which is also its index in the routes
     * array of JsonSolution.
     */
    private int id;

    public JsonRoute() {}

    // Constructor by field
    public JsonRoute(String vehicle_id, double fixed_costs, double variable_costs, double distance,
                     int no_activities, String start_time, String end_time, double transport_time,
                     double []max_load, JsonAct []act, int id) {
        // The arrays are kept by reference.
        this.vehicle_id = vehicle_id;
        this.fixed_costs = fixed_costs;
        this.variable_costs = variable_costs;
        this.distance = distance;
        this.no_activities = no_activities;
        this.start_time = start_time;
        this.end_time = end_time;
        this.transport_time = transport_time;
        this.max_load = max_load;
        this.act = act;
        this.id = id;
    }

    /* Getters and Setters */

    public String getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(String vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public double getFixed_costs() {
        return fixed_costs;
    }

    public void setFixed_costs(double fixed_costs) {
        this.fixed_costs = fixed_costs;
    }

    public double getVariable_costs() {
        return variable_costs;
    }

    public void setVariable_costs(double variable_costs) {
        this.variable_costs = variable_costs;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getNo_activities() {
        return no_activities;
    }

    public void setNo_activities(int no_activities) {
        this.no_activities = no_activities;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public double getTransport_time() {
        return transport_time;
    }

    public void setTransport_time(double transport_time) {
        this.transport_time = transport_time;
    }

    public double[] getMax_load() {
        return max_load;
    }

    public void setMax_load(double[] max_load) {
        this.max_load = max_load;
    }

    public JsonAct[] getAct() {
        return act;
    }

    public void setAct(JsonAct[] act) {
        this.act = act;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * act is printed through the toString of each JsonAct, so the text nests every stop.
     */
    @Override
    public String toString() {
        return "Route{" +
                "vehicle_id=" + vehicle_id +
                ", fixed_costs=" + fixed_costs +
                ", variable_costs=" + variable_costs +
                ", distance=" + distance +
                ", no_activities=" + no_activities +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", transport_time=" + transport_time +
                ", max_load=" + Arrays.toString(max_load) +
                ", act=" + Arrays.toString(act) +
                ", id=" + id +
                '}';
    }
}
