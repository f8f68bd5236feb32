/*
 * Computes the departure time and lateness at stop cID2 when coming from cID1, given leave time
 * lft1. It stores both in fields that the getters read after each calculate call.
 */
package jvrp.util;

import jvrp.core.Problem;
import jvrp.encodings.node.TimeWindow;
import jvrp.encodings.node.TimeWindowNode;

public class PenaltyTimeWindowUtils {
    
    private double leaveForwardTime;
    private double penaltyForwardTime;
    
    public void calculate(Problem prob, String vID, double lft1, int cID1, int cID2){
        // A negative cID2 means there is no next stop, so both results take lft1 unchanged.
        if(cID2 < 0){
            leaveForwardTime = lft1;
            penaltyForwardTime = lft1;
            return;
        }
        TimeWindowNode node2 = (TimeWindowNode)prob.getNode(cID2);
        double serviceTime = node2.getServiceTime(); 
        // Under consolidation, a near-zero distance counts as the same location, so the vehicle's
        // same-location service time applies.
        if( prob.getConfiguration().isConsolidation() && prob.getDistance(cID1, cID2) < Constants.EPSILON){
            serviceTime= prob.getVehicle(vID).getServiceTimeSameLoc();
        }
        double arriveTime = lft1+prob.getTime(cID1, cID2);
        int idx=0;
        // Chooses the first window whose due time is not before arrival, or the last window if
        // none qualify.
        for(idx=0;idx<node2.getTimeWindow().length;idx++){         
            if(arriveTime <= node2.getTimeWindow()[idx].getDueTime())
                break;
        }
        if (idx >= node2.getTimeWindow().length)
            idx = node2.getTimeWindow().length-1;
        TimeWindow tw = node2.getTimeWindow()[idx];
        // Clamps arrival into the window; e.g. with window 10–20, arriving at 25 starts service at
        // 20 with penalty 5.
        leaveForwardTime = Math.min(Math.max(tw.getReadyTime(), arriveTime), tw.getDueTime()) + serviceTime;
        penaltyForwardTime = Math.max(arriveTime - tw.getDueTime(), 0);
    }

    /**
     * @return the leaveForwardTime
     */
    public double getLeaveForwardTime() {
        return leaveForwardTime;
    }

    /**
     * @return the penaltyForwardTime
     */
    public double getPenaltyForwardTime() {
        return penaltyForwardTime;
    }
    
}
