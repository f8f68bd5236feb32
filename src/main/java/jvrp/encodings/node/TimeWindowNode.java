/*
 * A node type that adds time windows and a service time to a Node. Each constructor sorts the
 * given ready and due times together by due time, then wraps each pair in a TimeWindow, so
 * getTimeWindow returns windows in order of rising due time. The copy constructor copies the
 * windows one by one from an already sorted source and does not sort again. toString shows the
 * first pickup and delivery entries with all ready times and then all due times.
 */
package jvrp.encodings.node;

import java.util.List;

import jvrp.core.Address;
import jvrp.core.Node;
import jvrp.util.Utils;

public class TimeWindowNode extends Node {

    /**
     * The windows, sorted by due time; after construction, entry i pairs readyTime[i] with
     * dueTime[i].
     */
    private TimeWindow[] timeWindow;
    private double serviceTime;

    public TimeWindowNode() {
        super();
    }

    /**
     * Exchange sort in place on the caller's arrays, so the arrays passed to a constructor come
     * back reordered. Every swap of dt is mirrored on rt to keep the pairs together. With dt {10,
     * 5} and rt {2, 1}, one swap gives dt {5, 10} and rt {1, 2}.
     */
    private void sort(double[] rt, double[] dt) {
        // sort the time windows by due time, keeping ready times paired
        for (int i = 0; i < (dt.length - 1); i++) {
            for (int j = i + 1; j < dt.length; j++) {
                if (dt[i] > dt[j]) {
                    double t = dt[i];
                    dt[i] = dt[j];
                    dt[j] = t;
                    t = rt[i];
                    rt[i] = rt[j];
                    rt[j] = t;
                }
            }
        }
    }

    public TimeWindowNode(int id, double x, double y, double[] pickup, double[] delivery,
            double[] readyTime, double[] dueTime,
            double serviceTime) {
        super(id, x, y, pickup, delivery);

        sort(readyTime, dueTime);

        // The length comes from readyTime, so dueTime must have at least that many entries.
        final int len = readyTime.length;
        timeWindow = new TimeWindow[len];

        for (int i = 0; i < len; i++) {
            timeWindow[i] = new TimeWindow(readyTime[i], dueTime[i]);
        }

        this.serviceTime = serviceTime;
    }
    
    public TimeWindowNode(int id, String postalCode, double x, double y, double[] pickup, double[] delivery,
            double[] readyTime, double[] dueTime,
            double serviceTime) {
        super(id, postalCode, x, y, pickup, delivery);

        sort(readyTime, dueTime);

        final int len = readyTime.length;
        timeWindow = new TimeWindow[len];

        for (int i = 0; i < len; i++) {
            timeWindow[i] = new TimeWindow(readyTime[i], dueTime[i]);
        }

        this.serviceTime = serviceTime;
    }
    
    public TimeWindowNode(int id, String postalCode, double x, double y, double[] pickup, double[] delivery,
            double[] readyTime, double[] dueTime, double serviceTime, int pickupAt, int priority, List<String> allowVehID) {
        // This constructor takes no deliveryTo argument and passes -1 to Node in its place.
        super(id, postalCode, x, y, pickup, delivery, pickupAt, -1, priority, allowVehID);
        sort(readyTime, dueTime);

        final int len = readyTime.length;
        timeWindow = new TimeWindow[len];

        for (int i = 0; i < len; i++) {
            timeWindow[i] = new TimeWindow(readyTime[i], dueTime[i]);
        }

        this.serviceTime = serviceTime;
    }    

    public TimeWindowNode(int id, Address address, double[] pickup, double[] delivery, 
    		double[] readyTime, double[] dueTime, double serviceTime) {
        super(id, address, pickup, delivery);
        sort(readyTime, dueTime);

        final int len = readyTime.length;
        timeWindow = new TimeWindow[len];

        for (int i = 0; i < len; i++) {
            timeWindow[i] = new TimeWindow(readyTime[i], dueTime[i]);
        }

        this.serviceTime = serviceTime;
    }

    public TimeWindowNode(int id, Address address, double[] pickup, double[] delivery,
            double[] readyTime, double[] dueTime, double serviceTime,
            int pickupAt, int deliveryTo, int priority, List<String> allowVehID) {
        super(id, address, pickup, delivery, pickupAt, deliveryTo, priority, allowVehID);
        sort(readyTime, dueTime);

        final int len = readyTime.length;
        timeWindow = new TimeWindow[len];

        for (int i = 0; i < len; i++) {
            timeWindow[i] = new TimeWindow(readyTime[i], dueTime[i]);
        }

        this.serviceTime = serviceTime;
    }
    
	/**
	 * Each TimeWindow is built anew from the source's entry, so the copy does not hold the
	 * source's TimeWindow objects.
	 */
	@SuppressWarnings("CopyConstructorMissesField")
    public TimeWindowNode(TimeWindowNode twNode) {
		super(twNode.idx, twNode.address.getPostalCode(), twNode.address.getX(),
			twNode.getAddress().getY(), twNode.pickup, twNode.delivery,		
			twNode.pickupAt, twNode.deliveryTo, twNode.priority, twNode.allowVehID);
		
		final int len = twNode.getTimeWindow().length;
		timeWindow = new TimeWindow[len];
		for (int i = 0; i < len; i++) {
			timeWindow[i] = new TimeWindow(twNode.getTimeWindow()[i]);
		}
		this.serviceTime = twNode.serviceTime;
	}

    public double getServiceTime() {
        return serviceTime;
    }

    /**
     * Returns the internal array itself, so changes made through it change this node.
     */
    public TimeWindow[] getTimeWindow() {
        return timeWindow;
    }

    @Override
    public String toString() {
        // Only index 0 of pickup and delivery is shown, even when the load has more dimensions.
        String str = String.format("[id = %d\tx = %.2f\ty = %.2f\tP = %.2f\tD = %.2f\tsT = %.2f\trT = ",
                idx, address.getX(), address.getY(), pickup[0], delivery[0], serviceTime);
        // Expects at least one window, because the last window is read at len - 1 to print it
        // without a trailing comma.
        final int len = timeWindow.length;
        for (int i = 0; i < len - 1; i++) {
            str += String.format("%s, ", Utils.convertDate(timeWindow[i].getReadyTime()));
        }
        str += String.format("%s\tdT = ", Utils.convertDate(timeWindow[len - 1].getReadyTime()));
        for (int i = 0; i < len - 1; i++) {
            str += String.format("%s, ", Utils.convertDate(timeWindow[i].getDueTime()));
        }
        str += String.format("%s]", Utils.convertDate(timeWindow[len - 1].getDueTime()));
        return str;
    }

    @Override
    public Node deepCopy() {
        return new TimeWindowNode(this);
    }
}
