/*
 * Holds one shipment as read from the JSON input: a load picked up at one address and delivered to
 * another, each with its own duration and time windows. findStartNode and findEndNode turn it into
 * two TimeWindowNodes that share the job id, priority and allowed vehicles and that point to each
 * other by id. The pickup node takes id n and names n + 1 as its delivery point. The delivery node
 * names the id just before its own as its pickup point, so callers must build the pair with
 * consecutive ids.
 */
package io.input.problem;

import io.configuration.Constants;
import io.input.TranslateAllowVehicle;
import io.input.command.Command;
import io.util.Utils;

import java.util.List;
import java.util.Map;

import jvrp.core.Address;
import jvrp.encodings.node.TimeWindow;
import jvrp.encodings.node.TimeWindowNode;

public class JsonShipment {

    private String id;
    private String name;
    /**
     * The load moved by the shipment. The pickup node carries it as its pickup load and the
     * delivery node as its delivery load, each with a zero array of the same length for the other
     * side.
     */
    private double[] size;

    private JsonAddressID pickup_address;
    private double pickup_duration;
    /**
     * The single pickup window and the array of pickup windows both go to Utils, which resolves
     * the pickup node's ready and due times from them.
     */
    private JsonTimeWindow pickup_time_window;
    private JsonTimeWindow[] pickup_time_windows;

    private JsonAddressID delivery_address;
    private double delivery_duration;
    /**
     * The delivery windows are resolved the same way for the delivery node.
     */
    private JsonTimeWindow delivery_time_window;
    private JsonTimeWindow[] delivery_time_windows;

    /**
     * Shared by both nodes; it is replaced by the default priority when the command turns priority
     * jobs off.
     */
    private int priority;

    /**
     * Shared by both nodes. It is translated only when the command restricts jobs to specific
     * vehicles; otherwise translate is given null.
     */
    private String[] allowed_vehicles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double[] getSize() {
        return size;
    }

    public void setSize(double[] size) {
        this.size = size;
    }

    public JsonAddressID getPickup_address() {
        return pickup_address;
    }

    public void setPickup_address(JsonAddressID pickup_address) {
        this.pickup_address = pickup_address;
    }

    public double getPickup_duration() {
        return pickup_duration;
    }

    public void setPickup_duration(double pickup_duration) {
        this.pickup_duration = pickup_duration;
    }

    public JsonTimeWindow getPickup_time_window() {
        return pickup_time_window;
    }

    public void setPickup_time_window(JsonTimeWindow pickup_time_window) {
        this.pickup_time_window = pickup_time_window;
    }

    public JsonTimeWindow[] getPickup_time_windows() {
        return pickup_time_windows;
    }

    public void setPickup_time_windows(JsonTimeWindow[] pickup_time_windows) {
        this.pickup_time_windows = pickup_time_windows;
    }

    public JsonAddressID getDelivery_address() {
        return delivery_address;
    }

    public void setDelivery_address(JsonAddressID delivery_address) {
        this.delivery_address = delivery_address;
    }

    public double getDelivery_duration() {
        return delivery_duration;
    }

    public void setDelivery_duration(double delivery_duration) {
        this.delivery_duration = delivery_duration;
    }

    public JsonTimeWindow getDelivery_time_window() {
        return delivery_time_window;
    }

    public void setDelivery_time_window(JsonTimeWindow delivery_time_window) {
        this.delivery_time_window = delivery_time_window;
    }

    public JsonTimeWindow[] getDelivery_time_windows() {
        return delivery_time_windows;
    }

