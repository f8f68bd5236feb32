/*
 * Holds one stop of a route for JSON output. It stores the arrival and leave times as preformatted
 * strings, distance and transport time both for the last leg and as running totals along the
 * route, and the load per dimension before and after service. The class only stores values, which
 * WriteSolutionJson computes. Gson writes each field under its own name, so renaming a field
 * changes the output key.
 */
package io.output.solution;

import java.util.Arrays;

public class JsonAct {
    private String type;
    private String job_prop;
    private String job_id;
    private String arr_time;
    private String end_time;
    private double waiting_time;
    /**
     * Running distance from the route start through this stop, while last_distance is only the leg
     * from the previous stop.
     */
    private double distance;
    private double last_distance;
    /**
     * last_transport_time is the leg's travel time and transport_time is the running total, which
     * WriteSolutionJson reads back to seed the next stop.
     */
    private double last_transport_time;
    private double transport_time;

    /**
     * Both arrays have one entry per load dimension. load_before equals load_after minus the
     * stop's pickup plus its delivery.
     */
    private double []load_before;
    private double []load_after;

    /**
     * Has the same length as the load arrays, and WriteSolutionJson fills it with zeros.
     */
    private double []capacity_violation_after;

    /**
     * Creates an empty instance, for Gson when reading JSON or for filling through the setters.
     */
    public JsonAct() {}

    // Constructor by field
    public JsonAct(String type, String job_prop, String job_id, String arr_time,
                   String end_time, double waiting_time, double distance,
                   double last_distance, double last_transport_time,
                   double transport_time, double []load_before, double []load_after,
                   double []capacity_violation_after) {
        // The arrays are stored by reference, so later changes to the caller's arrays show up here
        // and in the JSON.
        this.type = type;
        this.job_prop = job_prop;
        this.job_id = job_id;
        this.arr_time = arr_time;
        this.end_time = end_time;
        this.waiting_time = waiting_time;
        this.distance = distance;
        this.last_distance = last_distance;
        this.last_transport_time = last_transport_time;
        this.transport_time = transport_time;

        this.load_before = load_before;
        this.load_after = load_after;
        this.capacity_violation_after = capacity_violation_after;
    }

    /* Getters and Setters */

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJob_prop() {
        return job_prop;
    }

    public void setJob_prop(String job_prop) {
        this.job_prop = job_prop;
    }

    public String getJob_id() {
        return job_id;
    }

    public void setJob_id(String job_id) {
        this.job_id = job_id;
    }

    public String getArr_time() {
        return arr_time;
    }

    public void setArr_time(String arr_time) {
        this.arr_time = arr_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public double getWaiting_time() {
        return waiting_time;
    }

    public void setWaiting_time(double waiting_time) {
        this.waiting_time = waiting_time;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getLast_distance() {
        return last_distance;
    }

    public void setLast_distance(double last_distance) {
        this.last_distance = last_distance;
    }

    public double getLast_transport_time() {
        return last_transport_time;
    }

    public void setLast_transport_time(double last_transport_time) {
        this.last_transport_time = last_transport_time;
    }

    public double getTransport_time() {
        return transport_time;
    }

    public void setTransport_time(double transport_time) {
        this.transport_time = transport_time;
    }

    public double[] getLoad_before() {
        return load_before;
    }

    public void setLoad_before(double[] load_before) {
        this.load_before = load_before;
    }

    public double[] getLoad_after() {
        return load_after;
    }

    public void setLoad_after(double[] load_after) {
        this.load_after = load_after;
    }

    public double[] getCapacity_violation_after() {
        return capacity_violation_after;
    }

    public void setCapacity_violation_after(double[] capacity_violation_after) {
        this.capacity_violation_after = capacity_violation_after;
    }

    /**
     * Arrays.toString prints the array contents and prints null for a missing array, so this also
     * works on a partly filled instance.
     */
    @Override
    public String toString() {
        return "Act{" +
                "type=" + type +
                ", job_prop=" + job_prop +
                ", job_id=" + job_id +
                ", arr_time=" + arr_time +
                ", end_time=" + end_time +
                ", waiting_time=" + waiting_time +
                ", distance=" + distance +
                ", last_distance=" + last_distance +
                ", last_transport_time=" + last_transport_time +
                ", transport_time=" + transport_time +
                ", load_before=" + Arrays.toString(load_before) +
                ", load_after=" + Arrays.toString(load_after) +
                ", capacity_violation_after=" + Arrays.toString(capacity_violation_after) +
                '}';
    }
}
