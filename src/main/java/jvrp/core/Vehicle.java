/*
 * Describes one vehicle, or a group of numVehs identical ones, for routing: an id, a VehicleType
 * holding its capacity vector, start, end and actual-end depot ids, a service time at the same
 * location, and a tire label that is always VAN or MOTORBIKE. Constructors that take a capacity
 * array wrap it in a fresh VehicleType. Those that take a VehicleType keep the given object, so
 * several vehicles can share one type. The copy constructor and deepCopy duplicate the type and
 * its capacity array, so later capacity edits on the copy do not reach the source.
 */
package jvrp.core;

public class Vehicle {
    private String id;
    private VehicleType vehicleType;
    private int startID;
    private int endID;
    private int actualEndID;
    private int numVehs;
    private double serviceTimeSameLoc;
    private String tire;

    /**
     * With a null capacity, vehicleType stays null until setVehicleType is called, and
     * getCapacity, setCapacity and toString then throw a NullPointerException. Depot ids default
     * to -1 here, while numVehs and serviceTimeSameLoc default to 0.
     */
    public Vehicle(String id, double[] capacity) {
        this.id = id;
        if (capacity != null) 
            this.vehicleType = new VehicleType(capacity);
        this.startID = -1;
        this.endID = -1;
        this.actualEndID = -1;
        this.tire = "MOTORBIKE";
    }

    public Vehicle(String id, double[] capacity, int startDepotID, int endDepotID, int actualEndDepotID) {
        this.id = id;
        if (capacity != null)
            this.vehicleType = new VehicleType(capacity);
        this.startID = startDepotID;
        this.endID = endDepotID;
        this.actualEndID = actualEndDepotID;
        this.tire = "MOTORBIKE";
    }

    public Vehicle(String id, double[] capacity, int startDepotID, int endDepotID, int actualEndDepotID, int numVehs) {
        this.id = id;
        if (capacity != null)
            this.vehicleType = new VehicleType(capacity);
        this.startID = startDepotID;
        this.endID = endDepotID;
        this.actualEndID = actualEndDepotID;
        this.numVehs = numVehs;
        this.tire = "MOTORBIKE";
    }

    public Vehicle(String id, double[] capacity, int startDepotID, int endDepotID, int actualEndDepotID, int numVehs, double serviceTimeSameLoc) {
        this.id = id;
        if (capacity != null)
            this.vehicleType = new VehicleType(capacity);
        this.startID = startDepotID;
        this.endID = endDepotID;
        this.actualEndID = actualEndDepotID;
        this.numVehs = numVehs;
        this.serviceTimeSameLoc = serviceTimeSameLoc;
        this.tire = "MOTORBIKE";
    }

    /**
     * Stores vehType by reference, so a capacity change made through setCapacity on one vehicle
     * shows up in every vehicle built with the same VehicleType.
     */
    public Vehicle(String id, VehicleType vehType, int startDepotID, int endDepotID, int actualEndDepotID, int numVehs) {
        this.id = id;
        this.vehicleType = vehType;
        this.startID = startDepotID;
        this.endID = endDepotID;
        this.actualEndID = actualEndDepotID;
        this.numVehs = numVehs;
        this.tire = "MOTORBIKE";
    }

    public Vehicle(String id, VehicleType vehType, int startDepotID, int endDepotID, int actualEndDepotID, int numVehs, double serviceTimeSameLoc) {
        this.id = id;
        this.vehicleType = vehType;
        this.startID = startDepotID;
        this.endID = endDepotID;
        this.actualEndID = actualEndDepotID;
        this.numVehs = numVehs;
        this.serviceTimeSameLoc = serviceTimeSameLoc;
        this.tire = "MOTORBIKE";
    }

    public Vehicle(Vehicle vehicle) {
        this.id = vehicle.id;
        // The null check lets a vehicle built with a null capacity still be copied; otherwise the
        // type and its capacity array are duplicated.
        this.vehicleType = vehicle.vehicleType == null ? null : new VehicleType(vehicle.getVehicleType());
        this.startID = vehicle.startID;
        this.endID = vehicle.endID;
        this.actualEndID = vehicle.actualEndID;
        this.numVehs = vehicle.numVehs;
        this.serviceTimeSameLoc = vehicle.serviceTimeSameLoc;
        this.tire = vehicle.tire;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * Returns the type's live array, not a copy, so writes into it change this vehicle's capacity.
     */
    public double[] getCapacity() {
        return this.getVehicleType().getCapacity();
    }

    /**
     * Overwrites the existing array in place instead of replacing it. The argument must be no
     * longer than the current array or System.arraycopy throws, and a shorter one leaves the
     * remaining entries unchanged. A null argument is ignored.
     */
    public void setCapacity(double[] capacity) {
        if (capacity != null)
            System.arraycopy(capacity, 0, this.getVehicleType().getCapacity(), 0, capacity.length);
    }

    public int getStartID() {
        return startID;
    }

    public void setStartID(int startDepotID) {
        this.startID = startDepotID;
    }

    public int getEndID() {
        return endID;
    }

    public void setEndID(int endDepotID) {
        this.endID = endDepotID;
    }

    public int getActualEndID() {
        return actualEndID;
    }

    public void setActualEndID(int actualEndDepotID) {
        this.actualEndID = actualEndDepotID;
    }

    public int getNumVehs() {
        return numVehs;
    }

    public void setNumVehs(int numVehs) {
        this.numVehs = numVehs;
    }
    
    public void setServiceTimeSameLoc(double serviceTimeSameLoc) {
        this.serviceTimeSameLoc = serviceTimeSameLoc;
    }

    public  double getServiceTimeSameLoc() {
        return this.serviceTimeSameLoc;
    }

    public String getTire() {
        return this.tire;
    }  
    /**
     * Any string containing "van" in any letter case, such as "Cargo Van", yields VAN; every other
     * value yields MOTORBIKE, and a null argument throws.
     */
    public void setTire(String tire){
        String van = "van";
        if (tire.contains(van) || tire.toLowerCase().contains(van)) this.tire = "VAN";
        else this.tire = "MOTORBIKE";
    }

    public Vehicle deepCopy() {
        return new Vehicle(this);
    }

    @Override
    public String toString() {
        // Prints the sum of all capacity dimensions; for example, a capacity of {10, 5} shows as
        // cap = 15.00.
        double[] cap = this.getVehicleType().getCapacity();
        double sumCapacity = 0;
        for (int i = 0; i < cap.length; i++) {
            sumCapacity+=cap[i];
        }
        return String.format("[id = %s\tcap = %.2f\tsT = %.2f]", this.id, sumCapacity, this.serviceTimeSameLoc);
    }
}
