/*
 * Holds the whole solution report that becomes the top-level JSON object. It carries cost and time
 * totals, pickup and delivery counts, route and unassigned-job counts, the engine name and run
 * duration, the routes and the unassigned job IDs. The optional fields at the end are never set by
 * WriteSolutionJson. Gson writes each field under its own name, so renaming a field changes the
 * output key.
 */
package io.output.solution;

import java.util.Arrays;

public class JsonSolution {
    /**
     * Sum over the routes of fixed plus variable cost, so it equals fix_costs + variable_costs up
     * to rounding.
     */
    private double costs;
    private double fix_costs;
    private double variable_costs;
    private double distance;
    /**
     * time is the solution's time objective, which the waiting, service and transport times split:
     * transport_time = time - waiting_time - service_time. For example, 300 - 40 - 60 = 200.
     */
    private double time;
    private double waiting_time;
    private double service_time;
    private double transport_time;

    /**
     * Only jobs typed exactly pickup or delivery are counted, so these two need not add up to the
     * number of served jobs.
     */
    private int no_pickups;
    private int no_deliveries;

    private int no_routes;
    /**
     * The constructor receives problem customers minus served customers. WriteSolutionJson then
     * overwrites it with the length of unassigned_jobs, which also includes the invalid nodes.
     */
    private int no_unassigned_jobs;
    /**
     * Set to the algorithm name passed to write, and calc_duration to the calculation time passed
     * with it, in whatever unit the caller uses.
     */
    private String engine;
    private double calc_duration;
    /**
     * Both are null right after WriteSolutionJson constructs the object, and are set afterwards
     * through setRoutes and setUnassigned_jobs.
     */
    private JsonRoute []routes;
    private String []unassigned_jobs;

    // Optional fields
    private String id;
    /**
     * WriteSolutionJson sets none of these. With its default Gson the null ones are left out of
     * the JSON, while no_ignored_jobs, a primitive, is written as 0.
     */
    private String constraints;
    private String calc_date;
    private String []ignored_jobs;
    private int no_ignored_jobs;
    private String []ignored_vehicles;

    /**
     * Gson uses a no-argument constructor, when one is present, to create instances while reading
     * JSON.
     */
    public JsonSolution() {}

    // Constructor by field
    public JsonSolution(double costs, double fix_costs, double variable_costs, double distance,
                        double time, double waiting_time, double service_time, double transport_time,
                        int no_pickups, int no_deliveries, int no_routes, int no_unassigned_jobs,
                        String engine, double calc_duration, JsonRoute []routes,
                        String []unassigned_jobs) {
        // The arrays are stored by reference.
        this.costs = costs;
        this.fix_costs = fix_costs;
        this.variable_costs = variable_costs;
        this.distance = distance;
        this.time = time;
        this.waiting_time = waiting_time;
        this.service_time = service_time;
        this.transport_time = transport_time;
        this.no_pickups = no_pickups;
        this.no_deliveries = no_deliveries;
        this.no_routes = no_routes;
        this.no_unassigned_jobs = no_unassigned_jobs;
        this.engine = engine;
        this.calc_duration = calc_duration;
        this.routes = routes;
        this.unassigned_jobs = unassigned_jobs;
    }

    /* Getters and Setters */

    public double getCosts() {
        return costs;
    }

    public void setCosts(double costs) {
        this.costs = costs;
    }

    public double getFix_costs() {
        return fix_costs;
    }

    public void setFix_costs(double fix_costs) {
        this.fix_costs = fix_costs;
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

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public double getWaiting_time() {
        return waiting_time;
    }

    public void setWaiting_time(double waiting_time) {
        this.waiting_time = waiting_time;
    }

    public double getService_time() {
        return service_time;
    }

    public void setService_time(double service_time) {
        this.service_time = service_time;
    }

    public double getTransport_time() {
        return transport_time;
    }

    public void setTransport_time(double transport_time) {
        this.transport_time = transport_time;
    }

    public int getNo_pickups() {
        return no_pickups;
    }

    public void setNo_pickups(int no_pickups) {
        this.no_pickups = no_pickups;
    }

    public int getNo_deliveries() {
        return no_deliveries;
    }

    public void setNo_deliveries(int no_deliveries) {
        this.no_deliveries = no_deliveries;
    }

    public int getNo_routes() {
        return no_routes;
    }

    public void setNo_routes(int no_routes) {
        this.no_routes = no_routes;
    }

    public int getNo_unassigned_jobs() {
        return no_unassigned_jobs;
    }

    /**
     * WriteSolutionJson calls this with the array's length right after setUnassigned_jobs, so the
     * count matches the written array.
     */
    public void setNo_unassigned_jobs(int no_unassigned_jobs) {
        this.no_unassigned_jobs = no_unassigned_jobs;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public double getCalc_duration() {
        return calc_duration;
    }

    public void setCalc_duration(double calc_duration) {
        this.calc_duration = calc_duration;
    }

    public JsonRoute[] getRoutes() {
        return routes;
    }

    public void setRoutes(JsonRoute[] routes) {
        this.routes = routes;
    }

    public String[] getUnassigned_jobs() {
        return unassigned_jobs;
    }

    public void setUnassigned_jobs(String[] unassigned_jobs) {
        this.unassigned_jobs = unassigned_jobs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConstraints() {
        return constraints;
    }

    public void setConstraints(String constraints) {
        this.constraints = constraints;
    }

    public String getCalc_date() {
        return calc_date;
    }

    public void setCalc_date(String calc_date) {
        this.calc_date = calc_date;
    }

    public String[] getIgnored_jobs() {
        return ignored_jobs;
    }

    public void setIgnored_jobs(String[] ignored_jobs) {
        this.ignored_jobs = ignored_jobs;
    }

    public int getNo_ignored_jobs() {
        return no_ignored_jobs;
    }

    public void setNo_ignored_jobs(int no_ignored_jobs) {
        this.no_ignored_jobs = no_ignored_jobs;
    }

    public String[] getIgnored_vehicles() {
        return ignored_vehicles;
    }

    public void setIgnored_vehicles(String[] ignored_vehicles) {
        this.ignored_vehicles = ignored_vehicles;
    }

    /**
     * Labels fix_costs as fixed_costs, so this text differs from the JSON key. It also prints
     * every route and stop through their own toString methods.
     */
    @Override
    public String toString() {
        return "Solution{" +
                "costs=" + costs +
                ", fixed_costs=" + fix_costs +
                ", variable_costs=" + variable_costs +
                ", distance=" + distance +
                ", time=" + time +
                ", waiting_time=" + waiting_time +
                ", service_time=" + service_time +
                ", transport_time=" + transport_time +
                ", no_pickups=" + no_pickups +
                ", no_deliveries=" + no_deliveries +
                ", no_routes=" + no_routes +
                ", no_unassigned_jobs=" + no_unassigned_jobs +
                ", engine=" + engine +
                ", calc_duration=" + calc_duration +
                ", routes=" + Arrays.toString(routes) +
                ", unassigned_jobs=" + Arrays.toString(unassigned_jobs) +
                ", id=" + id +
                ", constraints=" + constraints +
                ", calc_date=" + calc_date +
                ", ignored_jobs=" + Arrays.toString(ignored_jobs) +
                ", no_ignored_jobs=" + no_ignored_jobs +
                ", ignored_vehicles=" + Arrays.toString(ignored_vehicles) +
                '}';
    }
}
