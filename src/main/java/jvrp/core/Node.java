/*
 * Holds one depot or customer: an id, an address, per-dimension pickup and delivery amounts, the
 * ids of its job's pickup and delivery nodes, a priority and the ids of the vehicles it accepts.
 * Every constructor chains down to the full eight-argument one, which copies the two amount
 * arrays. The getters return the held arrays and list themselves, so changes made through them
 * reach the node. Job id, type and property are never set by a constructor; loaders such as
 * Problem set them afterwards. Copying is left to subclasses through deepCopy.
 */
package jvrp.core;

import java.util.List;

import jvrp.util.Constants;

/**
 * A depot or a customer: address, pickup and delivery amounts, the nodes of
 * its job's pickup and delivery, priority and allowed vehicles.
 */
public abstract class Node {
    protected int idx;
    protected Address address;
    protected double[] pickup;
    protected double[] delivery;
    /**
     * Only the no-argument constructor keeps these defaults; every other constructor overwrites
     * both fields.
     */
    protected int pickupAt = Constants.PICKUP_DELIVERY_AT_DEPOT;
    protected int deliveryTo = Constants.PICKUP_DELIVERY_AT_DEPOT;
    protected int priority;
    protected List<String> allowVehID;

    private String jobId;
    private String jobType;
    private String jobProp;

    public Node() {
    }

    public Node(int id, double x, double y, double[] pickup, double[] delivery) {
        this(id, new Address(null, null, x, y), pickup, delivery);
    }

    public Node(int id, String postalCode, double x, double y, double[] pickup, double[] delivery) {
        this(id, new Address(null, postalCode, x, y), pickup, delivery);
    }

    public Node(int id, String postalCode, double x, double y, double[] pickup, double[] delivery,
            int pickupAt, int deliveryTo, int priority, List<String> allowVehID) {
        this(id, new Address(null, postalCode, x, y), pickup, delivery, pickupAt, deliveryTo, priority, allowVehID);
    }

    public Node(int id, Address address, double[] pickup, double[] delivery) {
        // Both links are set to -1, so Utils.getPickupDelivery treats the node as a single-node
        // job. A null vehicle list is later filled with every vehicle by
        // Problem.updateAllowVehicle.
        this(id, address, pickup, delivery, -1, -1, 0, null);
    }

    public Node(int id, Address address, double[] pickup, double[] delivery,
            int pickupAt, int deliveryTo, int priority, List<String> allowVehID) {
        this.idx = id;
        this.address = address;
        // Cloning means later writes to the caller's arrays don't change the node; a null array
        // throws NullPointerException here.
        this.pickup = pickup.clone();
        this.delivery = delivery.clone();
        this.pickupAt = pickupAt;
        this.deliveryTo = deliveryTo;
        this.priority = priority;
        // The list is stored as passed, not copied, so the caller and the node share it.
        this.allowVehID = allowVehID;
    }

    public abstract Node deepCopy();

    public int getIdx() {
        return idx;
    }

    public Address getAddress() {
        return address;
    }

    public double[] getPickup() {
        return pickup;
    }

    public double[] getDelivery() {
        return delivery;
    }

    public int getPickupAt() {
        return pickupAt;
    }

    public int getDeliveryTo() {
        return deliveryTo;
    }

    public int getPriority() {
        return priority;
    }

    public List<String> getAllowVehID() {
        return allowVehID;
    }

    public void setAllowVehID(List<String> allowVehID) {
        this.allowVehID = allowVehID;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getJobProp() {
        return jobProp;
    }

    public void setJobProp(String jobProp) {
        this.jobProp = jobProp;
    }
}
