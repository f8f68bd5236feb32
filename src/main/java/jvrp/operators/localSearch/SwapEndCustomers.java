/*
 * Evaluates and applies a two-route tail exchange: for customers u and i on different routes,
 * every customer after u moves behind i and every customer after i moves behind u. Route u becomes
 * u's head plus i's tail, and route i becomes i's head plus u's tail. evaluate runs the checks in
 * a fixed order: distinct routes, not both last, vehicle compatibility, pickup-delivery pairing
 * and loads, capacity, maximum route length, then time windows. It stores the new distances, loads
 * and time savings in fields. move reads those fields, so it must follow a successful evaluate on
 * the same pair with nothing changed in between, which execute ensures.
 */
package jvrp.operators.localSearch;

import java.util.ArrayList;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwapEndCustomers extends LocalSearch {

    /**
     * Used only by execute, to report a customer array of the wrong length.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SwapEndCustomers.class.getName()); 

    // save some intermediate variables which may be used in movement
    // for dis-minimization
    private double u_newDist;
    /**
     * New total distance of route i (u_newDist above holds route u's); evaluate sets it and move
     * writes it into the route objectives.
     */
    private double i_newDist;
    /**
     * New per-dimension loads of routes u and i, allocated once with the problem's load length on
     * the first evaluate, overwritten on each later call, and handed to setValues by move.
     */
    private double[] u_newLoad;
    private double[] i_newLoad;

    // save some temp variables for calculating fitness
    // for time window avoidance
    private double u_waitingTimeSaving;
    /**
     * Waiting and delay changes for route u (here) and route i (next two fields), computed in
     * evaluateTW; moveTW adds them to the route objectives.
     */
    private double u_delayTimeSaving;
    private double i_waitingTimeSaving;
    private double i_delayTimeSaving;

    private double u_penaltyTWSaving;
    private double i_penaltyTWSaving;
    private double[] u_penaltyLoadSaving;
    private double[] i_penaltyLoadSaving;

    /**
     * Travel-time changes per route, returned by updateTime for each route's new last node; their
     * sum becomes timeSaving.
     */
    private double u_timeSaving;
    private double i_timeSaving;

    /**
     * Passes the parameters to LocalSearch and sets the name shown in execute's error log.
     */
    public SwapEndCustomers(HashMap<String, Object>parameters) {
        super(parameters);
        this.name = "SwapEndCustomers";
    }

    /**
     * Rejects the swap when a moved customer would ride a vehicle it may not use: the customers
     * after u go to route i and are checked against route i's vehicle, and the customers after i
     * are checked against route u's vehicle.
     */
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        int u_prev = solu.getPrevCustomer(u);
        int u_next = solu.getNextCustomer(u);
        int i_prev = solu.getPrevCustomer(i);
        int i_next = solu.getNextCustomer(i);

        Problem prob = solu.getProblem();

        // should not be in the same route, that involves other movement
        if (u_rID == i_rID) {
            return false;
        }

        // nothing to swap if both are the last customers of their routes
        if (i_pos == i_route.numOfCustomers() - 1
                && u_pos == u_route.numOfCustomers() - 1) {
            return false;
        }

        // allowed vehicles

        // for route-i, after i is moved to route-u, all the following customers
        // should have the vehicle-type which is allowed for route-u
        String i_VehID = solu.getRoute(i_rID).getVehicle().getId();
        // Starting at u_pos + 1 leaves u out, because u stays on its own route.
        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
            int cID = u_route.getCustomer(idx);
            if (!solu.getProblem().matchVehicle(cID, i_VehID)) {
                return false;
            }
        }

        // for route-u, after u is moved to route-i, all the following customers
        // should have the vehicle-type which is allowed for route-i
        String u_VehID = solu.getRoute(u_rID).getVehicle().getId();
        for (int idx = i_pos + 1; idx < i_route.numOfCustomers(); idx++) {
            int cID = i_route.getCustomer(idx);
            if (!solu.getProblem().matchVehicle(cID, u_VehID)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only CVRPPD and CVRPPDTW problems; all other types pass. Both tails go into one list,
     * and each node of a pickup-delivery pair must find its partner in that list, so a pair never
     * ends up split between a staying head and a moving tail. Example: pickup 7 after u with its
     * delivery 9 before u fails, since 7 moves to route i while 9 stays.
     */
    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {

        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) {
            return true;
        }

        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        Problem prob = solu.getProblem();

        // collect all the nodes that will be moved to a different route
        List<Integer> nodes = new ArrayList();
        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
            nodes.add(u_route.getCustomer(idx));
        }
        for (int idx = i_pos + 1; idx < i_route.numOfCustomers(); idx++) {
            nodes.add(i_route.getCustomer(idx));
        }

        // for each node in a P-D pair, its partner node must be moved as well
        for (int cID : nodes) {
            int pickupAt = prob.getNode(cID).getPickupAt();
            int deliveryTo = prob.getNode(cID).getDeliveryTo();

            // Both indices above -1 mark a paired node: the node equal to pickupAt needs its
            // deliveryTo partner moved, and the node equal to deliveryTo needs its pickupAt
            // partner moved.
            if (pickupAt > -1 && deliveryTo > -1) {
                if (pickupAt == cID) {
                    if (!nodes.contains(deliveryTo)) {
                        return false;
                    }
                } else if (deliveryTo == cID) {
                    if (!nodes.contains(pickupAt)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * For pickup-delivery problems, checks loads along both new routes by passing four segments to
     * updatePickupDeliveryInfo in this order: route u's head from its start depot, i's tail
     * continuing from u, route i's head, then u's tail continuing from i. Any false result rejects
     * the swap. evaluate sets dict to null beforehand, so each candidate gets a fresh map here.
     */
    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {

        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) {
            return true;
        }

        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        int u_prev = solu.getPrevCustomer(u);
        int u_next = solu.getNextCustomer(u);
        int i_prev = solu.getPrevCustomer(i);
        int i_next = solu.getNextCustomer(i);

        Problem prob = solu.getProblem();

        // should not be in the same route, that involves other movement
        if (u_rID == i_rID) {
            return false;
        }

        // nothing to swap if both are the last customers of their routes
        if (i_pos == i_route.numOfCustomers() - 1
                && u_pos == u_route.numOfCustomers() - 1) {
            return false;
        }

        if (dict == null) {
            dict = new HashMap<>();
        }

        // 0. get the delivery-only amount for each delivery-only customers,
        // and store it at 'depot'
        int fID = u_route.first();
        int loadLen = prob.getLoadLen();
        double[] u_depotDelivery = new double[loadLen];
        double[] i_depotDelivery = new double[loadLen];
        for (int l = 0; l < loadLen; l++) {
            u_depotDelivery[l] = solu.getInfo(fID).getLoad()[l]
                    + prob.getNode(fID).getDelivery()[l]
                    - prob.getNode(fID).getPickup()[l];
        }
        fID = i_route.first();
        for (int l = 0; l < loadLen; l++) {
            i_depotDelivery[l] = solu.getInfo(fID).getLoad()[l]
                    + prob.getNode(fID).getDelivery()[l]
                    - prob.getNode(fID).getPickup()[l];
        }

        // for u-part
        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
            int cID = u_route.getCustomer(idx);
            if (prob.getNode(cID).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
                for (int l = 0; l < loadLen; l++) {
                    u_depotDelivery[l] -= prob.getNode(cID).getDelivery()[l];
                    i_depotDelivery[l] += prob.getNode(cID).getDelivery()[l];
                }
            }
        }

        // for i-part
        for (int idx = i_pos + 1; idx < i_route.numOfCustomers(); idx++) {
            int cID = i_route.getCustomer(idx);
            if (prob.getNode(cID).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
                for (int l = 0; l < loadLen; l++) {
                    i_depotDelivery[l] -= prob.getNode(cID).getDelivery()[l];
                    u_depotDelivery[l] += prob.getNode(cID).getDelivery()[l];
                }
            }
        }

        // 1. u_route's head part from depot to u
        List<Integer> nodes = u_route.getCustomerList().subList(0, u_pos + 1);
        if (!updatePickupDeliveryInfo(solu, u_rID, u_depotDelivery,
                u_route.getVehicle().getStartID(), nodes)) {
            return false;
        }

        // add the later ones
        if (u_pos != 0) {
            u_depotDelivery = new double[loadLen];
        }
        // u position from depot
        nodes = i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers());
        // i's tail is evaluated as following u on route u, where it will sit after the swap.
        if (!updatePickupDeliveryInfo(solu, u_rID, u_depotDelivery, u, nodes)) {
            return false;
        }

        // 2. i_route's head part from depot to i
        nodes = i_route.getCustomerList().subList(0, i_pos + 1);
        if (!updatePickupDeliveryInfo(solu, i_rID, i_depotDelivery,
                i_route.getVehicle().getStartID(), nodes)) {
            return false;
        }

        // add the later ones
        if (i_pos != 0) {
            i_depotDelivery = new double[loadLen];
        }
        // i position from depot
        nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
        return updatePickupDeliveryInfo(solu, i_rID, i_depotDelivery, i, nodes); // may return false
    }

    /**
     * Runs only for TimeWindowSolutionType solutions. After the same route and end checks as
     * evaluate, it checks the two new links u→j and i→v, walks each moved tail in its new route
     * with updateTimeWindowInfo, and checks the end depot reached from each new last node. The
     * inherited totals are zeroed, read back after those calls, and split into the per-route
     * fields that moveTW applies.
     */
    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {

        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) {
            return true;
        }

        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        int u_prev = solu.getPrevCustomer(u);
        // j follows i and v follows u; after the swap u links to j and i links to v.
        int j = solu.getNextCustomer(i);
        int i_prev = solu.getPrevCustomer(i);
        int v = solu.getNextCustomer(u);

        // TODO: should not be in the same route, that involves other movement
        // in case this can happen, below code need to be modified correspondingly
        if (u_rID == i_rID) {
            return false;
        }

        // nothing to swap if both are the last customers of their routes
        if (i_pos == i_route.numOfCustomers() - 1 
                && u_pos == u_route.numOfCustomers() - 1) {
            return false;
        }

        // u,j should satisfy the time window constraints
        if (!preConditionTimeWindow(solu, new int[]{u, j})) {
            return false;
        }
        if (!preConditionTimeWindow(solu, new int[]{i, v})) {
            return false;
        }

        // Zeroed here because both updateTimeWindowInfo calls below change these shared totals,
        // and route i's share is later taken as the remainder.
        waitingTimeSaving = 0;
        delayTimeSaving = 0;
        timeSaving = 0;

        if (dict == null) {
            dict = new HashMap<>();
        }

        // first part
        List<Integer> nodes = i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers());
        if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false)) {
            return false;
        }
        // When i has followers, route u will end at i_route.last(), so arrival at route u's end
        // depot is checked from there.
        if (i_pos < i_route.numOfCustomers() - 1) {
            if (!checkEndDepotTW(solu, i_route.last(), u_route.getVehicle().getEndID())) {
                return false;
            }
        }

        // the change amount
        u_waitingTimeSaving = waitingTimeSaving;
        u_delayTimeSaving = delayTimeSaving;

        // Example: with 6 customers and u_pos 1, 1 < 3, so u's tail is the route total minus
        // customers 0 and 1; with u_pos 4, only customer 5 is summed directly.
        if (u_pos < u_route.numOfCustomers() / 2) {
            TimeWindowObjectives uRouteObjs = (TimeWindowObjectives) u_route.getObjectives();
            u_waitingTimeSaving = u_waitingTimeSaving - uRouteObjs.getWaitingTime();
            u_delayTimeSaving = u_delayTimeSaving - uRouteObjs.getDelayTime();

            for (int idx = 0; idx <= u_pos; idx++) {
                int cID = u_route.getCustomer(idx);
                TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(cID);
                u_waitingTimeSaving = u_waitingTimeSaving + twInfo.getWaitTime();
                u_delayTimeSaving = u_delayTimeSaving + twInfo.getDelayTime();
            }
        } else {
            for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
                int cID = u_route.getCustomer(idx);
                TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(cID);
                u_waitingTimeSaving = u_waitingTimeSaving - twInfo.getWaitTime();
                u_delayTimeSaving = u_delayTimeSaving - twInfo.getDelayTime();
            }
        }

        // The same shorter-side choice applies to i's tail, with signs reversed because its old
        // values are added.
        if (i_pos < i_route.numOfCustomers() / 2) {
            TimeWindowObjectives iRouteObjs = (TimeWindowObjectives) i_route.getObjectives();
            u_waitingTimeSaving = u_waitingTimeSaving + iRouteObjs.getWaitingTime();
            u_delayTimeSaving = u_delayTimeSaving + iRouteObjs.getDelayTime();

            for (int idx = 0; idx <= i_pos; idx++) {
                int cID = i_route.getCustomer(idx);
                TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(cID);
                u_waitingTimeSaving = u_waitingTimeSaving - twInfo.getWaitTime();
                u_delayTimeSaving = u_delayTimeSaving - twInfo.getDelayTime();
            }
        } else {
            for (int idx = i_pos + 1; idx < i_route.numOfCustomers(); idx++) {
                int cID = i_route.getCustomer(idx);
                TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(cID);
                u_waitingTimeSaving = u_waitingTimeSaving + twInfo.getWaitTime();
                u_delayTimeSaving = u_delayTimeSaving + twInfo.getDelayTime();
            }
        }

        // ------------ for i-part -------------
        // second part
        nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
        if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false)) {
            return false;
        }
        if (u_pos < u_route.numOfCustomers() - 1) {
            if (!checkEndDepotTW(solu, u_route.last(), i_route.getVehicle().getEndID())) {
                return false;
            }
        }

        // the change amount
        i_waitingTimeSaving = waitingTimeSaving - u_waitingTimeSaving;
        i_delayTimeSaving = delayTimeSaving - u_delayTimeSaving;

        // The new last node of route u is i_route.last() when i had followers, otherwise u itself;
        // i_lID below is chosen the same way from route u.
        int u_lID = i_route.last();
        if (i_route.last() == i) {
            u_lID = u;
        }
        u_timeSaving = updateTime(solu, u_rID, u_lID);

        int i_lID = u_route.last();
        if (u_route.last() == u) {
            i_lID = i;
        }
        i_timeSaving = updateTime(solu, i_rID, i_lID);

        timeSaving = u_timeSaving + i_timeSaving;
        if (u_rID == i_rID) {
            timeSaving = timeSaving - u_timeSaving;
        }
        timeSaving = u_timeSaving + i_timeSaving;

        return true;
    }

    /**
     * Checks feasibility and computes the move's effect without changing any route. Cheap checks
     * run first, and dict is cleared just before evaluatePickupDelivery. It then splits each
     * route's load and distance at the cut point to get new loads, new distances and distSaving.
     * Capacity and maximum route length are enforced, and evaluateTW runs last for time-window
     * solutions. The vehicle and customer savings are reset to zero only on calls that pass the
     * distance check.
     */
    @Override
    public boolean evaluate(Solution solu, int[] cIDs) {

        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        int j = solu.getNextCustomer(i);
        int v = solu.getNextCustomer(u);

        Problem prob = solu.getProblem();

        // should not be in the same route, that involves other movement
        if (u_rID == i_rID) {
            return false;
        }

        // nothing to swap if both are the last customers of their routes
        if (i_pos == i_route.numOfCustomers() - 1 
                && u_pos == u_route.numOfCustomers() - 1) {
            return false;
        }

        if (!evaluateAllowVehicle(solu, cIDs)) {
            return false;
        }

        if (!evaluatePickupDeliverySequence(solu, cIDs)) {
            return false;
        }

        // this method is directly connected to the 'dict'
        dict = null;
        if (!evaluatePickupDelivery(solu, cIDs)) {
            return false;
        }

        // prevLoad covers customers up to and including the cut customer, and nextLoad covers
        // those after it. Only the shorter side is summed; the other is the route load minus it. A
        // customer adds its pickup and subtracts its delivery only when Utils.getPickupDelivery
        // returns more than one entry for it. Example: 10 customers with u_pos 3 sums the head
        // 0..3.
        int loadLen = prob.getLoadLen();
        double u_prevLoad[] = new double[loadLen];
        double u_nextLoad[] = new double[loadLen];
        if (u_pos < u_route.numOfCustomers() / 2) {
            for (int l = 0; l < loadLen; l++) {
                for (int idx = 0; idx <= u_pos; idx++) {
                    int cID1 = u_route.getCustomer(idx);
                    u_prevLoad[l] += prob.getNode(cID1).getPickup()[l];
                    if (Utils.getPickupDelivery(prob, cID1).size() > 1) {
                        u_prevLoad[l] -= prob.getNode(cID1).getDelivery()[l];
                    }
                }
                u_nextLoad[l] = u_route.getObjectives().getLoad()[l] - u_prevLoad[l];
            }
        } else {
            for (int l = 0; l < loadLen; l++) {
                for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); idx++) {
                    int cID1 = u_route.getCustomer(idx);
                    u_nextLoad[l] += prob.getNode(cID1).getPickup()[l];
                    if (Utils.getPickupDelivery(prob, cID1).size() > 1) {
                        u_nextLoad[l] -= prob.getNode(cID1).getDelivery()[l];
                    }
                }
                u_prevLoad[l] = u_route.getObjectives().getLoad()[l] - u_nextLoad[l];
            }
        }

        double i_prevLoad[] = new double[loadLen];
        double i_nextLoad[] = new double[loadLen];
        if (i_pos < i_route.numOfCustomers() / 2) {
            for (int l = 0; l < loadLen; l++) {
                for (int idx = 0; idx <= i_pos; idx++) {
                    int cID1 = i_route.getCustomer(idx);
                    i_prevLoad[l] += prob.getNode(cID1).getPickup()[l];
                    if (Utils.getPickupDelivery(prob, cID1).size() > 1) {
                        i_prevLoad[l] -= prob.getNode(cID1).getDelivery()[l];
                    }
                }
                i_nextLoad[l] = i_route.getObjectives().getLoad()[l] - i_prevLoad[l];
            }
        } else {
            for (int l = 0; l < loadLen; l++) {
                for (int idx = i_pos + 1; idx < i_route.numOfCustomers(); idx++) {
                    int cID1 = i_route.getCustomer(idx);
                    i_nextLoad[l] += prob.getNode(cID1).getPickup()[l];
                    if (Utils.getPickupDelivery(prob, cID1).size() > 1) {
                        i_nextLoad[l] -= prob.getNode(cID1).getDelivery()[l];
                    }
                }
                i_prevLoad[l] = i_route.getObjectives().getLoad()[l] - i_nextLoad[l];
            }
        }

        if (u_newLoad == null) {
            u_newLoad = new double[loadLen];
        }
        if (i_newLoad == null) {
            i_newLoad = new double[loadLen];
        }
        // Each route keeps its load minus its own tail part plus the other route's tail part.
        // Example: route u load 20 with tail 6 and route i load 15 with tail 4 give 18 and 17.
        for (int l = 0; l < loadLen; l++) {
            u_newLoad[l] = u_route.getObjectives().getLoad()[l]
                    - u_nextLoad[l] + i_nextLoad[l];
            i_newLoad[l] = i_route.getObjectives().getLoad()[l]
                    + u_nextLoad[l] - i_nextLoad[l];
        }
        penaltyLoadSaving = new double[loadLen];
        u_penaltyLoadSaving = new double[loadLen];
        i_penaltyLoadSaving = new double[loadLen];

        // the new loads must not exceed the vehicle capacities
        double ls = 1;
        for (int l = 0; l < loadLen; l++) {
            if (u_newLoad[l] > ls * u_route.getVehicle().getCapacity()[l]
                    || i_newLoad[l] > ls * i_route.getVehicle().getCapacity()[l]) {
                return false;
            }
        }

        // u_prevDist runs from route u's start depot to u, and v_nextDist runs from v along the
        // route to its end depot; the edge u→v belongs to neither. One side is summed and the
        // other is the route distance minus it minus d(u, v).
        double v_nextDist = 0;
        double u_prevDist = 0;
        if (u_pos < u_route.numOfCustomers() / 2) {
            u_prevDist = prob.getDistance(
                    u_route.getVehicle().getStartID(),
                    u_route.first());
            for (int idx = 0; idx < u_pos; idx++) {
                int cID1 = u_route.getCustomer(idx);
                int cID2 = u_route.getCustomer(idx + 1);
                u_prevDist += prob.getDistance(cID1, cID2);
            }
            v_nextDist = u_route.getObjectives().getDistance()
                    - prob.getDistance(u, v) - u_prevDist;
        } else {
            // When u is the last customer, this loop is empty and no end-depot edge is added, so
            // v_nextDist stays 0.
            for (int idx = u_pos + 1; idx < u_route.numOfCustomers() - 1; idx++) {
                int cID1 = u_route.getCustomer(idx);
                int cID2 = u_route.getCustomer(idx + 1);
                v_nextDist += prob.getDistance(cID1, cID2);
            }
            if (u_route.last() != u) {
                v_nextDist += prob.getDistance(u_route.last(),
                        u_route.getVehicle().getEndID());
            }
            u_prevDist = u_route.getObjectives().getDistance()
                    - prob.getDistance(u, v) - v_nextDist;
        }

        // Route i is split the same way around the edge i→j.
        double j_nextDist = 0;
        double i_prevDist = 0;
        if (i_pos < i_route.numOfCustomers() / 2) {
            i_prevDist = prob.getDistance(
                    i_route.getVehicle().getStartID(),
                    i_route.first());
            for (int idx = 0; idx < i_pos; idx++) {
                int cID1 = i_route.getCustomer(idx);
                int cID2 = i_route.getCustomer(idx + 1);
                i_prevDist += prob.getDistance(cID1, cID2);
            }
            j_nextDist = i_route.getObjectives().getDistance()
                    - prob.getDistance(i, j) - i_prevDist;
        } else {
            for (int idx = i_pos + 1; idx < i_route.numOfCustomers() - 1; idx++) {
                int cID1 = i_route.getCustomer(idx);
                int cID2 = i_route.getCustomer(idx + 1);
                j_nextDist += prob.getDistance(cID1, cID2);
            }
            if (i_route.last() != i) {
                j_nextDist += prob.getDistance(i_route.last(),
                        i_route.getVehicle().getEndID());
            }
            i_prevDist = i_route.getObjectives().getDistance()
                    - prob.getDistance(i, j) - j_nextDist;
        }

        // distance change, assuming each route keeps its own end depot
        double u_changedDist = prob.getDistance(u, j) + j_nextDist
                - prob.getDistance(u, v) - v_nextDist;
        double i_changedDist = prob.getDistance(i, v) + v_nextDist
                - prob.getDistance(i, j) - j_nextDist;

        // adjust for the swapped tails ending at the other route's end depot
        double offset1 = -prob.getDistance(i_route.last(),
                i_route.getVehicle().getEndID())
                + prob.getDistance(i_route.last(),
                        u_route.getVehicle().getEndID());
        // When j is route i's end depot, i was last and route u will end at u, so the end-depot
        // edges are exchanged from u instead of from i_route.last(). If both routes share one end
        // depot, the two terms cancel and the offset is 0.
        if (j == i_route.getVehicle().getEndID()) {
            offset1 = -prob.getDistance(u, i_route.getVehicle().getEndID())
                    + prob.getDistance(u, u_route.getVehicle().getEndID());
        }
        double offset2 = -prob.getDistance(u_route.last(),
                u_route.getVehicle().getEndID())
                + prob.getDistance(u_route.last(),
                        i_route.getVehicle().getEndID());
        // Mirror case: v is route u's end depot, so route i will end at i.
        if (v == u_route.getVehicle().getEndID()) {
            offset2 = -prob.getDistance(i, u_route.getVehicle().getEndID())
                    + prob.getDistance(i, i_route.getVehicle().getEndID());
        }
        u_changedDist += offset1;
        i_changedDist += offset2;

        // temp variables for updating 
        u_newDist = u_route.getObjectives().getDistance() + u_changedDist;
        i_newDist = i_route.getObjectives().getDistance() + i_changedDist;

        // distance saving
        distSaving = u_changedDist + i_changedDist;

        // dis restriction
        if (u_newDist > solu.getProblem().getMaxRouteLength()
                || i_newDist > solu.getProblem().getMaxRouteLength()) {
            return false;
        } 

        // Reset on each evaluate that gets this far; move sets numVehicleSaving to -1 when it
        // removes an emptied route.
        numVehicleSaving = 0;
        numCustomerSaving = 0;

        // for time window constraints
        boolean flag = true;
        // evaluateTW is the last check and also stores the time savings that moveTW needs, so it
        // runs only once every other check has passed.
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            flag = flag && this.evaluateTW(solu, cIDs);
        }

        return flag;
    }

    /**
     * Acts only for CVRPPD and CVRPPDTW problems, applying the pickup-delivery updates through
     * setPickupDeliveryInfo; it relies on evaluate having just run for the same pair.
     */
    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {

        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) {
            return;
        }
        setPickupDeliveryInfo(solu);
    }

    /**
     * Applies setTimeWindowInfo, then adds the per-route waiting, delay and time changes to each
     * route's objectives and the totals to the solution's. All values come from the last
     * evaluateTW; move calls this before route ids and lists change.
     */
    @Override
    protected void moveTW(Solution solu, int[] cIDs) {

        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) {
            return;
        }

        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        setTimeWindowInfo(solu);

        TimeWindowObjectives uRouteObjs = (TimeWindowObjectives) u_route.getObjectives();
        TimeWindowObjectives iRouteObjs = (TimeWindowObjectives) i_route.getObjectives();
        uRouteObjs.addWaitingTime(u_waitingTimeSaving);
        uRouteObjs.addDelayTime(u_delayTimeSaving);
        uRouteObjs.addTime(u_timeSaving);

        iRouteObjs.addWaitingTime(i_waitingTimeSaving);
        iRouteObjs.addDelayTime(i_delayTimeSaving);
        iRouteObjs.addTime(i_timeSaving);

        TimeWindowObjectives soluObjs = (TimeWindowObjectives) solu.getObjectives();
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);
    }

    /**
     * Applies a swap that evaluate has just accepted. Pickup-delivery and time-window state are
     * applied first, then the route ids and positions of the moved customers, then the list
     * splice, then the stored distances and loads.
     */
    @Override
    public void move(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);

        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        // pickup and delivery
        movePickupDelivery(solu, cIDs);

        // time window
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            moveTW(solu, cIDs);
        }

        // route-id 
        for (int idx = 0; idx < u_route.numOfCustomers() - u_pos - 1; idx++) {
            int cID = u_route.getCustomer(u_pos + 1 + idx);
            solu.getInfo(cID).setrID(i_rID);
            solu.getInfo(cID).setPos(i_pos + 1 + idx);
        }
        for (int idx = 0; idx < i_route.numOfCustomers() - i_pos - 1; idx++) {
            int cID = i_route.getCustomer(i_pos + 1 + idx);
            solu.getInfo(cID).setrID(u_rID);
            solu.getInfo(cID).setPos(u_pos + 1 + idx);
        }

        // distance: save in soluion
        solu.getObjectives().addDistance(distSaving);

        // u_route
        List<Integer> u_following_cIDs = new ArrayList(
                u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers()));
        // The tail is copied into a new list before clear, because subList is a view and clearing
        // it removes those entries from the route's own list.
        u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers()).clear();

        // i_route
        List<Integer> i_following_cIDs = new ArrayList(
                i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers()));
        i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers()).clear();

        // Both tails are cut before either is appended, so each route receives only the other
        // route's old tail.
        u_route.getCustomerList().addAll(i_following_cIDs);
        i_route.getCustomerList().addAll(u_following_cIDs);

        // restore objectives values
        u_route.getObjectives().setValues(1, u_newDist, u_newLoad);
        // Both routes take the distances and loads stored by evaluate instead of recomputing them.
        i_route.getObjectives().setValues(1, i_newDist, i_newLoad);

        // if one of the routes is empty, delete it
        if (u_route.numOfCustomers() == 0) {
            // An emptied route is removed and counted as one vehicle saved, reported as -1.
            solu.removeRoute(u_rID);
            numVehicleSaving = -1;
        }
        if (i_route.numOfCustomers() == 0) {
            solu.removeRoute(i_rID);
            numVehicleSaving = -1;
        }
    }

    /**
     *
     * @param obj Object[]{solu, cIDs}
     * @return always true
     */
    @Override
    public Object execute(Object obj) {
        // for the swapEnd, always two customers, not one bounded
        Object[] paras = (Object[]) obj;
        // obj must be an Object[] holding the Solution and then the int[] pair; a pair of any
        // other length is logged as an error and processing continues.
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1];

        if (cIDs.length != 2) {
            LOG.error("Must have 2 customers in LocalSearch {}", this.name);
        }

        // evaluate runs immediately before move, so the fields that move reads belong to this
        // pair; the move happens only when evaluate accepts it, and the result is true either way.
        if (this.evaluate(solu, cIDs)) {
            this.move(solu, cIDs);
        }

        return true;
    }
}
