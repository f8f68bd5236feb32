/*
 * Mutable holder of solver settings, read by the helpers through the problem's configuration. The
 * defaults apply until a setter overrides them.
 */
package jvrp.core;

import jvrp.util.Constants;

/**
 * Solver settings of a problem.
 */
public class ProblemConfiguration {
    private int numThread = 2;
    private boolean consolidation = false;
    /**
     * Weight that turns seconds into meters when the compare choice is combination. At the default
     * 0.0 the time terms add nothing, e.g. cost stays equal to distance.
     */
    private double second2Meter = 0.0;
    /**
     * Must match a Constants.objective name; for a name it does not recognize, Utils.getCost
     * returns 0.
     */
    private String compareChoice = Constants.objective.distance.name();
    private int neighborSize = 20;

    public int getNumThread() {
        return numThread;
    }

    public void setNumThread(int numThread) {
        this.numThread = numThread;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public void setConsolidation(boolean consolidation) {
        this.consolidation = consolidation;
    }

    public double getSecond2Meter() {
        return second2Meter;
    }

    public void setSecond2Meter(double second2Meter) {
        this.second2Meter = second2Meter;
    }

    public String getCompareChoice() {
        return compareChoice;
    }

    public void setCompareChoice(String compareChoice) {
        this.compareChoice = compareChoice;
    }

    public int getNeighborSize() {
        return neighborSize;
    }

    public void setNeighborSize(int neighborSize) {
        this.neighborSize = neighborSize;
    }
}
