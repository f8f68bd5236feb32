/*
 * InjectAft evaluates and applies a local-search move that puts customer i directly after customer
 * u in u's route, with cIDs = (i, u). evaluate checks the vehicle match, the tentative load
 * records, the new route load against capacity, the added distance against the maximum route
 * length and, for time-window solutions, the tentative schedule; on success it sets
 * numCustomerSaving to 1. It leaves u_newLoad, u_newDist, distSaving and the time savings in
 * fields, so move must follow a successful evaluate on the same cIDs. move then commits the
 * records, shifts positions, updates objectives and inserts i.
 */
package jvrp.operators.localSearch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jvrp.core.Info;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.Constants;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inject Customer i after Customer u
 * 
 */
public class InjectAft extends LocalSearch {

    private static final Logger LOG = LoggerFactory.getLogger(InjectAft.class.getName());

    /**
     * Distance of u's route after the insertion, set by evaluate and written to the route by move.
     */
    private double u_newDist;

    /**
     * Load of u's route after the insertion; allocated on the first evaluate and refilled on later
     * calls.
     */
    private double[] u_newLoad;

    /**
     * Change in u's route time from evaluateTW, added to the route's objectives in moveTW.
     */
    private double u_timeSaving;

    public InjectAft(HashMap<String, Object> parameters) {
        super(parameters);
        name = "InjectAfter";
    }

    /**
     * Rejects u == i and otherwise accepts only when the problem's vehicle match allows i on u's
     * vehicle.
     */
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        int i = cIDs[0];
        int u = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        Route u_route = solu.getRoute(u_rID);

        // If u == i
        if (u == i) { return false; }

