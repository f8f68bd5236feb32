/*
 * Estimates what a customer, or its pickup/delivery pair, costs to insert or saves when removed,
 * in distance alone or as distance plus time converted by the configuration's second2Meter factor.
 * The two inject methods price a new single-stop route for every vehicle and keep the cheapest.
 * The two eject methods read a Solution's route neighbours and price the detour that removing the
 * stop would save. All four ask Utils.getPickupDelivery whether the customer has a pair and switch
 * to the two-node form when it does.
 */
package jvrp.util;

import java.util.ArrayList;
import java.util.List;

import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.Vehicle;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;

public class CostSaving {
    /**
     * Shared by every call on this instance; each calculate overwrites its results, so getters
     * must be read straight after the calculate they belong to.
     */
    private TimeWindowUtils twUtils;
    public CostSaving(){
        twUtils = new TimeWindowUtils();
    }
    
    /**
     * Returns Double.MAX_VALUE when the problem has no vehicles. Nodes must be TimeWindowNode
     * instances or the casts throw ClassCastException.
     */
    public double injectCombinationSaving(Problem prob, int cID){
        double val = 0.;
        List<String> vehIDs = new ArrayList<>(prob.getVehicles().keySet());
        val = Double.MAX_VALUE;
        double second2Meter = prob.getConfiguration().getSecond2Meter();
        for (String vID : vehIDs) {
            Vehicle veh = prob.getVehicles().get(vID);
            int sDepID = veh.getStartID();   
            int eDepID = veh.getEndID();            
            TimeWindowNode startDepTW = (TimeWindowNode)prob.getNode(sDepID);    
            double saving = 0.;
            // A list longer than one is read as pickup first and delivery second; otherwise cID is
            // priced as a single stop.
            List<Integer> pdIDs = Utils.getPickupDelivery(prob, cID);
            if(pdIDs.size() > 1){
                int pickupCID = pdIDs.get(0);
                int deliveryCID = pdIDs.get(1);
                TimeWindowNode pnodeTW = (TimeWindowNode)prob.getNode(pickupCID);
                TimeWindowNode dnodeTW = (TimeWindowNode)prob.getNode(deliveryCID);
            
                double dist = prob.getDistance(sDepID, pickupCID) + prob.getDistance(pickupCID, deliveryCID) + prob.getDistance(deliveryCID, eDepID);
                // The vehicle leaves its start depot at the ready time of the depot's first window
                // plus the depot's service time.
                double lt = startDepTW.getTimeWindow()[0].getReadyTime() + startDepTW.getServiceTime();
                // The second calculate starts from the leave time of the first, so these two calls
                // must stay in this order.
                twUtils.calculate(prob, vID, lt, sDepID, pickupCID);
                double wt = twUtils.getWaitingTime();
                lt = twUtils.getLeaveTime();
                twUtils.calculate(prob, vID, lt, pickupCID, deliveryCID);
                double at = twUtils.getArriveTime();
                wt += twUtils.getWaitingTime();
                // Arrival at the delivery, plus any wait for its ready time, plus its service,
                // plus travel to the end depot, minus the depot's ready time gives the route's
                // elapsed time.
                double time = at + Math.max(0, dnodeTW.getTimeWindow()[0].getReadyTime()-at) + dnodeTW.getServiceTime()
                            + prob.getTime(deliveryCID, eDepID) - startDepTW.getTimeWindow()[0].getReadyTime();
                double serviceTime = pnodeTW.getServiceTime() + dnodeTW.getServiceTime();
                
                // With dist 23, second2Meter 2, time 30, wt 4 and serviceTime 6, saving = 23 +
                // 2·40 = 103.
                saving = dist + second2Meter*(time+wt+serviceTime);                
            }else{
                TimeWindowNode nodeTW = (TimeWindowNode)prob.getNode(cID);
                double dist = prob.getDistance(sDepID, cID) + prob.getDistance(cID, eDepID);
                double lt = startDepTW.getTimeWindow()[0].getReadyTime() + startDepTW.getServiceTime();
                twUtils.calculate(prob, vID, lt, sDepID, cID);
                double at = twUtils.getArriveTime();
                double wt = twUtils.getWaitingTime();
                double time = at + wt + nodeTW.getServiceTime()
                            + prob.getTime(cID, eDepID) - startDepTW.getTimeWindow()[0].getReadyTime();
                double serviceTime = nodeTW.getServiceTime();
                
                saving = dist + second2Meter*(time+wt+serviceTime);
            }
            
            // Keeps the cheapest vehicle, so the result is the lowest insertion cost over the
            // fleet.
            if(val > saving){
                val = saving;
            }
        }
        return val;
    }
    
