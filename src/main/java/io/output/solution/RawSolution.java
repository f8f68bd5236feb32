/*
 * Holds one solution as an ordered list of routes plus a total cost; routes are appended with
 * addRoute and read back by index or as a list.
 */
package io.output.solution;

import java.util.ArrayList;
import java.util.List;

public class RawSolution {

    private double totalCost;
    private List<RawRoute> solu;

    public RawSolution() {
        solu = new ArrayList<>();
    }

    public double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public void addRoute(RawRoute rawRoute) {
        solu.add(rawRoute);
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this solution.
     */
    public List<RawRoute> getSolution() {
        return solu;
    }

    public int numRoutes() {
        return solu.size();
    }

    public RawRoute get(int index) {
        return solu.get(index);
    }

}
