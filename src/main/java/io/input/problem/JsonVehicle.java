/*
 * Describes one vehicle and builds the solver objects for it. findStartNode and findEndNode each
 * make a TimeWindowNode at the vehicle's start or end address, with all-zero pickup and delivery
 * vectors of the given length, a single time window parsed from earliest_start and latest_end
 * through the command's Setting, and zero service time. convert looks up the vehicle's type by
 * type_id and builds a Vehicle, marking a vehicle that does not return by passing -1 as its end
 * depot while still passing the real end depot id. Node ids and depot ids are chosen by the
 * caller.
 */
package io.input.problem;

import io.configuration.Setting;
import io.input.command.Command;

import java.util.Map;

import jvrp.core.Address;
import jvrp.core.Vehicle;
import jvrp.core.VehicleType;
import jvrp.encodings.node.TimeWindowNode;

public class JsonVehicle {
    private String id;
    private String type_id;
    private JsonAddressID start_address;
    private JsonAddressID end_address;
    private String earliest_start;
    private String latest_end;
    /**
     * As a primitive this defaults to false until set, and convert then treats the vehicle as not
     * returning to a depot.
     */
    private boolean return_to_depot;
    /**
     * Defaults to 0.0 until set and is handed to Vehicle unchanged.
     */
    private double same_loc_service_time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public JsonAddressID getStart_address() {
        return start_address;
    }

    public void setStart_address(JsonAddressID start_address) {
        this.start_address = start_address;
    }

    public JsonAddressID getEnd_address() {
        return end_address;
    }

    public void setEnd_address(JsonAddressID end_address) {
        this.end_address = end_address;
    }

    public String getEarliest_start() {
        return earliest_start;
    }

    public void setEarliest_start(String earliest_start) {
        this.earliest_start = earliest_start;
    }

    public String getLatest_end() {
        return latest_end;
    }

    public void setLatest_end(String latest_end) {
        this.latest_end = latest_end;
    }

    public boolean isReturn_to_depot() {
        return return_to_depot;
    }

    public void setReturn_to_depot(boolean return_to_depot) {
        this.return_to_depot = return_to_depot;
    }

    public double getSame_loc_service_time() {
        return same_loc_service_time;
    }

    public void setSame_loc_service_time(double same_loc_service_time) {
        this.same_loc_service_time = same_loc_service_time;
    }

    public TimeWindowNode findStartNode(int nodeID, Map<String, Address> addressMap, int loadLen, Command cmd) {
        // If the start address id is not in the map, address is null and that null goes into the
        // node; a null start_address throws a NullPointerException here.
        Address address = addressMap.get(start_address.getId());
        // Fresh arrays hold zeros, so the depot node neither picks up nor delivers; loadLen 2, for
        // example, gives [0.0, 0.0] for both.
        double[] pickup = new double[loadLen];
        double[] delivery = new double[loadLen];

        Setting setting = cmd.getSetting();

        // currently one time window (e.g. from depot)
        double[] readyTime = new double[]{setting.parseStartTime(earliest_start)};
        // The single window spans the vehicle's whole shift, from the parsed earliest start to the
        // parsed latest end.
        double[] dueTime = new double[]{setting.parseEndTime(latest_end)};

        // No service time is charged at the start node.
        double serviceTime = 0;

        return new TimeWindowNode(nodeID, address, pickup, delivery, readyTime, dueTime, serviceTime);
    }

    public TimeWindowNode findEndNode(int nodeID, Map<String, Address> addressMap, int loadLen, Command cmd) {
        // The end node differs from the start node only in its address and node id; its window
        // comes from the same earliest_start and latest_end, so both nodes get identical windows.
        Address address = addressMap.get(end_address.getId());
        double[] pickup = new double[loadLen];
        double[] delivery = new double[loadLen];

        Setting setting = cmd.getSetting();

        // currently one time window (e.g. from depot)
        double[] readyTime = new double[]{setting.parseStartTime(earliest_start)};
        double[] dueTime = new double[]{setting.parseEndTime(latest_end)};

        double serviceTime = 0;

        return new TimeWindowNode(nodeID, address, pickup, delivery, readyTime, dueTime, serviceTime);
    }

    public Vehicle convert(int startDepotID, int endDepotID, Map<String, VehicleType> vehicleTypeMap, int numVehs) {
        // An unknown type_id gives a null vehType, which is passed on to Vehicle as it is.
        VehicleType vehType = vehicleTypeMap.get(type_id);
        // The real end depot id is copied before endDepotID may be overwritten; for example, with
        // endDepotID 5 and return_to_depot false, Vehicle receives -1 and 5.
        int actualEndDepotID = endDepotID;
        // -1 marks a vehicle that does not return to the depot
        if(!return_to_depot)
            endDepotID = -1;

        return new Vehicle(id, vehType, startDepotID, endDepotID, actualEndDepotID, numVehs, same_loc_service_time);
    }
}
