/*
 * Merges two routes: route rID2's customers are appended after the last customer of route rID1,
 * the merged route takes route rID2's end depot, and route rID2 is removed. evaluate checks
 * pickup-delivery loads, capacity, maximum route length and time windows, computing savings into
 * operator fields (newDist, newLoad, distSaving, timeSaving and others). move then applies the
 * change from those same fields, so it must follow a successful evaluate on the same solution and
 * IDs with no other evaluation in between. execute chains the two.
 */
package jvrp.operators.localSearch;

import java.util.HashMap;

import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the Concatenate local search. <br> i: 0, 1, ..., u<br> j: v, ..., r <br> after
 * concatenation: <br> i: 0, 1, ..., u, v, ..., r <br> j is removed
 */
public class Concatenate extends LocalSearch {

    private static final Logger LOG = LoggerFactory.getLogger(Concatenate.class.getName());

    /**
     * Computed in evaluate and written into route1's objectives by move.
     */
    private double newDist;
    private double[] newLoad;

    private double[] i_penaltyLoadSaving;
    private double[] j_penaltyLoadSaving;

    /**
     * i_timeSaving is the change in route1's time; j_timeSaving removes route2's whole time; their
     * sum becomes timeSaving for the solution.
     */
    private double i_timeSaving;
    private double j_timeSaving;

