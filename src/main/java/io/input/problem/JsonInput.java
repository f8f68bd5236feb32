/*
 * Holds one problem description as plain data: text metadata, arrays of vehicles, vehicle types,
 * services, shipments and addresses, and any solutions carried with the problem. Every member is a
 * private field with a matching getter and setter, and nothing here parses, checks or converts a
 * value. The underscored field and accessor names are kept as they stand.
 */
package io.input.problem;

import io.output.solution.JsonSolution;

public class JsonInput {
    private String name;
    /**
     * fleet_size is kept as text, not as a number or enum, so any meaning given to it is decided
     * by whoever reads it.
     */
    private String fleet_size;
    private String coord_mode;
    private String date_format;
    /**
     * Both dates stay as raw strings; date_format is stored beside them but is not applied to them
     * here.
     */
    private String created_date;
    private String modified_date;

    /**
     * Each array stays null until its setter is called, and each getter hands back the same array
     * it holds, so changing an element through a getter changes this object too.
     */
    private JsonVehicle[] vehicles;
    private JsonVehicleType[] vehicle_types;
    private JsonService[] services;
    private JsonShipment[] shipments;

    /**
     * Solutions use the output-side solution type, so one object can carry a problem together with
     * results already found for it.
     */
    private JsonSolution[] solutions;

    /**
     * Vehicles refer to addresses only by id, through JsonAddressID values that are resolved
     * against a map of Address objects.
     */
    private JsonAddress[] addresses;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFleet_size() {
        return fleet_size;
    }

    public void setFleet_size(String fleet_size) {
        this.fleet_size = fleet_size;
    }

    public String getCoord_mode() {
        return coord_mode;
    }

    public void setCoord_mode(String coord_mode) {
        this.coord_mode = coord_mode;
    }

    public String getDate_format() {
        return date_format;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getModified_date() {
        return modified_date;
    }

    public void setModified_date(String modified_date) {
        this.modified_date = modified_date;
    }

    public JsonVehicle[] getVehicles() {
        return vehicles;
    }

    public void setVehicles(JsonVehicle[] vehicles) {
        this.vehicles = vehicles;
    }

    public JsonVehicleType[] getVehicle_types() {
        return vehicle_types;
    }

    public void setVehicle_types(JsonVehicleType[] vehicle_types) {
        this.vehicle_types = vehicle_types;
    }

    public JsonService[] getServices() {
        return services;
    }

    public void setServices(JsonService[] services) {
        this.services = services;
    }

    public JsonShipment[] getShipments() {
        return shipments;
    }

    public void setShipments(JsonShipment[] shipments) {
        this.shipments = shipments;
    }

    public JsonSolution[] getSolutions() {
        return solutions;
    }

    public void setSolutions(JsonSolution[] solutions) {
        this.solutions = solutions;
    }

    public JsonAddress[] getAddresses() {
        return addresses;
    }

    public void setAddresses(JsonAddress[] addresses) {
        this.addresses = addresses;
    }
}
