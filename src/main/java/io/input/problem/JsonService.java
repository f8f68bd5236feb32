/*
 * Holds one service job as read from the JSON input and turns it into a single TimeWindowNode for
 * the solver. The JSON reader fills the fields through the setters, and convert then reads them
 * together with the command's parse constraints. The type decides whether size becomes the pickup
 * or the delivery load, and whether this node or the depot is the pickup or delivery point. The
 * address id is looked up in the shared address map, and time windows, allowed vehicles and
 * priority are resolved from the command before the node is built.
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

public class JsonService {
    private String id;
    private String name;
    private double[] size;
    private String type;
    private JsonAddressID address;
    private double service_duration;
    /**
     * The single window and the array of windows are both handed to Utils, which works out the
     * ready and due times from them.
     */
    private JsonTimeWindow time_window;
    private JsonTimeWindow[] time_windows;
    private int priority;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JsonAddressID getAddress() {
        return address;
    }

    public void setAddress(JsonAddressID address) {
        this.address = address;
    }

    public double getService_duration() {
        return service_duration;
    }

    public void setService_duration(double service_duration) {
        this.service_duration = service_duration;
    }

    public JsonTimeWindow getTime_window() {
        return time_window;
    }

    public void setTime_window(JsonTimeWindow time_window) {
        this.time_window = time_window;
    }

    public JsonTimeWindow[] getTime_windows() {
        return time_windows;
    }

    public void setTime_windows(JsonTimeWindow[] time_windows) {
        this.time_windows = time_windows;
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
     * nodeID becomes the node's own id and, for a pickup or delivery, also its pickup or delivery
     * point. A null address, or an id not present in addressMap, gives the node a null address.
     */
    public TimeWindowNode convert(int nodeID, Map<String, Address> addressMap, Command cmd, TranslateAllowVehicle translateAllowVehicles) {
        Address nodeAddress = address == null ? null : addressMap.get(address.getId());

        double[] pickup = null;
        double[] delivery = null;

        // Both points start at the depot; only the branch that matches type moves one of them to
        // this node.
        int pickupAt = jvrp.util.Constants.PICKUP_DELIVERY_AT_DEPOT;
        int deliveryTo = jvrp.util.Constants.PICKUP_DELIVERY_AT_DEPOT;

        // type must not be null, and size must be set for these two types. A pickup carries size
        // as its pickup load and a zero delivery load of the same length; a delivery is the
        // mirror. Any other type leaves both loads null.
        if(type.equals("pickup")) {
            pickup = size;
            delivery = new double[pickup.length];

            pickupAt = nodeID;
        }else if(type.equals("delivery")) {
            delivery = size;
            pickup = new double[delivery.length];

            deliveryTo = nodeID;
        }

        double[] readyTime = Utils.findReadyTime(cmd, this.time_window, this.time_windows);
        double[] dueTime = Utils.findDueTime(cmd, this.time_window, this.time_windows);

        double serviceTime = service_duration;

        List<String> allowVeh;
        // When jobs are not restricted to specific vehicles, translate is given null instead of
        // this job's allowed_vehicles, so that list is ignored.
        if(!cmd.getParseConstraints().isRestrictJobsToSpecificVehicles())
            allowVeh = translateAllowVehicles.translate(null);
        else
            allowVeh = translateAllowVehicles.translate(allowed_vehicles);

        int pri = priority;
        // With priority jobs turned off, every service gets the configured default priority
        // instead of its own.
        if(!cmd.getParseConstraints().isPriorityJob())
            pri = Constants.DEFAULT_PRIORITY;

        TimeWindowNode node = new TimeWindowNode(nodeID, nodeAddress, pickup, delivery,
            readyTime, dueTime, serviceTime, pickupAt, deliveryTo, pri, allowVeh);

        node.setJobId(id);
        node.setJobType(type);
        node.setJobProp("service");

        // Moves each due time earlier by the service time, so service that starts by the new due
        // time still ends by the old one. For example, a due time of 600 with a service time of 30
        // becomes 570. This applies only to pickup and delivery types and changes the node's
        // windows in place.
        if(cmd.getParseConstraints().isCompletedBeforeDueTime() && (type.equals("pickup") || type.equals("delivery"))) {
            for (TimeWindow tw : node.getTimeWindow()) {
                double ndt = tw.getDueTime() - node.getServiceTime();
                tw.setDueTime(ndt);
            }
        }

        return node;
    }
}
