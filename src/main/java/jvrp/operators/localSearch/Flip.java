/*
 * Flip evaluates and applies a local-search move that reverses the stretch of one route between
 * customers u and i, both included, with cIDs = (u, i). evaluate runs its checks in order: same
 * route and distinct customers, pickup/delivery order inside the stretch, tentative load records,
 * the change in route distance against the maximum route length, and, for time-window solutions,
 * the tentative schedule. It leaves direction, newDist, distSaving and the time savings in fields
 * that move then reads, so move must follow a successful evaluate on the same solution and cIDs.
 * execute chains the two, and the tentative records built in dict are committed by
 * movePickupDelivery and moveTW.
 */
package jvrp.operators.localSearch;

import java.util.ArrayList;
import java.util.Collections;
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
import jvrp.util.mapService.Euclidean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flip 2 Customers <br>
 * Reverses the part of the route between the two customers, both included.
 * 
 */
public class Flip extends LocalSearch {

    private static final Logger LOG = LoggerFactory.getLogger(Flip.class.getName());

    /**
     * Route distance after the flip, computed by evaluate as the current distance plus distSaving
     * and written to the route at the end of move.
     */
    private double newDist;

    /**
     * Set by evaluate to -1 when u comes before i and to 1 when i comes first; move uses it to
     * choose which endpoint its swap loops start from.
     */
    private int direction;

    public Flip(HashMap<String, Object> parameters) {
        super(parameters);
        name = "Flip";
    }