    public void setDelivery_time_windows(JsonTimeWindow[] delivery_time_windows) {
        this.delivery_time_windows = delivery_time_windows;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String[] getAllowed_vehicles() {
        return allowed_vehicles;
    }

    public void setAllowed_vehicles(String[] allowed_vehicles) {
        this.allowed_vehicles = allowed_vehicles;
    }

    /**
     * Builds the pickup node at the pickup address, using the pickup duration and pickup windows.
     * A null pickup_address, or an id not present in addressMap, gives a null address. size must
     * be set, since its length sizes the zero delivery load.
     */
    public TimeWindowNode findStartNode(int nodeID, Map<String, Address> addressMap, Command cmd, TranslateAllowVehicle translateAllowVehicles) {
        // pickup node

        Address address = pickup_address == null ? null : addressMap.get(pickup_address.getId());

        double[] pickup = size;
        double[] delivery = new double[size.length];

        double[] readyTime = Utils.findReadyTime(cmd, pickup_time_window, pickup_time_windows);
        double[] dueTime = Utils.findDueTime(cmd, pickup_time_window, pickup_time_windows);

        double serviceTime = pickup_duration;

        // Links the pair by id: with nodeID 7 the pickup point is 7 and the delivery point is 8,
        // so 8 must be the id later passed to findEndNode.
        int pickupAt = nodeID;
        int deliveryTo = nodeID + 1;

        int pri = priority;
        if(!cmd.getParseConstraints().isPriorityJob())
            pri = Constants.DEFAULT_PRIORITY;

        List<String> allowVeh;
        if(!cmd.getParseConstraints().isRestrictJobsToSpecificVehicles())
            allowVeh = translateAllowVehicles.translate(null);
        else
            allowVeh = translateAllowVehicles.translate(allowed_vehicles);

        TimeWindowNode node = new TimeWindowNode(nodeID, address, pickup, delivery,
                readyTime, dueTime, serviceTime, pickupAt, deliveryTo, pri, allowVeh);

        node.setJobId(id);
        node.setJobType("pickup");
        node.setJobProp("shipment");

        if(cmd.getParseConstraints().isCompletedBeforeDueTime() && node.getJobType().equals("delivery")) {
            for (TimeWindow tw : node.getTimeWindow()) {
                double ndt = tw.getDueTime() - node.getServiceTime();
                tw.setDueTime(ndt);
            }
        }

        return node;
    }

    /**
     * Builds the delivery node at delivery_address from the delivery duration and delivery
     * windows, mirroring findStartNode with the two loads swapped.
     */
    public TimeWindowNode findEndNode(int nodeID, Map<String, Address> addressMap, Command cmd, TranslateAllowVehicle translateAllowVehicles) {
        // delivery node

        Address address = delivery_address == null ? null : addressMap.get(delivery_address.getId());

        double[] pickup = new double[size.length];
        double[] delivery = size;

        double[] readyTime = Utils.findReadyTime(cmd, delivery_time_window, delivery_time_windows);
        double[] dueTime = Utils.findDueTime(cmd, delivery_time_window, delivery_time_windows);

        double serviceTime = delivery_duration;

        // Assumes the pickup node was given the previous id; with nodeID 8, the pickup point is 7.
        int pickupAt = nodeID - 1;
        int deliveryTo = nodeID;

        int pri = priority;
        if(!cmd.getParseConstraints().isPriorityJob())
            pri = Constants.DEFAULT_PRIORITY;

        List<String> allowVeh;
        if(!cmd.getParseConstraints().isRestrictJobsToSpecificVehicles())
            allowVeh = translateAllowVehicles.translate(null);
        else
            allowVeh = translateAllowVehicles.translate(allowed_vehicles);

        TimeWindowNode node = new TimeWindowNode(nodeID, address, pickup, delivery,
                readyTime, dueTime, serviceTime, pickupAt, deliveryTo, pri, allowVeh);

        node.setJobId(id);
        node.setJobType("delivery");
        node.setJobProp("shipment");

        // The job type was just set to delivery, so only the command flag decides this. Each due
        // time drops by the delivery duration; for example, a due time of 900 with a duration of
        // 20 becomes 880, so the delivery finishes within the window.
        if(cmd.getParseConstraints().isCompletedBeforeDueTime() && node.getJobType().equals("delivery")) {
            for (TimeWindow tw : node.getTimeWindow()) {
                double ndt = tw.getDueTime() - node.getServiceTime();
                tw.setDueTime(ndt);
            }
        }

        return node;
    }
}
