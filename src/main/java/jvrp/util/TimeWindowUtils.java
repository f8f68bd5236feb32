/*
 * Works out the arrival, waiting, delay and leave time at one node, reached from a previous node
 * left at a given time, and keeps them in fields for the getters. A caller runs calculate or
 * calculateForEndDepot and then reads the getters before the next call. Each call overwrites every
 * field, so one instance holds only the most recent result. Both entry points go through
 * calculateForValidNodes except when the target ID is negative, which each handles in its own way.
 */
package jvrp.util;

import jvrp.core.Problem;
import jvrp.encodings.node.TimeWindow;
import jvrp.encodings.node.TimeWindowNode;

public class TimeWindowUtils {
    private TravelTimeUtils travelTimeUtils; 
    
    private double arriveTime;
    private double waitingTime;
    private double delayTime;
    private double leaveTime;
    private boolean valid;
    
    public TimeWindowUtils(){
        travelTimeUtils = new TravelTimeUtils();
    }
  
    /**
     * A negative cID2 means the vehicle is heading to its actual end depot; other IDs go through
     * the normal node calculation.
     */
    public void calculateForEndDepot(Problem prob, String vID, double lt1, int cID1, int cID2){
        if(cID2 < 0){
            TimeWindowNode node2 = (TimeWindowNode)prob.getNode(prob.getVehicle(vID).getActualEndID());
            double serviceTime = node2.getServiceTime(); 
            if( prob.getConfiguration().isConsolidation() && prob.getDistance(cID1, prob.getVehicle(vID).getActualEndID()) < Constants.EPSILON){
                serviceTime= prob.getVehicle(vID).getServiceTimeSameLoc();
            }
            
            // Arrival at the end depot equals lt1 with no travel time added.
            arriveTime = lt1;
            valid = false;

            int idx=0;
            for(idx=0;idx<node2.getTimeWindow().length;idx++){   
                TimeWindow tw = node2.getTimeWindow()[idx];
                double extendDueTime = tw.getDueTime() + Constants.DELAY_TOLERANCE;
                if(arriveTime <= extendDueTime){
                    valid = true; 
                    break;
                }
            }
            
            // When no window accepts the arrival, the last window is used and valid stays false.
            if(!valid)
                idx = node2.getTimeWindow().length-1;
            TimeWindow tw = node2.getTimeWindow()[idx]; 
            waitingTime = Math.max(0, tw.getReadyTime() - arriveTime);
            delayTime = Math.max(0, arriveTime - tw.getDueTime());
            leaveTime = arriveTime + waitingTime + serviceTime;

            return;
        }else{
            calculateForValidNodes(prob, cID2, cID1, vID, lt1);
        }
    }
    
    /**
     * A negative cID2 means there is no move: arrival and leave time both equal lt1, with no
     * waiting or delay, and the result is valid.
     */
    public void calculate(Problem prob, String vID, double lt1, int cID1, int cID2){
        if(cID2 < 0){
            arriveTime = lt1;
            waitingTime = 0;
            delayTime = 0;
            leaveTime = lt1;
            valid = true;
            return;
        }
        calculateForValidNodes(prob, cID2, cID1, vID, lt1);
    }
    
    private void calculateForValidNodes(Problem prob,int cID2,int cID1,String vID,double lt1)
    {
        TimeWindowNode node2 = (TimeWindowNode)prob.getNode(cID2);
        double serviceTime = node2.getServiceTime();
        // With consolidation on, a target closer than EPSILON to the previous node uses the
        // vehicle's same-location service time instead.
        if( prob.getConfiguration().isConsolidation() && prob.getDistance(cID1, cID2) < Constants.EPSILON){
            serviceTime= prob.getVehicle(vID).getServiceTimeSameLoc();
        }

        arriveTime = lt1+prob.getTime(cID1, cID2);

        valid = false;

        int idx=0;                
        // The first window whose extended due time is not before arrival is chosen. Arriving at 50
        // with windows [0,40] and [60,90] picks the second, giving wait 10 and delay 0. Arriving
        // at 100 finds none, falls back to [60,90], gives delay 10 and valid=false.
        for(idx=0;idx<node2.getTimeWindow().length;idx++){   
            TimeWindow tw = node2.getTimeWindow()[idx];
            double extendDueTime = tw.getDueTime() + Constants.DELAY_TOLERANCE;
            if(arriveTime <= extendDueTime){
                valid = true; 
                break;
            }
        }

        if(!valid)
            idx = node2.getTimeWindow().length-1;
        TimeWindow tw = node2.getTimeWindow()[idx]; 
        waitingTime = Math.max(0, tw.getReadyTime() - arriveTime);
        delayTime = Math.max(0, arriveTime - tw.getDueTime());
        // Leave time is arrival, plus the wait until ready time, plus service; a late arrival adds
        // no wait.
        leaveTime = arriveTime + waitingTime + serviceTime;        
    }

    /**
     * @return the arriveTime
     */
    public double getArriveTime() {
        return arriveTime;
    }

    /**
     * @return the waitingTime
     */
    public double getWaitingTime() {
        return waitingTime;
    }

    /**
     * @return the delayTime
     */
    public double getDelayTime() {
        return delayTime;
    }

    /**
     * @return the leaveTime
     */
    public double getLeaveTime() {
        return leaveTime;
    }
    /**
     * @return the valid
     */
    public boolean isValid() {
        return valid;
    }
}