    /**
     * Distance-only version: for start→c 7 and c→end 5 it gives 12, the minimum over vehicles, or
     * Double.MAX_VALUE with no vehicles.
     */
    public double injectDistanceSaving(Problem prob, int cID){
        double val = 0.;
        
        List<String> vehIDs = new ArrayList<>(prob.getVehicles().keySet());
        val = Double.MAX_VALUE;
        for (String vID : vehIDs) {
            Vehicle veh = prob.getVehicles().get(vID);
            int sDepID = veh.getStartID();   
            int eDepID = veh.getEndID();
            double saving = 0;
            List<Integer> pdIDs = Utils.getPickupDelivery(prob, cID);
            if(pdIDs.size() > 1){
                int pickupCID = pdIDs.get(0);
                int deliveryCID = pdIDs.get(1);
                saving = prob.getDistance(sDepID, pickupCID)+prob.getDistance(pickupCID, deliveryCID) ;
                // A negative end ID skips the return leg, so with end ID −1 the example above
                // gives 7.
                if(veh.getEndID() >= 0 )
                    saving += prob.getDistance(deliveryCID, eDepID);
            }else{
                saving = prob.getDistance(sDepID, cID);
                if(veh.getEndID() >= 0 )
                    saving += prob.getDistance(cID, eDepID);
            }
            if(val > saving){
                val = saving;
            }
        }
        return val;
    }
    
