package jvrp.operators.localSearch;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Info;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.Constants;
import jvrp.util.Utils;

/**
 * Removes customer cIDs[0] from its route and leaves it unassigned, with rID and pos set to -1.
 * The route is removed when it becomes empty.
 */
public class Eject extends LocalSearch {
    // Save the values of new distance and new load for the u_route 
    // after ejecting u
    private double u_newDist;
    /**
     * These buffers are reused across calls and sized by the load length on first use. Like the
     * savings, move reads them from the last successful evaluate.
     */
    private double[] u_newLoad;

    // Save the value of time saving for the u_route after ejection
    private double u_timeSaving;

    public Eject(HashMap<String, Object> parameters) {
        super(parameters);
        name = "Eject";
    }
    
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        // There is no need to check the allow vehicle constraint for 
        // the ejection
        return true;
    }

    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, 
            int[] cIDs) {
        // There is no need to check the pickup delivery sequence constraint 
        // for the ejection
        return true;
    }

    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() 
                        != CVRPPDTW.class) {
            return true;
        }

        int u = cIDs[0];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID(); 
        // rID and pos are -1 when u is on no route, and such a u is rejected below.
        int u_pos = u_aux.getPos(); 

        // Check whether the pos and rID are totally correct
        if (u_rID < 0 || u_pos < 0) return false;

        Route u_route = solu.getRoute(u_rID);
        int t = solu.getPrevCustomer(u);

        Problem prob = solu.getProblem();

        // Initialize dict
        if (dict == null) {
            dict = new HashMap<>();
        }

        // Check the nodes before u
        int fID = u_route.first();
        int loadLen = solu.getProblem().getLoadLen();
        double[] depotDelivery = new double[loadLen];
        for (int l = 0; l < loadLen; l++) {
            depotDelivery[l] = solu.getInfo(fID).getLoad()[l] 
                    + prob.getNode(fID).getDelivery()[l]
                    - prob.getNode(fID).getPickup()[l];

            // Modify the load using u demand information
            if (prob.getNode(u).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
                // When u's pickup happens at the depot, the depot no longer loads u's delivery
                // once u is ejected.
                depotDelivery[l] = depotDelivery[l]
                        - prob.getNode(u).getDelivery()[l];
            }
        }

        // These are the nodes before u; the list is empty when u is first.
        List<Integer> nodes = u_route.getCustomerList().subList(0, u_pos);
        if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, 
                u_route.getVehicle().getStartID(), nodes)) {
            return false;
        }

        // Check the nodes after u; the depot delivery is only kept
        // when u is the first node
        if (u_pos != 0) {
            // When u is first, the prefix above was empty, so the depot load has not been applied
            // yet and is passed on with the suffix.
            depotDelivery = new double[loadLen];
        }

        // The nodes after u are checked as if reached directly from t, the node before u.
        nodes = u_route.getCustomerList().subList(u_pos + 1, 
                u_route.numOfCustomers());
        return updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, 
                nodes);
    }

    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() 
                != TimeWindowSolutionType.class) {
            return true;
        }

        int u = cIDs[0];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID(); 
        int u_pos = u_aux.getPos(); 

        // Check whether the pos and rID are totally correct
        if (u_rID < 0 || u_pos < 0) return false;

        Route u_route = solu.getRoute(u_rID);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);

        // Initialize the values
        waitingTimeSaving = 0.0;
        delayTimeSaving = 0.0;

        // Initialize dict
        if (dict == null) {
            dict = new HashMap<>();
        }

        // Check time window for customers between t and lastID of u_route
        List<Integer> nodes = u_route.getCustomerList().subList(u_pos + 1,
                u_route.numOfCustomers());
        // Customers after u are rescheduled as if served right after t.
        if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false)) {
            return false;
        }

        if (v == u_route.getVehicle().getEndID()) {
            // Case 1: u is the last node before the vehicle depot
            if (!checkEndDepotTW(solu, t, u_route.getVehicle().getEndID())) {
                return false;
            }
        } 
        else if (!checkEndDepotTW(solu, u_route.last(), 
                u_route.getVehicle().getEndID())) {
            // Case 2: u is not the last node before the vehicle depot
            return false;
        }

        // Calculate waiting time saving
        TimeWindowInfo utwInfo = (TimeWindowInfo)solu.getInfo(u);
        // u's own waiting and delay leave the totals.
        waitingTimeSaving -= utwInfo.getWaitTime();
        delayTimeSaving -= utwInfo.getDelayTime();

        // Calculate time Saving
        int u_lID = u_route.last();
        if (u == u_lID) {
            // If the customer is the last one of the route,
            // use the previous customer for the time update process.
            u_lID = solu.getPrevCustomer(u);
        }
        u_timeSaving = updateTime(solu, u_rID, u_lID);

        timeSaving = u_timeSaving;

        return true;
    }

    @Override
    public boolean evaluate(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID(); 
        int u_pos = u_aux.getPos(); 

        // Check whether the pos and rID are totally correct
        if (u_rID < 0 || u_pos < 0) return false;

        Route u_route = solu.getRoute(u_rID);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);
        Problem prob = solu.getProblem();

        if (!evaluateAllowVehicle(solu, cIDs)) return false;

        if (!evaluatePickupDeliverySequence(solu, cIDs)) {
            return false;
        }

        numVehicleSaving = 0;
        // A route holding only u becomes empty and is removed in move, freeing a vehicle.
        if (u_route.numOfCustomers() == 1) {
            // If this u_route only has one node, the numVehicleSaving is -1
            numVehicleSaving = -1;
        }

        // Initialize dict in evaluatePickupDelivery
        dict = null;
        // dict was set to null just above, so no entries from an earlier evaluation carry over.
        if (!evaluatePickupDelivery(solu, cIDs)) {
            return false;
        }

        int loadLen = prob.getLoadLen();
        if (u_newLoad == null) u_newLoad = new double[loadLen];
        if (penaltyLoadSaving == null) penaltyLoadSaving = new double[loadLen];
        // This computes, per load dimension, the new load and the change in overload. With
        // capacity 10, old load 12 and new load 9, penaltyLoadSaving is 0 - 2 = -2.
        for (int l = 0; l < loadLen; l++) {
            u_newLoad[l] = u_route.getObjectives().getLoad()[l] 
                    - prob.getNode(u).getPickup()[l];

            // If the customer u requires both pickup and delivery,
            // its delivery is added back as well
            if (Utils.getPickupDelivery(prob, u).size() > 1) {
                u_newLoad[l] += prob.getNode(u).getDelivery()[l];
            }

            // Penalty change
            penaltyLoadSaving[l] = Math.max(u_newLoad[l] 
                    - u_route.getVehicle().getCapacity()[l], 0)
                    - Math.max(u_route.getObjectives().getLoad()[l] 
                            - u_route.getVehicle().getCapacity()[l], 0);
        }

        // Distance change
        double u_changedDist = prob.getDistance(t, v) 
                - prob.getDistance(t, u) - prob.getDistance(u, v);
        // With d(t,v)=5, d(t,u)=3 and d(u,v)=4, the route shortens by 2.
        u_newDist = u_route.getObjectives().getDistance() + u_changedDist;
        distSaving = u_changedDist;

        boolean flag = true;

        if (solu.getProblem().getSolutionType().getClass() 
                == TimeWindowSolutionType.class) {
            flag = evaluateTW(solu, cIDs);
        }

        // Update the number of customer change
        if (flag) numCustomerSaving = -1;

        return flag;
    }

    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() 
                        != CVRPPDTW.class) {
            return;
        }

        setPickupDeliveryInfo(solu);
    }

    @Override
    protected void moveTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() 
                != TimeWindowSolutionType.class) {
            return;
        }

        int u = cIDs[0];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID(); 
        Route u_route = solu.getRoute(u_rID);

        TimeWindowInfo utwInfo = (TimeWindowInfo)solu.getInfo(u);
        // u leaves every route, so its time window values are cleared.
        utwInfo.setTimeWindowValues(0.0, 0.0, 0.0, 0.0);

        setTimeWindowInfo(solu);

        // Update the information of u_route
        TimeWindowObjectives uRouteObjs 
                = (TimeWindowObjectives)u_route.getObjectives();
        uRouteObjs.addWaitingTime(waitingTimeSaving);
        uRouteObjs.addDelayTime(delayTimeSaving);
        uRouteObjs.addTime(timeSaving);

        // Update the information for the entire problem, 
        // i.e. solu.waitingTime and solu.delayTime
        TimeWindowObjectives soluObjs 
                = (TimeWindowObjectives)solu.getObjectives();
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);
    }

    @Override
    public void move(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID(); 
        int u_pos = u_aux.getPos(); 
        Route u_route = solu.getRoute(u_rID);

        // Update pick-up and delivery information
        movePickupDelivery(solu, cIDs); 

        // Update time window related information
        if (solu.getProblem().getSolutionType().getClass() 
                == TimeWindowSolutionType.class) {
            // This runs before u's rID is set to -1 below, since moveTW looks up u's route through
            // it.
            moveTW(solu, cIDs);
        }

        // Update the position of the subsequent customers of the u_route
        // by subtracting 1
        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
            // Positions are decremented while u is still in the list, so indices above u_pos refer
            // to the customers after it.
            int cID = u_route.getCustomer(idx); // Get customer ID
            solu.getInfo(cID).addPos(-1);
        }

        // Remove the rID and pos of customer u
        solu.getInfo(u).setrID(-1);
        solu.getInfo(u).setPos(-1);

        // Update solution's attributes
        solu.getObjectives().addDistance(distSaving); 
        // This must come before setValues below, which overwrites the route load read here.
        solu.getObjectives().addLoad(
                Utils.arraySub(u_newLoad, u_route.getObjectives().getLoad()), 
                true);

        // Update the u_route's attributes
        u_route.getCustomerList().remove(u_pos);
        u_route.getObjectives().setValues(1, u_newDist, 
                u_newLoad);

        // If the u_route does not contain any customers,
        // remove the route from the solution as it is empty
        if (u_route.numOfCustomers() == 0) {
            // In this case numVehicleSaving is already -1 from evaluate.
            solu.removeRoute(u_rID);
            numVehicleSaving = -1;
        }
    }

    @Override
    public Object execute(Object obj) {
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1]; // [u]

        if (evaluate(solu, cIDs)) {
            move(solu, cIDs);
        }

        // Returns true whether or not the move was applied.
        return true;
    }
}
