/*
 * Extends the per-position route record Info with the timing at that stop: arrival, waiting, delay
 * and leave times. The values arrive through the full constructor, setTimeWindowValues or the
 * single setters. deepCopy returns an independent copy with its own load array.
 */
package jvrp.encodings.info;

import jvrp.core.Info;

public class TimeWindowInfo extends Info {
    private double arriveTime;
    private double waitTime;
    private double delayTime;
    private double leaveTime;

    /**
     * Leaves all four times at 0 and the inherited fields as Info's no-argument constructor sets
     * them.
     */
    public TimeWindowInfo() {
    }

    public TimeWindowInfo(Info info) {
        super(info);
        // Matches the exact class only, so the timing fields of a subclass instance or of a plain
        // Info are not copied and stay 0.
        if (info.getClass() == this.getClass()) {
            TimeWindowInfo twInfo = (TimeWindowInfo) info;
            this.arriveTime = twInfo.arriveTime;
            this.waitTime = twInfo.waitTime;
            this.delayTime = twInfo.delayTime;
            this.leaveTime = twInfo.leaveTime;
        }
    }

    public TimeWindowInfo(int rID, int pos, double[] load) {
        super(rID, pos, load);
    }

    /**
     * Sets the inherited fields directly rather than through super, and clones a non-null load so
     * later edits to the caller's array do not reach this record.
     */
    public TimeWindowInfo(int rID, int pos, double[] load, double arriveTime, double waitTime, double delayTime, double leaveTime) {
        this.rID = rID;
        this.pos = pos;
        if (load != null)
            this.load = load.clone();
        this.arriveTime = arriveTime;
        this.waitTime =  waitTime;
        this.delayTime = delayTime;
        this.leaveTime = leaveTime;
    }
    
    public TimeWindowInfo(TimeWindowInfo twInfo) {
        this.rID = twInfo.rID;
        this.pos = twInfo.pos;
        if (twInfo.load != null)
            this.load = twInfo.load.clone();
        this.arriveTime = twInfo.arriveTime;
        this.waitTime =  twInfo.waitTime;
        this.delayTime = twInfo.delayTime;
        this.leaveTime = twInfo.leaveTime;
    }

    @Override
    public Info deepCopy() {
        // Picks the TimeWindowInfo overload, which copies all four times and clones the load.
        return new TimeWindowInfo(this);
    }

    /**
     * Sets all four times at once; no relation between them is checked here.
     */
    public void setTimeWindowValues(double arriveTime, double waitTime, double delayTime, double leaveTime) {
        this.arriveTime = arriveTime;
        this.waitTime =  waitTime;
        this.delayTime = delayTime;
        this.leaveTime = leaveTime;
    }

    public double getArriveTime() {
        return this.arriveTime;
    }

    public void setArriveTime(double arriveTime) {
        this.arriveTime = arriveTime;
    }

    public double getWaitTime() {
        return this.waitTime;
    }

    public void setWaitTime(double waitTime) {
        this.waitTime = waitTime;
    }

    public double getDelayTime() {
        return this.delayTime;
    }

    public void setDelayTime(double delayTime) {
        this.delayTime = delayTime;
    }

    public double getLeaveTime() {
        return this.leaveTime;
    }

    public void setLeaveTime(double leaveTime) {
        this.leaveTime = leaveTime;
    }  
    
    @Override
    public String toString() {
        // Sums the load dimensions, so {2, 3} prints as Load = 5.00 and a null load prints as
        // 0.00.
        double sumLoad = 0;
        if (this.load != null)
            for (double l : this.load) sumLoad += l;
        return String.format("[rID = %d\tpos = %d\tLoad = %.2f\tarr = %.2f\twai = %.2f\tdly = %.2f\tlev = %.2f]", 
               this.rID, this.pos, sumLoad, this.arriveTime, this.waitTime, this.delayTime, this.leaveTime);
    }   
}