        // Check vehicle_u allows i
        String u_VehID = u_route.getVehicle().getId();
        return solu.getProblem().matchVehicle(i, u_VehID);
    }

    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
        return true;
    }

    /**
     * For pickup-delivery problems, replays loads along u's route with i inserted: the first
     * customer through u from the vehicle's start, then i after u, then the rest after i; any
     * false from updatePickupDeliveryInfo rejects the move.
     */
    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) { return true; }

        int i = cIDs[0];
        int u = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        Route u_route = solu.getRoute(u_rID);
        Problem prob = solu.getProblem();

        // If u == i
        if (u == i) { return false; }

        if (dict == null) {
            dict = new HashMap<>();
        }

        List<Integer> nodes = null;
        int fID = u_route.first();
        int loadLen = prob.getLoadLen();
        double[] depotDelivery = new double[loadLen];

        // The depot load is the first customer's arrival load plus its delivery minus its pickup;
        // when i's pickupAt is the depot constant, i's delivery is added as well, since the depot
        // must load it too.
        for (int l = 0; l < loadLen; l++) {
            depotDelivery[l] = solu.getInfo(fID).getLoad()[l] + prob.getNode(fID).getDelivery()[l] - prob.getNode(fID).getPickup()[l];
            if (prob.getNode(i).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
                depotDelivery[l] += prob.getNode(i).getDelivery()[l];
            }
        }

        // route.first --> u
        nodes = u_route.getCustomerList().subList(0, u_pos + 1);
        if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, u_route.getVehicle().getStartID(), nodes)) { return false; }
        // The depot load is carried on to i only when u is the first customer; otherwise i starts
        // from a zero array.
        if (u_pos != 0) {
            depotDelivery = new double[loadLen];
        }

        // insert i
        nodes = Arrays.asList(new Integer[] { i });
        if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, u, nodes)) { return false; }

        // u.next --> route.last
        nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
        // The tail follows i and starts from a zero depot load.
        return updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes);
    }

    /**
     * For time-window solutions, checks the edge u to i, builds tentative times for i and the
     * customers after it, checks the end depot, and records the route time change in both
     * u_timeSaving and timeSaving.
     */
    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) { return true; }

        int i = cIDs[0];
        int u = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        Route u_route = solu.getRoute(u_rID);

        // If u == i
        if (u == i) { return false; }

        // Check i's time window.
        if (!preConditionTimeWindow(solu, new int[] { u, i })) { return false; }

        waitingTimeSaving = 0.0;
        delayTimeSaving = 0.0;
        timeSaving = 0.0;

        if (dict == null) {
            dict = new HashMap<>();
        }

        List<Integer> nodes = null;

        // u --> i
        nodes = Arrays.asList(new Integer[] { i });
        if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false)) { return false; }
        dict.get(i).setrID(u_rID); // i is not routed yet: it runs on u_route

        // i --> route.last
        nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
        if (!updateTimeWindowInfo(solu, u_rID, i, nodes, false)) { return false; }

        // If u was last, i becomes the last customer, so the end depot is checked from i; the same
        // rule picks the last customer passed to updateTime.
        int lastCID = u_route.last();
        if (u_pos == u_route.numOfCustomers() - 1) {
            lastCID = i;
        }
        if (!checkEndDepotTW(solu, lastCID, u_route.getVehicle().getEndID())) { return false; }

        int u_lID = u_route.last();
        if (u == u_lID) {
            u_lID = i;
        }
        u_timeSaving = updateTime(solu, u_rID, u_lID);

        timeSaving = u_timeSaving;

        return true;
    }

    @Override
    public boolean evaluate(Solution solu, int[] cIDs) {
        int i = cIDs[0];
        int u = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        Route u_route = solu.getRoute(u_rID);
        int v = solu.getNextCustomer(u);
        Problem prob = solu.getProblem();
        // numCustomerSaving becomes 1 only when every check below passes.
        numCustomerSaving = 0;
        numVehicleSaving = 0;

        // If u == i
        if (u == i) { return false; }

        // Check vehicle_u allows i
        if (!evaluateAllowVehicle(solu, cIDs)) { return false; }

        // Check if pickup-delivery locate in one route
        if (!evaluatePickupDeliverySequence(solu, cIDs)) { return false; }

        // Check if pick delivery allow
        dict = null;
        if (!evaluatePickupDelivery(solu, cIDs)) { return false; }

        // load and capacity
        int loadLen = prob.getLoadLen();
        if (u_newLoad == null) {
            u_newLoad = new double[loadLen]; // assume i with only pickup
        }
        // New load is the route load plus i's pickup, less i's delivery when
        // Utils.getPickupDelivery returns more than one node for i. Example: route load 30, pickup
        // 5 and delivery 3 with such a pair gives 32.
        for (int l = 0; l < loadLen; l++) {
            u_newLoad[l] = u_route.getObjectives().getLoad()[l] + prob.getNode(i).getPickup()[l];
            if (Utils.getPickupDelivery(prob, i).size() > 1) {
                u_newLoad[l] -= prob.getNode(i).getDelivery()[l]; // assume with more than one node of pickup or delivery
            }
        }

        // With a factor of 1, any dimension above capacity rejects the move, so penaltyLoadSaving
        // remains an all-zero array.
        penaltyLoadSaving = new double[loadLen];
        double ls = 1;
        for (int l = 0; l < loadLen; l++) {
            if (u_newLoad[l] > ls * u_route.getVehicle().getCapacity()[l])
                return false;
        }

        // Distance
        double u_changedDist = prob.getDistance(u, i) + prob.getDistance(i, v) - prob.getDistance(u, v);
        // Insertion replaces edge u-v with u-i and i-v. Example: d(u,v) = 10, d(u,i) = 4, d(i,v) =
        // 8 adds 2; the move fails if the route would exceed the maximum length.
        if (u_route.getObjectives().getDistance() + u_changedDist > solu.getProblem().getMaxRouteLength()) { return false; }
        distSaving = u_changedDist;
        u_newDist = u_route.getObjectives().getDistance() + distSaving;

        // TimeWindow time
        boolean flag = true;
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            flag = evaluateTW(solu, cIDs);
        }

        if (flag) {
            numCustomerSaving = 1;
        }
        return flag;
    }

    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) { return; }

        setPickupDeliveryInfo(solu);
    }

    /**
     * Commits the tentative times and adds the savings to u's route and the solution; u_timeSaving
     * and timeSaving hold the same value after evaluateTW.
     */
    @Override
    protected void moveTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) { return; }

        int u = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        Route u_route = solu.getRoute(u_rID);

        setTimeWindowInfo(solu);

        TimeWindowObjectives uRouteObjs = (TimeWindowObjectives) u_route.getObjectives();
        uRouteObjs.addWaitingTime(waitingTimeSaving);
        uRouteObjs.addDelayTime(delayTimeSaving);
        uRouteObjs.addTime(u_timeSaving);

        TimeWindowObjectives soluObjs = (TimeWindowObjectives) solu.getObjectives();
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);

    }

    /**
     * Applies the insertion evaluated just before, using u_newLoad, u_newDist and distSaving from
     * that call.
     */
    @Override
    public void move(Solution solu, int[] cIDs) {
        int i = cIDs[0];
        int u = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        Route u_route = solu.getRoute(u_rID);

        // Update pickup, delivery and load information
        movePickupDelivery(solu, cIDs);

        // Update waiting time, delay time and time information
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            moveTW(solu, cIDs);
        }

        // move pos of customer (u.pos, ...]
        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
            // Customers after u move one place right; this runs before the list insert, so idx
            // still reads the old order.
            int cID = u_route.getCustomer(idx);
            solu.getInfo(cID).addPos(1);
        }

        // Assign i at u.pos+1
        solu.getInfo(i).setrID(u_rID);
        // i takes u's route and the slot right after u.
        solu.getInfo(i).setPos(u_pos + 1);

        // Assign load and distance
        solu.getObjectives().addLoad(Utils.arraySub(u_newLoad, u_route.getObjectives().getLoad()), true);
        solu.getObjectives().addDistance(distSaving);

        // Change routes
        u_route.getCustomerList().add(u_pos + 1, i);

        u_route.getObjectives().setDistance(u_newDist);
        u_route.getObjectives().setLoad(u_newLoad);
    }

    /**
     * paras holds the Solution and the (i, u) pair; a wrong length is only logged, and true is
     * returned whether or not the move was applied.
     */
    @Override
    public Object execute(Object obj) {
        // Init Paras
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1]; // (i, u)
        if (cIDs.length != 2) {
            LOG.error("Must have 2 customers in LocalSearch {}", name);
        }

        // if valid move, update solution (objectives, routes, load/capacity)
        if (evaluate(solu, cIDs)) {
            move(solu, cIDs);
        }

        return true;
    }
}
