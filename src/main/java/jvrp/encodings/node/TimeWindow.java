/*
 * One availability window in seconds. The ready time is fixed after construction, while setDueTime
 * can still move the due time.
 */
package jvrp.encodings.node;

/**
 * A [readyTime, dueTime] window, in seconds.
 */
public class TimeWindow {
    private final double readyTime;
    private double dueTime;

    public TimeWindow(double readyTime, double dueTime) {
        this.readyTime = readyTime;
        this.dueTime = dueTime;
    }

    /**
     * Copies both bounds, so changing the copy's due time leaves the source window unchanged.
     */
    public TimeWindow(TimeWindow tw) {
        this(tw.readyTime, tw.dueTime);
    }

    public double getReadyTime() {
        return readyTime;
    }

    public double getDueTime() {
        return dueTime;
    }

    public void setDueTime(double dueTime) {
        this.dueTime = dueTime;
    }
}