    public Concatenate(HashMap<String, Object> parameters) {
        super(parameters);
        name = "Concatenate";
    }

    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] IDs) {
        // Appending one route to another needs no vehicle-type check here, so this always passes.
        return true;
    }

    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] IDs) {
        return true;
    }

    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        // Only pickup-delivery problem types need the load replay; every other type passes.
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) {
            return true;
        }

        int rID1 = cIDs[0];
        int rID2 = cIDs[1];

        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        if (dict == null) {
            dict = new HashMap<>();
        }

        Problem prob = solu.getProblem();
        int fID1 = route1.first();
        int fID2 = route2.first();

        int loadLen = solu.getProblem().getLoadLen();
        double[] depotDelivery1 = new double[loadLen];
        double[] depotDelivery2 = new double[loadLen];
        double[] depotDelivery = new double[loadLen];

        // Each route's load leaving its depot is rebuilt from its first customer: recorded load +
        // delivery - pickup, e.g. 5 + 3 - 1 = 7. The merged route must leave carrying the sum for
        // both routes.
        for (int l = 0; l < loadLen; l++) {
            depotDelivery1[l] = solu.getInfo(fID1).getLoad()[l] + prob.getNode(fID1).getDelivery()[l] - prob.getNode(fID1).getPickup()[l];
            depotDelivery2[l] = solu.getInfo(fID2).getLoad()[l] + prob.getNode(fID2).getDelivery()[l] - prob.getNode(fID2).getPickup()[l];
            depotDelivery[l] = depotDelivery1[l] + depotDelivery2[l];
        }

        // update pickupDelivery information
        int dID = route1.getVehicle().getStartID();

        // First replays route1's customers from the start depot with the combined load, then
        // continues with route2's customers after route1's last customer, passing a zero array as
        // extra starting load; both replays are recorded under rID1.
        if (updatePickupDeliveryInfo(solu, rID1, depotDelivery, dID, route1.getCustomerList()) == false) {
            return false;
        }
        if (updatePickupDeliveryInfo(solu, rID1, new double[loadLen], route1.last(), route2.getCustomerList()) == false) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) {
            return true;
        }

        int rID1 = cIDs[0];
        int rID2 = cIDs[1];

        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        // check constraints for merged customer
        if (preConditionTimeWindow(solu, new int[]{route1.last(), route2.first()}) == false) {
            return false;
        }

        // Zeroed per evaluation; moveTW later adds these to the route and solution objectives.
        waitingTimeSaving = 0;
        delayTimeSaving = 0;
        timeSaving = 0;

        if (dict == null) {
            dict = new HashMap<>();
        }

        // update time window information for route2's customers appended after the last customer of route1
        int cID = route1.last();
        if (updateTimeWindowInfo(solu, rID1, cID, route2.getCustomerList(), false) == false) {
            return false;
        }

        // check whether return end depot on time
        if (checkEndDepotTW(solu, route2.last(), route2.getVehicle().getEndID()) == false) {
            return false;
        }

        // the merged route ends at the end depot of route2
        i_timeSaving = updateTime(solu, rID1, route2.last()) + solu.getProblem().getTime(route2.last(), route2.getVehicle().getEndID())
                - solu.getProblem().getTime(route2.last(), route1.getVehicle().getEndID());
        // Negative because route2's entire time leaves the solution.
        j_timeSaving = -((TimeWindowObjectives) route2.getObjectives()).getTime();

        timeSaving = i_timeSaving + j_timeSaving;

        return true;
    }

    @Override
    public boolean evaluate(Solution solu, int[] cIDs) {
        int rID1 = cIDs[0];
        int rID2 = cIDs[1];

        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);
        Problem prob = solu.getProblem();

        // The customers only change routes, so their total is unchanged.
        numCustomerSaving = 0;

        if (rID1 == rID2) {
            return false;
        }

        if (evaluateAllowVehicle(solu, cIDs) == false) {
            return false;
        }

        if (evaluatePickupDeliverySequence(solu, cIDs) == false) {
            return false;
        }

        // Cleared so pickup-delivery state left by an earlier evaluation is not reused.
        dict = null;
        if (evaluatePickupDelivery(solu, cIDs) == false) {
            return false;
        }

        // check constraints for capacity
        newLoad = Utils.arraySum(route1.getObjectives().getLoad(), route2.getObjectives().getLoad());

        double ls = 1;

        penaltyLoadSaving = new double[newLoad.length];
        for (int l = 0; l < newLoad.length; l++) {
            if (newLoad[l] > ls * route1.getVehicle().getCapacity()[l]) {
                return false;
            }
        }

        // i d1s -> ... -> u -> d1
        // j d2 -> v -> ... -> d2e
        // after
        // i d1s -> ... -> u -> v -> ... -> d2e
        // j is removed
        int d1 = route1.getVehicle().getEndID();
        int d2 = route2.getVehicle().getStartID();

        int u = route1.last();
        int v = route2.first();

        // Adds the new link u→v and drops u→d1 and d2→v; with 4, 6 and 5 the saving is -7, so
        // total distance shrinks by 7.
        distSaving = prob.getDistance(u, v) - prob.getDistance(u, d1) - prob.getDistance(d2, v);

        // check constraints for distance
        newDist = route1.getObjectives().getDistance() + route2.getObjectives().getDistance() + distSaving;

        if (newDist > prob.getMaxRouteLength()) {
            return false;
        }

        // The merge always frees one vehicle.
        numVehicleSaving = -1;

        boolean flag = true;
        // check time windows constraints
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            flag = evaluateTW(solu, cIDs);
        }

        return flag;
    }

    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) {
            return;
        }
        // Receives no IDs, so it works from state held on the operator from the preceding
        // evaluate.
        setPickupDeliveryInfo(solu);
    }

    @Override
    protected void moveTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) {
            return;
        }

        int rID1 = cIDs[0];
        int rID2 = cIDs[1];

        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        setTimeWindowInfo(solu);

        TimeWindowObjectives route1Objs = (TimeWindowObjectives) route1.getObjectives();
        TimeWindowObjectives route2Objs = (TimeWindowObjectives) route2.getObjectives();

        // route1 inherits route2's waiting and delay plus the junction savings; its time changes
        // only by i_timeSaving, while the solution also loses route2's time through timeSaving.
        route1Objs.addWaitingTime(route2Objs.getWaitingTime() + waitingTimeSaving);
        route1Objs.addDelayTime(route2Objs.getDelayTime() + delayTimeSaving);
        route1Objs.addTime(i_timeSaving);

        TimeWindowObjectives soluObjs = (TimeWindowObjectives) solu.getObjectives();
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);
    }

    @Override
    public void move(Solution solu, int[] cIDs) {
        int rID1 = cIDs[0];
        int rID2 = cIDs[1];

        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        // update pickup and delivery information
        movePickupDelivery(solu, cIDs);

        // update time windows
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            moveTW(solu, cIDs);
        }

        // Captured before appending, so route2's customers can be given positions continuing
        // route1's old sequence.
        int orig_route1_numCustomers = route1.numOfCustomers();

        // append route2's customers to route1
        for (int idx = 0; idx < route2.numOfCustomers(); idx++) {
            int cID = route2.getCustomer(idx);
            route1.getCustomerList().add(cID);
        }

        // update the end
        route1.getVehicle().setEndID(route2.getVehicle().getEndID());

        // update objectives
        route1.getObjectives().setValues(1, newDist, newLoad);
        // route2 is deleted
        route2.getObjectives().setValues(0, 0, new double[newLoad.length]);

        // update solution
        for (int idx = 0; idx < route2.numOfCustomers(); idx++) {
            int cID = route2.getCustomer(idx);
            solu.getInfo(cID).setrID(rID1);
            // Example: if route1 had 3 customers, route2's customer at index 0 gets position 3.
            solu.getInfo(cID).setPos(orig_route1_numCustomers + idx);
        }

        int i;
        int j;
        // update routeID for later routes
        for (i = rID2 + 1; i < solu.numOfRoutes(); i++) {
            for (j = 0; j < solu.getRoute(i).numOfCustomers(); j++) {
                int cID = solu.getRoute(i).getCustomer(j);
                solu.getInfo(cID).setrID(i - 1);
            }
        }
        // remove route rID2 in solution
        solu.getRouteList().remove(rID2);

        // fix objectives in solution
        numVehicleSaving = -1;
        // Vehicle and distance totals are adjusted here; time-window totals were already adjusted
        // in moveTW.
        solu.getObjectives().addNumOfVehicles(numVehicleSaving);
        solu.getObjectives().addDistance(distSaving);
    }

    @Override
    public Object execute(Object obj) {
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1];

        if (cIDs.length != 2) {
            // Only logged; execution continues with the first two entries.
            LOG.error("Must have 2 customers in LocalSearch {}", name);
        }

        // The move is applied only when evaluate accepts it, and true is returned either way.
        if (evaluate(solu, cIDs)) {
            move(solu, cIDs);
        }

        return true;
    }

}