    /**
     * Nodes must be TimeWindowNode and solution info must be TimeWindowInfo, or the casts throw
     * ClassCastException.
     */
    public double ejectCombinationSaving(Solution solu, int cID){        
        double val = 0;
        Problem prob = solu.getProblem();
        double second2Meter = prob.getConfiguration().getSecond2Meter();
        List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), cID);
        if(pdIDs.size() > 1){
            int pickupCID = pdIDs.get(0);
            int deliveryCID = pdIDs.get(1);
            TimeWindowNode pnodeTW = (TimeWindowNode)prob.getNode(pickupCID);
            TimeWindowNode dnodeTW = (TimeWindowNode)prob.getNode(deliveryCID);
            
            int pcID_prev = solu.getPrevCustomer(pickupCID);
            int pcID_next = solu.getNextCustomer(pickupCID);
            int dcID_prev = solu.getPrevCustomer(deliveryCID);
            int dcID_next = solu.getNextCustomer(deliveryCID);
            
            // When the delivery directly follows the pickup, both are cut out as one segment. The
            // two separate detours below would each bypass through a node that is also being
            // removed.
            if(pcID_next == deliveryCID){
                double dist = prob.getDistance(pcID_prev, pickupCID)+prob.getDistance(pickupCID, deliveryCID)+prob.getDistance(deliveryCID, dcID_next)-prob.getDistance(pcID_prev, dcID_next);
                double wt = ((TimeWindowInfo)solu.getInfo(pickupCID)).getWaitTime() + ((TimeWindowInfo)solu.getInfo(deliveryCID)).getWaitTime();
                
                double serviceTime = pnodeTW.getServiceTime() + dnodeTW.getServiceTime();
            
                double time = prob.getTime(pcID_prev, pickupCID)+prob.getTime(pickupCID, deliveryCID)+prob.getTime(deliveryCID, dcID_next)
                        -prob.getTime(pcID_prev, dcID_next) - wt -serviceTime;
                // time already subtracts wt and serviceTime, so adding them back leaves
                // second2Meter times the travel-time detour alone.
                val = dist + second2Meter*(time+wt + serviceTime);
            }else{
                // Non-adjacent pair: two separate detours are summed, each being prev→node +
                // node→next − prev→next.
                double dist = prob.getDistance(pcID_prev, pickupCID) + prob.getDistance(pickupCID, pcID_next) - prob.getDistance(pcID_prev, pcID_next)
                        + prob.getDistance(dcID_prev, deliveryCID) + prob.getDistance(deliveryCID, dcID_next) - prob.getDistance(dcID_prev, dcID_next);
            
                double wt = ((TimeWindowInfo)solu.getInfo(pickupCID)).getWaitTime() + ((TimeWindowInfo)solu.getInfo(deliveryCID)).getWaitTime();
                
                double serviceTime = pnodeTW.getServiceTime() + dnodeTW.getServiceTime();
            
                double time = prob.getTime(pcID_prev, pickupCID) + prob.getTime(pickupCID, pcID_next) - prob.getTime(pcID_prev, pcID_next)
                        + prob.getTime(dcID_prev, deliveryCID) + prob.getTime(deliveryCID, dcID_next) - prob.getTime(dcID_prev, dcID_next) - wt -serviceTime;
                val = dist + second2Meter*(time+wt + serviceTime);
            }
        }else{
            int cID_prev = solu.getPrevCustomer(cID);
            int cID_next = solu.getNextCustomer(cID);
            TimeWindowNode nodeTW = (TimeWindowNode)prob.getNode(cID);
            // With prev→c 4, c→next 6 and prev→next 7, the distance saved is 4 + 6 − 7 = 3.
            double dist = prob.getDistance(cID_prev, cID)+prob.getDistance(cID, cID_next)-prob.getDistance(cID_prev, cID_next);
            double wt = ((TimeWindowInfo)solu.getInfo(cID)).getWaitTime();
            double serviceTime = nodeTW.getServiceTime();
            
            double time = prob.getTime(cID_prev, cID)+prob.getTime(cID, cID_next)-prob.getTime(cID_prev, cID_next) - wt -serviceTime;
            val = dist + second2Meter*(time+wt + serviceTime);
        }
        return val;
    }
    
    /**
     * Same detour arithmetic as ejectCombinationSaving but distance only; it needs neighbours from
     * the solution and no time-window info.
     */
    public double ejectDistanceSaving(Solution solu, int cID){        
        double val = 0;
        Problem prob = solu.getProblem();
        
        List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), cID);
        if(pdIDs.size() > 1){
            int pickupCID = pdIDs.get(0);
            int deliveryCID = pdIDs.get(1);
            int pcID_prev = solu.getPrevCustomer(pickupCID);
            int pcID_next = solu.getNextCustomer(pickupCID);
            int dcID_prev = solu.getPrevCustomer(deliveryCID);
            int dcID_next = solu.getNextCustomer(deliveryCID);
            // Adjacent pickup and delivery are removed as one prev→pickup→delivery→next segment.
            if(pcID_next == deliveryCID){
                val = prob.getDistance(pcID_prev, pickupCID)+prob.getDistance(pickupCID, deliveryCID)+prob.getDistance(deliveryCID, dcID_next)-prob.getDistance(pcID_prev, dcID_next);
            }else{
                val = prob.getDistance(pcID_prev, pickupCID) + prob.getDistance(pickupCID, pcID_next) - prob.getDistance(pcID_prev, pcID_next)
                        + prob.getDistance(dcID_prev, deliveryCID) + prob.getDistance(deliveryCID, dcID_next) - prob.getDistance(dcID_prev, dcID_next);
            }
        }else{
            int cID_prev = solu.getPrevCustomer(cID);
            int cID_next = solu.getNextCustomer(cID);
            val = prob.getDistance(cID_prev, cID)+prob.getDistance(cID, cID_next)-prob.getDistance(cID_prev, cID_next);
        }
        return val;
    }    
}