    /**
     * A flip keeps every customer on its own route and vehicle, so there is nothing to check here.
     */
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        return true;
    }

    /**
     * For pickup-delivery problems, rejects the flip when the stretch holds both ends of a pair,
     * because reversing would put the delivery ahead of its pickup; other problem types pass
     * unchecked.
     */
    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) { return true; }

        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID);
        Problem prob = solu.getProblem();

        // subList's end is exclusive, so the +1 keeps the later endpoint, and the copy spans the
        // stretch whichever of u and i comes first.
        List<Integer> nodes;
        if (u_pos < i_pos) {
            nodes = new ArrayList<>(u_route.getCustomerList().subList(u_pos, i_pos + 1));
        } else {
            nodes = new ArrayList<>(u_route.getCustomerList().subList(i_pos, u_pos + 1));
        }

        for (int cID: nodes) {
            int pickupAt = prob.getNode(cID).getPickupAt();
            int deliveryTo = prob.getNode(cID).getDeliveryTo();
            // Only nodes with both links set above -1 belong to a pair; a node whose pickupAt is
            // itself is matched against its deliveryTo, and the reverse.
            if (pickupAt > -1 && deliveryTo > -1) {
                if (pickupAt == cID && nodes.contains(deliveryTo)) {
                    return false;
                } else if (deliveryTo == cID && nodes.contains(pickupAt)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replays loads in the order the route would have after the flip and returns false as soon as
     * updatePickupDeliveryInfo reports a breach; different routes or u == i are rejected first.
     */
    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) { return true; }

        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();
        if (u_rID != i_rID) { return false; }
        if (u == i) { return false; }
        Route route = solu.getRoute(u_rID);
        int h = solu.getPrevCustomer(i);
        int t = solu.getPrevCustomer(u);
        Problem prob = solu.getProblem();

        // evaluate sets dict to null before this call, so each evaluation starts from an empty map
        // that evaluateTW then shares.
        if (dict == null) {
            dict = new HashMap<>();
        }

        if (u_pos < i_pos) {
            List<Integer> nodes = null;
            int loadLen = prob.getLoadLen();
            double[] depotDelivery = new double[loadLen];
            // The depot load changes only when the stretch starts at the head of the route: it is
            // the first customer's arrival load plus its delivery minus its pickup. Otherwise the
            // array stays zero.
            for (int l = 0; l < loadLen; l++) {
                if (u_pos == 0) {
                    depotDelivery[l] = solu.getInfo(u).getLoad()[l] + prob.getNode(u).getDelivery()[l] - prob.getNode(u).getPickup()[l];
                }
            }

            // The copy is reversed to give the new visiting order and is replayed starting after
            // t, the customer before u.
            nodes = new ArrayList<>(route.getCustomerList().subList(u_pos, i_pos + 1)); // start from u
            Collections.reverse(nodes);
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes)) { return false; }

            // The rest of the route keeps its order but now follows u, the new end of the stretch,
            // with a zero depot load.
            nodes = route.getCustomerList().subList(i_pos + 1, route.numOfCustomers()); // after i
            if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes)) { return false; }

        } else {
            // Mirror case with i first: the reversed stretch follows h, the customer before i, and
            // the tail follows i.
            List<Integer> nodes = null;
            int loadLen = prob.getLoadLen();
            double[] depotDelivery = new double[loadLen];
            for (int l = 0; l < loadLen; l++) {
                if (i_pos == 0) {
                    depotDelivery[l] = solu.getInfo(i).getLoad()[l] + prob.getNode(i).getDelivery()[l] - prob.getNode(i).getPickup()[l];
                }
            }

            nodes = new ArrayList<>(route.getCustomerList().subList(i_pos, u_pos + 1)); // start from i
            Collections.reverse(nodes);
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, h, nodes)) { return false; }

            nodes = route.getCustomerList().subList(u_pos + 1, route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes)) { return false; }
        }

        return true;
    }

    /**
     * For time-window solutions, builds tentative times for the reversed stretch and the tail,
     * checks the end depot, and stores the change in route time in timeSaving.
     */
    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) { return true; }

        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();
        if (u_rID != i_rID) { return false; }
        if (u == i) { return false; }
        Route route = solu.getRoute(u_rID);
        int h = solu.getPrevCustomer(i);
        int t = solu.getPrevCustomer(u);

        // Only the new entry edge into the stretch is pre-checked: t to i when u comes first, h to
        // u otherwise.
        if (u_pos < i_pos) {
            if (!preConditionTimeWindow(solu, new int[] { t, i })) { return false; }
        } else {
            if (!preConditionTimeWindow(solu, new int[] { h, u })) { return false; }
        }

        // The savings are reset because the update calls below accumulate into them and moveTW
        // adds them to the objectives.
        waitingTimeSaving = 0.0;
        delayTimeSaving = 0.0;
        timeSaving = 0.0;

        if (dict == null) {
            dict = new HashMap<>();
        }

        int lastCID = -1;

        if (u_pos < i_pos) {
            List<Integer> nodes = null;
            // u-->i and i.next-->route.end
            nodes = new ArrayList<>(route.getCustomerList().subList(u_pos, i_pos + 1)); // start from u
            Collections.reverse(nodes);
            if (!updateTimeWindowInfo(solu, u_rID, t, nodes, true)) { return false; }

            nodes = route.getCustomerList().subList(i_pos + 1, route.numOfCustomers()); // after i
            if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false)) { return false; }

            // If i was the last customer, u becomes last after the flip, so the end depot is
            // checked from u; for example [a, u, x, i] becomes [a, i, x, u].
            lastCID = route.last();
            if (i_pos == route.numOfCustomers() - 1) {
                lastCID = u;
            }
        } else {
            // i-->u and u.next-->route.end
            List<Integer> nodes = new ArrayList<>(route.getCustomerList().subList(i_pos, u_pos + 1));
            Collections.reverse(nodes);
            if (!updateTimeWindowInfo(solu, i_rID, h, nodes, true)) { return false; }

            nodes = route.getCustomerList().subList(u_pos + 1, route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false)) { return false; }

            lastCID = route.last();
            if (u_pos == route.numOfCustomers() - 1) {
                lastCID = i;
            }
        }

        if (!checkEndDepotTW(solu, lastCID, route.getVehicle().getEndID())) { return false; }

        // The last customer for updateTime: if either endpoint was last, the other one takes its
        // place; otherwise the last customer is unchanged.
        int lID = route.last();
        if (u == lID) {
            lID = i;
        } else if (i == lID) {
            lID = u;
        }

        timeSaving = updateTime(solu, u_rID, lID);

        return true;
    }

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
        // A flip never removes a customer or a vehicle, so both counts stay zero.
        numCustomerSaving = 0;
        numVehicleSaving = 0;

        if (u_rID != i_rID) { return false; }
        if (u == i) { return false; }
        Route route = solu.getRoute(u_rID);
        // h and j surround i, t and v surround u; which pair forms the new edges depends on which
        // of u and i comes first.
        int h = solu.getPrevCustomer(i);
        int j = solu.getNextCustomer(i);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);
        Problem prob = solu.getProblem();

        // Check if vehicles allow
        if (!evaluateAllowVehicle(solu, cIDs)) { return false; }

        // Check if reversing keeps the pickup-delivery sequence
        if (!evaluatePickupDeliverySequence(solu, cIDs)) { return false; }

        // Check if pick delivery allow
        dict = null;
        // dict was cleared just above, so tentative records from an earlier evaluation do not mix
        // with this one.
        if (!evaluatePickupDelivery(solu, cIDs)) { return false; }

        // Distance
        double changedDist = 0.0;
        // On a symmetric map only the two boundary edges change. Example: route [a, u, x, i, b]
        // with u_pos 1 and i_pos 3 gives t = a, j = b and a change of d(a,i) + d(u,b) - d(a,u) -
        // d(i,b).
        if (u_pos < i_pos) {
            direction = -1;
            changedDist = prob.getDistance(t, i) + prob.getDistance(u, j) - prob.getDistance(t, u) - prob.getDistance(i, j);
        } else {
            direction = 1;
            changedDist = prob.getDistance(h, u) + prob.getDistance(i, v) - prob.getDistance(h, i) - prob.getDistance(u, v);
        }
        // Asymmetric distances: the reversed inner edges change too
        if (prob.getMapService().getClass() != Euclidean.class) {
            // For any map service other than Euclidean, each inner edge is now travelled
            // backwards, so the loop walks adjacent pairs from the later index down and adds
            // d(later, earlier) - d(earlier, later); in the example above it adds d(i,x) - d(x,i)
            // and d(x,u) - d(u,x).
            int idx1;
            int idx2;
            if (this.direction == -1) {
                idx1 = u_pos;
                idx2 = i_pos;
            } else {
                idx1 = i_pos;
                idx2 = u_pos;
            }
            for (int idx = idx2; idx > idx1; idx--) {
                int cID1 = route.getCustomer(idx);
                int cID2 = route.getCustomer(idx - 1);
                changedDist += prob.getDistance(cID1, cID2) - prob.getDistance(cID2, cID1);
            }
        }

        // distSaving holds the signed change, positive when the route gets longer; the move is
        // refused when the new distance exceeds the maximum route length.
        newDist = route.getObjectives().getDistance() + changedDist;
        distSaving = changedDist;
        if (newDist > solu.getProblem().getMaxRouteLength()) { return false; }

        // TimeWindow time
        boolean flag = true;
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            flag = evaluateTW(solu, cIDs);
        }

        return flag;
    }

    /**
     * Commits the tentative pickup-delivery records from evaluatePickupDelivery; other problem
     * types are left untouched.
     */
    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) { return; }

        setPickupDeliveryInfo(solu);
    }

    /**
     * Commits the tentative schedule from evaluateTW and adds the waiting, delay and time changes
     * to both the route's and the solution's objectives, which are cast to TimeWindowObjectives.
     */
    @Override
    protected void moveTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) { return; }

        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        int u_rID = u_aux.getrID();
        Route route = solu.getRoute(u_rID);

        setTimeWindowInfo(solu);

        TimeWindowObjectives routeObjs = (TimeWindowObjectives) route.getObjectives();
        routeObjs.addWaitingTime(waitingTimeSaving);
        routeObjs.addDelayTime(delayTimeSaving);
        routeObjs.addTime(timeSaving);

        TimeWindowObjectives soluObjs = (TimeWindowObjectives) solu.getObjectives();
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);

    }

    /**
     * Applies the flip evaluated just before, relying on direction, newDist and distSaving from
     * that call; records are committed before any position or list changes.
     */
    @Override
    public void move(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_pos = i_aux.getPos();
        Route route = solu.getRoute(u_rID);

        // Update pickup, delivery and load information
        movePickupDelivery(solu, cIDs);

        // Update waiting time, delay time and time information
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            moveTW(solu, cIDs);
        }

        // Assign u at i, i at u
        if (direction == -1) {// from u to i
            // Swaps stored positions pairwise from both ends inward while the list still has the
            // old order, so getCustomer returns pre-flip occupants. (i_pos - u_pos + 1) / 2 swaps
            // cover the stretch: positions 1..4 take 2 swaps, positions 1..3 take 1 and leave the
            // middle customer in place.
            for (int idx = 0; idx < (i_pos - u_pos + 1) / 2; idx++) {
                int cID1 = route.getCustomer(u_pos + idx);
                int cID2 = route.getCustomer(i_pos - idx);
                int pos1 = solu.getInfo(cID1).getPos();
                int pos2 = solu.getInfo(cID2).getPos();
                solu.getInfo(cID1).setPos(pos2);
                solu.getInfo(cID2).setPos(pos1);
            }
        } else { // from i to u
            for (int idx = 0; idx < (u_pos - i_pos + 1) / 2; idx++) {
                int cID1 = route.getCustomer(i_pos + idx);
                int cID2 = route.getCustomer(u_pos - idx);
                int pos1 = solu.getInfo(cID1).getPos();
                int pos2 = solu.getInfo(cID2).getPos();
                solu.getInfo(cID1).setPos(pos2);
                solu.getInfo(cID2).setPos(pos1);
            }
        }

        // Assign distance
        solu.getObjectives().addDistance(distSaving);

        // Change routes
        if (direction == -1) {// from u to i
            // The list is reversed with the same pairwise swaps; each pair is read before either
            // slot is overwritten.
            for (int idx = 0; idx < (i_pos - u_pos + 1) / 2; idx++) {
                int cID1 = route.getCustomer(u_pos + idx);
                int cID2 = route.getCustomer(i_pos - idx);
                route.getCustomerList().set(i_pos - idx, cID1);
                route.getCustomerList().set(u_pos + idx, cID2);
            }
        } else {// from i to u
            for (int idx = 0; idx < (u_pos - i_pos + 1) / 2; idx++) {
                int cID1 = route.getCustomer(i_pos + idx);
                int cID2 = route.getCustomer(u_pos - idx);
                route.getCustomerList().set(u_pos - idx, cID1);
                route.getCustomerList().set(i_pos + idx, cID2);
            }
        }
        // newDist already includes distSaving, which was added to the solution total above.
        route.getObjectives().setDistance(newDist);
    }

    /**
     * paras holds the Solution and the (u, i) pair; a wrong length is only logged, and true is
     * returned whether or not the move was applied.
     */
    @Override
    public Object execute(Object obj) {
        // Init Paras
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1]; // (u, i)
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
