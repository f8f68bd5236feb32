/*
 * Extends the per-position route record Info (route id, position and load vector) with two forward
 * values for penalised time windows: a forward leave time and an accumulated forward penalty time.
 * Callers set both with setPenaltyTimeWindowValues and can then add to the penalty with
 * addPenaltyForwardTime. deepCopy clones the load, so copies evolve independently.
 */
package jvrp.encodings.info;

import jvrp.core.Info;

public class PenaltyTimeWindowInfo extends Info {
    private double leaveForwardTime;
    private double penaltyForwardTime;

    public PenaltyTimeWindowInfo(int rID, int pos, double[] load) {
        super(rID, pos, load);
    }

    public PenaltyTimeWindowInfo(Info info) {
        super(info);
        // Copies the two extra fields only when info is exactly this class; any other Info,
        // including a subclass, leaves them at 0.
        if (info.getClass() == this.getClass()) {
            PenaltyTimeWindowInfo ptwInfo = (PenaltyTimeWindowInfo) info;
            this.leaveForwardTime = ptwInfo.leaveForwardTime;
            this.penaltyForwardTime = ptwInfo.penaltyForwardTime;
        }
    }

    /**
     * Fills the inherited fields directly and clones a non-null load, so the caller's array is not
     * shared.
     */
    public PenaltyTimeWindowInfo(int rID, int pos, double[] load, double leaveForwardTime, double penaltyForwardTime) {
        this.rID = rID;
        this.pos = pos;
        if (load != null)
            this.load = load.clone();
        this.leaveForwardTime = leaveForwardTime;
        this.penaltyForwardTime = penaltyForwardTime;
    }

    public PenaltyTimeWindowInfo(PenaltyTimeWindowInfo ptwInfo) {
        this.rID = ptwInfo.rID;
        this.pos = ptwInfo.pos;
        if (ptwInfo.load != null)
            this.load = ptwInfo.load.clone();
        this.leaveForwardTime = ptwInfo.leaveForwardTime;
        this.penaltyForwardTime = ptwInfo.penaltyForwardTime;
    }

    @Override
    public Info deepCopy() {
        // Resolves to the PenaltyTimeWindowInfo copy constructor, the more specific overload, so
        // both extra fields are carried over.
        return new PenaltyTimeWindowInfo(this);
    }

    public void setPenaltyTimeWindowValues(double leaveForwardTime, double penaltyForwardTime) {
        this.leaveForwardTime = leaveForwardTime;
        this.penaltyForwardTime = penaltyForwardTime;
    }

    /**
     * Adds the argument to the running total; for example, 3.0 followed by a call with -1.5 leaves
     * 1.5.
     */
    public void addPenaltyForwardTime(double penaltyForwardTimeSaving) {
        this.penaltyForwardTime += penaltyForwardTimeSaving;
    }

    public double getLeaveForwardTime() {
        return leaveForwardTime;
    }

    public void setLeaveForwardTime(double leaveForwardTime) {
        this.leaveForwardTime = leaveForwardTime;
    }

    public double getPenaltyForwardTime() {
        return penaltyForwardTime;
    }

    public void setPenaltyForwardTime(double penaltyForwardTime) {
        this.penaltyForwardTime = penaltyForwardTime;
    }
    
    @Override
    public String toString() {
        double sumLoad = 0;
        if (this.load != null)
            for (double l : this.load) sumLoad += l;
        // Shows the load as the sum of its dimensions (0.00 for a null load) and prints
        // leaveForwardTime under the arrFT_ label.
        return String.format("[rID = %d\tpos = %d\tLoad = %.2f\tarrFT_ = %.2f\tpFT = %.2f]", 
               this.rID, this.pos, sumLoad, this.leaveForwardTime, this.penaltyForwardTime);
    }   
}
