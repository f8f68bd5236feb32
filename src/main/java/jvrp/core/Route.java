/*
 * One vehicle tour: an ordered list of customer ids without the depots, a private vehicle copy and
 * the route's objectives. The main constructor keeps the given list itself but deep-copies the
 * vehicle. The copy constructor copies the list and deep-copies the vehicle and any non-null
 * objectives.
 */
package jvrp.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle's tour: the ordered customers (depots excluded), its own vehicle
 * and the route's objectives.
 */
public class Route {
    private final List<Integer> customerList;
    private final Vehicle vehicle;
    private Objectives objectives;

    public Route(List<Integer> customerList, Vehicle vehicle, Objectives objectives) {
        this.customerList = customerList;
        // The route gets its own deepCopy of the vehicle, so a null vehicle throws here.
        this.vehicle = vehicle.deepCopy();
        this.objectives = objectives;
    }

    public Route(Route route) {
        this.customerList = new ArrayList<>(route.customerList);
        this.vehicle = route.vehicle.deepCopy();
        this.objectives = route.objectives == null ? null : route.objectives.deepCopy();
    }

    public int numOfCustomers() {
        return customerList.size();
    }

    public int getCustomer(int pos) {
        return customerList.get(pos);
    }

    /**
     * Returns the live list, so edits made through it change this route.
     */
    public List<Integer> getCustomerList() {
        return customerList;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Objectives getObjectives() {
        return objectives;
    }

    public void setObjectives(Objectives objectives) {
        this.objectives = objectives;
    }

    /**
     * Throws on an empty route; isFirstCustomer and isLastCustomer check for emptiness first and
     * return false instead.
     */
    public int first() {
        return customerList.get(0);
    }

    public int last() {
        return customerList.get(customerList.size() - 1);
    }

    public boolean isFirstCustomer(int cID) {
        return !customerList.isEmpty() && first() == cID;
    }

    public boolean isLastCustomer(int cID) {
        return !customerList.isEmpty() && last() == cID;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s\n", vehicle, customerList, objectives);
    }
}
