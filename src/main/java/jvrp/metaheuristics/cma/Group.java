/*
 * Holds route ids and customer ids taken from one solution, keeps their mean coordinate as a
 * running centroid, and measures distances from it. Cluster fills a group with addRoute and
 * addCustomer, then calls generatePartialSolution to cut the source solution down to the group's
 * routes. The partial solution can be replaced through setPartialSolu and is read back by
 * Cluster.bindSolution.
 */
package jvrp.metaheuristics.cma;

import java.util.ArrayList;
import java.util.List;

import jvrp.core.Address;
import jvrp.core.Node;
import jvrp.core.Solution;

public class Group {

    private final Solution solu;
    private final int groupID;
    private List<Integer> customerIDs;
    private List<Integer> routeIDs;
    private double x;
    private double y;
    private Solution partialSolu;
    private Cluster cluster;

    public Group(Solution solu, int groupID) {
        this.solu = solu;
        this.groupID = groupID;
        customerIDs = new ArrayList<>();
        routeIDs = new ArrayList<>();
        x = 0.;
        y = 0.;
    }
    
    public Group(Solution solu, int groupID, int cID) {
        this.solu = solu;
        this.groupID = groupID;
        customerIDs = new ArrayList<>();
        routeIDs = new ArrayList<>();
        x = 0.;
        y = 0.;
        // addCustomer is final, so calling it from the constructor cannot reach an override.
        addCustomer(cID);
    }

    private void updateCentroid(Node node) {
        int numCustomers = customerIDs.size();
        // Running mean using the count before the new customer is appended, so it must run before
        // customerIDs.add; e.g. centroid (2, 0) from one customer plus one at (4, 0) gives (3, 0).
        x = (x * numCustomers + node.getAddress().getX()) / (numCustomers + 1);
        y = (y * numCustomers + node.getAddress().getY()) / (numCustomers + 1);
    }

    public final void addCustomer(int cID) {
        // A repeated id is ignored so it does not weigh twice in the centroid.
        if (customerIDs.contains(cID)) {
            return;
        }
        updateCentroid(solu.getProblem().getNode(cID));
        customerIDs.add(cID);
    }

    public void addRoute(int rID, List<Integer> customerIDs) {
        // A route id already present is skipped; the customerIDs parameter shadows the field, and
        // each entry goes through addCustomer.
        if (routeIDs.contains(rID)) {
            return;
        }
        routeIDs.add(rID);
        for (int cID : customerIDs) {
            addCustomer(cID);
        }
    }

    /**
     * An empty group keeps centroid (0, 0), so distances are then measured from the origin.
     */
    public double getDistance(double x, double y) {
        return Math.sqrt((this.x - x) * (this.x - x) + (this.y - y) * (this.y - y));
    }

    public double getDistance(Node node) {
        Address add = node.getAddress();
        return getDistance(add.getX(), add.getY());
    }

    public double getDistance(Group group) {
        return getDistance(group.getX(), group.getY());
    }

    public int getGroupID() {
        return groupID;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public List<Integer> getCustomerIDs() {
        return customerIDs;
    }

    public List<Integer> getRouteIDs() {
        return routeIDs;
    }

    public void generatePartialSolution() {
        partialSolu = new Solution(solu);
        // Routes are removed from the highest index down, so a removal never shifts an index still
        // to be checked; routeIDs must hold indices into the source solution's route list.
        for (int i = partialSolu.numOfRoutes() - 1; i >= 0; i--) {
            if (!routeIDs.contains(i)) {
                partialSolu.removeRoute(i);
            }
        }
    }

    public Solution getPartialSolu() {
        return partialSolu;
    }

    public void setPartialSolu(Solution partialSolu) {
        this.partialSolu = partialSolu;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public Cluster getCluster() {
        return cluster;
    }

    @Override
    public String toString() {
        String output = "group(" + this.groupID + "): ";
        for (int cID : customerIDs) {
            output += cID + " ";
        }
        output += ";";
        return output;
    }
}
