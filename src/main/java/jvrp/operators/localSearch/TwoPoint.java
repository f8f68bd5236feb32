package jvrp.operators.localSearch;

import java.util.Arrays;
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
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a local search which exchanges 2 points, i.e: u and i.
 * The route of u and i may be the same or not.<br/> - the same: node u and
 * i will exchange each other.<br/> - different: node u and i will be swapped to
 * each other.<br/>
 */
public class TwoPoint extends LocalSearch {

    /**
     * These fields carry the results of evaluate over to move and moveTW, so move must follow an
     * evaluate of the same pair with no other evaluate in between.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TwoPoint.class.getName());
    /**
     * new route length of route where u locate in(evaluate)
     */
    private double u_newDist;
    /**
     * new route length of route where i locate in(evaluate)
     */
    private double i_newDist;
    /**
     * new load in route where u locate in(evaluate)
     */
    private double[] u_newLoad;
    /**
     * new load in route where i locate in(evaluate)
     */
    private double[] i_newLoad;
    /**
     * TW waiting time saving of route u toggled (evaluate)
     */
    private double u_waitingTimeSaving;
    /**
     * TW delay time saving of route u toggled (evaluate)
     */
    private double u_delayTimeSaving;
    /**
     * TW waiting time saving of route i toggled (evaluate)
     */
    private double i_waitingTimeSaving;
    /**
     * TW delay time saving of route i toggled (evaluate)
     */
    private double i_delayTimeSaving;
    /**
     * new TW penalty in route where u locate in(evaluate)
     */
    private double u_penaltyTWSaving;
    /**
     * new TW penalty in route where i locate in(evaluate)
     */
    private double i_penaltyTWSaving;

    /**
     * new sum of capacities violation in route where u locate
     * in(evaluate)
     */
    private double[] u_penaltyLoadSaving;
    /**
     * new sum of capacities violation in route where i locate
     * in(evaluate)
     */
    private double[] i_penaltyLoadSaving;

    /**
     * TW time saving of route u toggled (evaluate)
     */
    private double u_timeSaving;
    /**
     * TW time saving of route i toggled (evaluate)
     */
    private double i_timeSaving;

    /**
     * The name is set after the superclass constructor, which receives the parameters.
     */
    public TwoPoint(HashMap<String, Object> parameters) {
        super(parameters);
        name = "TwoPoint";
    }

    /**
     * To check if a vehicle is allowed or not.
     *
     * @param solu solution
     * @param cIDs [u, i]
     * @return true - allowed, false - otherwise
     */
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        int i = cIDs[1];
        // Info supplies each customer's route id and position before the swap.
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID();
        int i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);
        int h = solu.getPrevCustomer(i);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);
        Problem prob = solu.getProblem();

        if (u == i) { // hv, hub
            return false;
        }
        // A swap inside one route leaves both customers with the vehicle they already use.
        if (u_rID == i_rID) { // same route keeps its vehicle
            return true;
        }

        // vehicle-----------------------------------------------------------
        String i_VehID = solu.getRoute(i_rID).getVehicle().getId();
        // Each customer must match the vehicle of the route it moves into.
        boolean u_flag = solu.getProblem().matchVehicle(u, i_VehID);
        String u_VehID = solu.getRoute(u_rID).getVehicle().getId();
        boolean i_flag = solu.getProblem().matchVehicle(i, u_VehID);

        return u_flag & i_flag;
    }

    /**
     * To check if a the pickup-delivery customer pairs are still in proper
     * sequence after a customer try to relocate to destination. If allowed then
     * true will be returned.
     *
     * @param solu solution
     * @param cIDs [u, i]
     * @return true - allowed, false - otherwise
     */
    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
        // if not PDP problem then return true.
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
        Problem prob = solu.getProblem();

        boolean u_isPair = true;
        int u_pickupAt = prob.getNode(u).getPickupAt();
        int u_deliveryTo = prob.getNode(u).getDeliveryTo();
        // A pickupAt or deliveryTo of -1 or less marks a customer that belongs to no pair.
        if ((u_pickupAt <= -1) || (u_deliveryTo <= -1)) // this is not a pair
        {
            u_isPair = false;
        }

        boolean i_isPair = true;
        int i_pickupAt = prob.getNode(i).getPickupAt();
        int i_deliveryTo = prob.getNode(i).getDeliveryTo();
        if ((i_pickupAt <= -1) || (i_deliveryTo <= -1)) // this is not a pair
        {
            i_isPair = false;
        }

        // both are not pair then no need to test
        if (!u_isPair && !i_isPair) {
            return true;
        }

        // different routes then no need to test
        if (u_rID != i_rID) {
            return true;
        }

        // u is part of a pair
        if (u_isPair) {
            // u is pickup
            if (u_pickupAt == u) {
                // Positions are read before the swap, and u will take i_pos. For example, a pickup
                // at 2 with its delivery at 5, swapped with a customer at 6, would sit at 6 >= 5
                // and is rejected.
                int u_pickup_pos = i_pos;
                int u_delivery_pos = solu.getInfo(u_deliveryTo).getPos();
                if (u_pickup_pos >= u_delivery_pos) {
                    return false;
                }
            } else // u is delivery
            {
                if (u_deliveryTo == u) {
                    int u_delivery_pos = i_pos;
                    int u_pickup_pos = solu.getInfo(u_pickupAt).getPos();
                    if (u_pickup_pos >= u_delivery_pos) {
                        return false;
                    }
                }
            }
        }

        if (i_isPair) {
            // i is pickup
            if (i_pickupAt == i) {
                int i_pickup_pos = u_pos;
                int i_delivery_pos = solu.getInfo(i_deliveryTo).getPos();
                if (i_pickup_pos >= i_delivery_pos) {
                    return false;
                }
            } else // i is delivery
            {
                if (i_deliveryTo == i) {
                    int i_delivery_pos = u_pos;
                    int i_pickup_pos = solu.getInfo(i_pickupAt).getPos();
                    if (i_pickup_pos >= i_delivery_pos) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * To check if a the pickup-delivery customer pairs are still in proper
     * sequence after a customer try to relocate to destination. If allowed then
     * true will be returned, or false otherwise.
     *
     * @param solu solution
     * @param cIDs [u, i]
     * @return true - allowed, false - otherwise
     */
    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        // if not PDP problem then return true.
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
        int h = solu.getPrevCustomer(i);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);
        Problem prob = solu.getProblem();

        if (u == i) { // hv, hub
            return false;
        }

        // if dict is null
        if (dict == null) {
            dict = new HashMap<>();
        }

        // for changing of node ownership within the same route 
        // should be treated as removing &  insertion for LoadInfo with newLoadAns
        if (u_rID == i_rID) {
            List<Integer> nodes = null;
            // The tentative order is t, i, the customers strictly between, u, then the rest. The
            // sublist is empty when u and i are adjacent.
            if (u_pos < i_pos) {
                int loadLen = prob.getLoadLen();
                double[] depotDelivery = new double[loadLen];
                for (int l = 0; l < loadLen; l++) {
                    // The depot-side load is only rebuilt when u is the first customer. Otherwise
                    // a zero array is passed.
                    if (u_pos == 0) {
                        depotDelivery[l] = solu.getInfo(u).getLoad()[l]
                                + prob.getNode(u).getDelivery()[l]
                                - prob.getNode(u).getPickup()[l];
                    }
                }
                nodes = Arrays.asList(new Integer[]{i});
                if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes)) {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, i_pos);
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes)) {
                    return false;
                }

                nodes = Arrays.asList(new Integer[]{u});
                // When i directly follows u, the middle segment is empty, so u is placed after i
                // rather than after h.
                if (v == i) {
                    if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes)) {
                        return false;
                    }
                } else {
                    if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], h, nodes)) {
                        return false;
                    }
                }

                nodes = u_route.getCustomerList().subList(i_pos + 1, u_route.numOfCustomers());
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes)) {
                    return false;
                }
            } else {
                int loadLen = prob.getLoadLen();
                double[] depotDelivery = new double[loadLen];
                for (int l = 0; l < loadLen; l++) {
                    if (i_pos == 0) {
                        depotDelivery[l] = solu.getInfo(i).getLoad()[l]
                                + prob.getNode(i).getDelivery()[l]
                                - prob.getNode(i).getPickup()[l];
                    }
                }
                nodes = Arrays.asList(new Integer[]{u});
                if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, h, nodes)) {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(i_pos + 1, u_pos);
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes)) {
                    return false;
                }

                nodes = Arrays.asList(new Integer[]{i});
                // When i directly precedes u, u has already been placed after h, so i follows u.
                if (t == i) {
                    if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes)) {
                        return false;
                    }
                } else {
                    if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], t, nodes)) {
                        return false;
                    }
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes)) {
                    return false;
                }
            }
        } else // different routes
        {
            List<Integer> nodes = null;

            // update route of u first
            int fID = u_route.first();
            int loadLen = prob.getLoadLen();
            double[] depotDelivery = new double[loadLen];
            for (int l = 0; l < loadLen; l++) {
                // The depot-side load is rebuilt from the first customer's stored load plus its
                // delivery minus its pickup.
                depotDelivery[l] = solu.getInfo(fID).getLoad()[l]
                        + prob.getNode(fID).getDelivery()[l]
                        - prob.getNode(fID).getPickup()[l];
                // The start depot must carry i's delivery instead of u's. For example, a delivery
                // of 3 for u and 5 for i raises the depot-side load by 2.
                depotDelivery[l] += -prob.getNode(u).getDelivery()[l]
                        + prob.getNode(i).getDelivery()[l];
            }

            nodes = u_route.getCustomerList().subList(0, u_pos);
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery,
                    u_route.getVehicle().getStartID(), nodes)) {
                return false;
            }

            // If u is not first, the depot-side load was already fed through the prefix, so i gets
            // a zero array. If u is first, i receives the depot array itself.
            if (u_pos != 0) {
                depotDelivery = new double[loadLen];
            }

            // i takes the place of u
            nodes = Arrays.asList(new Integer[]{i});
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes)) {
                return false;
            }

            nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes)) {
                return false;
            }

            // update route of i then
            fID = i_route.first();
            // Every entry is overwritten, so the array reused from the u-route step holds no stale
            // values.
            for (int l = 0; l < loadLen; l++) {
                depotDelivery[l] = solu.getInfo(fID).getLoad()[l]
                        + prob.getNode(fID).getDelivery()[l]
                        - prob.getNode(fID).getPickup()[l];
                depotDelivery[l] += -prob.getNode(i).getDelivery()[l]
                        + prob.getNode(u).getDelivery()[l];
            }

            nodes = i_route.getCustomerList().subList(0, i_pos);
            if (!updatePickupDeliveryInfo(solu, i_rID, depotDelivery,
                    i_route.getVehicle().getStartID(), nodes)) {
                return false;
            }

            if (i_pos != 0) {
                depotDelivery = new double[loadLen];
            }

            // u takes the place of i
            nodes = Arrays.asList(new Integer[]{u});
            if (!updatePickupDeliveryInfo(solu, i_rID, depotDelivery, h, nodes)) {
                return false;
            }

            nodes = i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, i_rID, new double[loadLen], u, nodes)) {
                return false;
            }
        }

        return true;
    }

    /**
     * To check if a customer (or a customer list) can relocate to destination
     * satisfing the time window restriction and the time saving. If allowed
     * then true will be returned, or false otherwise.
     *
     * @param solu solution
     * @param cIDs [u, i]
     * @return true - allowed, false - otherwise
     */
    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        // if not TW then return true  directly.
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
        int h = solu.getPrevCustomer(i);
        int j = solu.getNextCustomer(i);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);

        if (u == i) { // hv, hub
            return false;
        }

        // Time-Window feasibility ------------------------------------------------
        // checking for waiting time of former customers 
        if (u_rID == i_rID) // for the same routes
        {
            // The first node whose timing changes is i placed after t. In the other order it is u
            // placed after h.
            if (u_pos < i_pos) {
                // t is the starting node
                if (!preConditionTimeWindow(solu, new int[]{t, i})) {
                    return false;
                }
            } else {
                // h is the starting node 
                if (!preConditionTimeWindow(solu, new int[]{h, u})) {
                    return false;
                }
            }
        } // for different routes
        else {
            // locate u
            if (!preConditionTimeWindow(solu, new int[]{h, u})) {
                return false;
            }

            // locate i
            if (!preConditionTimeWindow(solu, new int[]{t, i})) {
                return false;
            }
        }

        // clear the time saving value
        waitingTimeSaving = 0;
        delayTimeSaving = 0;
        timeSaving = 0;

        // if dict is null
        if (dict == null) {
            dict = new HashMap<>();
        }

        // for changing of node ownership within the same route 
        // should be treated as removing &  insertion for TimeWindowInfo
        if (u_rID == i_rID) {
            List<Integer> nodes = null;
            int lastCID = u_route.last();
            if (u_pos < i_pos) // t ==> i so backward ====i	
            {
                nodes = Arrays.asList(new Integer[]{i});
                if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false)) {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, i_pos);
                if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false)) {
                    return false;
                }

                nodes = Arrays.asList(new Integer[]{u});
                if (v == i) {
                    if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false)) {
                        return false;
                    }
                } else {
                    if (!updateTimeWindowInfo(solu, i_rID, h, nodes, false)) {
                        return false;
                    }
                }

                nodes = u_route.getCustomerList().subList(i_pos + 1, u_route.numOfCustomers());
                if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false)) {
                    return false;
                }

                // If i was the last customer, u becomes last, and the end-depot check must start
                // from u.
                if (i_pos == (u_route.numOfCustomers() - 1)) {
                    lastCID = u;
                }
            } else // u ==> t so backward ( i<===) 
            {
                nodes = Arrays.asList(new Integer[]{u});
                if (!updateTimeWindowInfo(solu, i_rID, h, nodes, false)) {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(i_pos + 1, u_pos);
                if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false)) {
                    return false;
                }

                nodes = Arrays.asList(new Integer[]{i});
                if (t == i) {
                    if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false)) {
                        return false;
                    }
                } else {
                    if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false)) {
                        return false;
                    }
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
                if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false)) {
                    return false;
                }

                if (u_pos == (u_route.numOfCustomers() - 1)) {
                    lastCID = i;
                }
            }

            if (!checkEndDepotTW(solu, lastCID,
                    u_route.getVehicle().getEndID())) {
                return false;
            }

            // cumulative time gain
            u_waitingTimeSaving = waitingTimeSaving;
            u_delayTimeSaving = delayTimeSaving;
            i_waitingTimeSaving = waitingTimeSaving;
            i_delayTimeSaving = delayTimeSaving;

        } else // different route 
        {
            List<Integer> nodes = null;

            // update route of u first
            nodes = Arrays.asList(new Integer[]{i});
            if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false)) {
                return false;
            }

            nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, u_rID, i, nodes, false)) {
                return false;
            }

            int lastCID = u_route.last();
            // If u was the last customer, i becomes last in u's route.
            if (u_pos == u_route.numOfCustomers() - 1) {
                lastCID = i;
            }
            if (!checkEndDepotTW(solu, lastCID,
                    u_route.getVehicle().getEndID())) {
                return false;
            }

            // calculate cumulative waiting time & delay time
            TimeWindowInfo utwInfo = (TimeWindowInfo) solu.getInfo(u);
            TimeWindowInfo itwInfo = (TimeWindowInfo) solu.getInfo(i);
            // u's route share is i's old wait replacing u's, plus what its following customers
            // accumulated so far.
            u_waitingTimeSaving = -utwInfo.getWaitTime() + itwInfo.getWaitTime() + waitingTimeSaving;
            u_delayTimeSaving = -utwInfo.getDelayTime() + itwInfo.getDelayTime() + delayTimeSaving;

            // update route of i then
            nodes = Arrays.asList(new Integer[]{u});
            if (!updateTimeWindowInfo(solu, i_rID, h, nodes, false)) {
                return false;
            }

            nodes = i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, i_rID, u, nodes, false)) {
                return false;
            }

            lastCID = i_route.last();
            if (i_pos == i_route.numOfCustomers() - 1) {
                lastCID = u;
            }

            if (!checkEndDepotTW(solu, lastCID,
                    i_route.getVehicle().getEndID())) {
                return false;
            }

            // i's route share is the total minus u's share. For example, a total of 4 with a u
            // share of 1 leaves 3.
            i_waitingTimeSaving = waitingTimeSaving - u_waitingTimeSaving;
            i_delayTimeSaving = delayTimeSaving - u_delayTimeSaving;
        }

        // This is the last customer of u's route after the swap, for either case where u or i ends
        // it.
        int u_lID = u_route.last();
        if (u == u_lID) {
            u_lID = i;
        }
        if (i == u_route.last()) {
            u_lID = u;
        }
        u_timeSaving = updateTime(solu, u_rID, u_lID);

        int i_lID = i_route.last();
        if (i == i_lID) {
            i_lID = u;
        }
        if (u == i_route.last()) {
            i_lID = i;
        }
        i_timeSaving = updateTime(solu, i_rID, i_lID);

        // When both share one route, u_timeSaving and i_timeSaving describe the same route, so one
        // is removed to count it once.
        timeSaving = u_timeSaving + i_timeSaving;
        if (u_rID == i_rID) {
            timeSaving -= u_timeSaving;
        }

        timeSaving = u_timeSaving + i_timeSaving;
        if (u_rID == i_rID) {
            timeSaving -= u_timeSaving;
        }

        return true;
    }

    /**
     * To check if a (or a customer list) can relocate to destination. If yes,
     * then the distance saving will be stored.
     *
     * @param solu solution
     * @param cIDs [u, i]
     * @return true - allowed, false - otherwise
     */
    @Override
    public boolean evaluate(Solution solu, int[] cIDs) {
        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int i_rID = i_aux.getrID();
        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);
        int h = solu.getPrevCustomer(i);
        int j = solu.getNextCustomer(i);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);
        Problem prob = solu.getProblem();

        numCustomerSaving = 0;
        numVehicleSaving = 0;

        if (u == i) { // hv, hub
            return false;
        }

        // if vehicle is not allowed
        if (!evaluateAllowVehicle(solu, cIDs)) {
            return false;
        }

        // if not the same pickup-delivery customer pairs then return false.
        if (!evaluatePickupDeliverySequence(solu, cIDs)) {
            return false;
        }

        // if predecessor and successor has pickup-delivery customer pairs
        dict = null;
        if (!evaluatePickupDelivery(solu, cIDs)) {
            return false;
        }

        // Load capacities feasibility -------------------------------------------------
        int loadLen = prob.getLoadLen();

        if (u_newLoad == null) {
            u_newLoad = new double[loadLen];
        }
        if (i_newLoad == null) {
            i_newLoad = new double[loadLen];
        }

        // A swap inside one route leaves the route's total load unchanged.
        if (u_rID == i_rID) {
            for (int l = 0; l < loadLen; l++) {
                u_newLoad[l] = u_route.getObjectives().getLoad()[l];
                i_newLoad[l] = u_route.getObjectives().getLoad()[l];
            }
        } else {
            for (int l = 0; l < loadLen; l++) {
                // u's route loses u's pickup and gains i's. i's route does the reverse.
                u_newLoad[l] = u_route.getObjectives().getLoad()[l]
                        - prob.getNode(u).getPickup()[l]
                        + prob.getNode(i).getPickup()[l];

                i_newLoad[l] = i_route.getObjectives().getLoad()[l]
                        + prob.getNode(u).getPickup()[l]
                        - prob.getNode(i).getPickup()[l];

                if (Utils.getPickupDelivery(prob, u).size() > 1) {
                    u_newLoad[l] += prob.getNode(u).getDelivery()[l];
                    u_newLoad[l] -= prob.getNode(u).getDelivery()[l];
                }

                if (Utils.getPickupDelivery(prob, i).size() > 1) {
                    u_newLoad[l] -= prob.getNode(i).getDelivery()[l];
                    u_newLoad[l] += prob.getNode(i).getDelivery()[l];
                }
            }
        }

        penaltyLoadSaving = new double[loadLen];
        u_penaltyLoadSaving = new double[loadLen];
        i_penaltyLoadSaving = new double[loadLen];
        // A load equal to the capacity passes. Only a load above it rejects the move.
        double ls = 1.0;
        for (int l = 0; l < loadLen; l++) {
            if (u_newLoad[l] > ls * u_route.getVehicle().getCapacity()[l]) {
                return false;
            }
            if (i_newLoad[l] > ls * i_route.getVehicle().getCapacity()[l]) {
                return false;
            }
        }

        // distance saving -------------------------------------------------------------
        double u_changedDist = (prob.getDistance(t, i)
                + prob.getDistance(i, v)
                - prob.getDistance(t, u)
                - prob.getDistance(u, v));
        double i_changedDist = (prob.getDistance(h, u)
                + prob.getDistance(u, j)
                - prob.getDistance(h, i)
                - prob.getDistance(i, j));
        distSaving = u_changedDist + i_changedDist;

        if (u_rID == i_rID) {
            u_newDist = u_route.getObjectives().getDistance()
                    + u_changedDist
                    + i_changedDist;
            i_newDist = u_newDist;
            if (v == i) {
                // The general formulas assume u and i are not neighbours. When v == i the edge
                // u->i is subtracted twice and self-distances d(i,i) and d(u,u) appear. This term
                // adds back both u->i edges and adds i->u, so for zero self-distance the result is
                // d(t,i)+d(i,u)+d(u,j)-d(t,u)-d(u,i)-d(i,j).
                double overlap = prob.getDistance(u, v)
                        + prob.getDistance(h, i);
                overlap += prob.getDistance(i, u)
                        - prob.getDistance(u, i);
                u_newDist += overlap;
                i_newDist = u_newDist;
                distSaving += overlap;
            }

            if (t == i) {
                // This is the mirror of the case above for i directly before u (t == i). The order
                // h,i,u,v becomes h,u,i,v.
                double overlap = prob.getDistance(t, u)
                        + prob.getDistance(i, j);
                overlap += prob.getDistance(u, i)
                        - prob.getDistance(i, u);
                u_newDist += overlap;
                i_newDist = u_newDist;
                distSaving += overlap;
            }
        } else {
            u_newDist = u_route.getObjectives().getDistance() + u_changedDist;
            i_newDist = i_route.getObjectives().getDistance() + i_changedDist;
        }

        // satisfy distance constraint ?
        if (u_newDist > prob.getMaxRouteLength() || i_newDist > prob.getMaxRouteLength()) {
            return false;
        }

        boolean flag = true;

        // if TW then check TW as well.
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            flag = evaluateTW(solu, cIDs);
        }

        return flag;
    }

    /**
     * To perform pickup-delivery customer pairs adjustment.
     *
     * @param solu solution
     * @param cIDs [u, i]
     */
    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {
        // if not PDP problem then do nothing
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) {
            return;
        }

        setPickupDeliveryInfo(solu);
    }

    /**
     * To update time windows information and update the time saving of routes
     * and solution.
     *
     * @param solu solution
     * @param cIDs [u, i]
     */
    @Override
    protected void moveTW(Solution solu, int[] cIDs) {
        // if not TW then do nothing
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) {
            return;
        }

        int u = cIDs[0];
        int i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int i_rID = i_aux.getrID();
        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        // Routes are looked up through the Info ids, which move has not swapped yet.
        setTimeWindowInfo(solu);

        // update route & solution Objectives
        TimeWindowObjectives uRouteObjs
                = (TimeWindowObjectives) u_route.getObjectives();
        TimeWindowObjectives iRouteObjs
                = (TimeWindowObjectives) i_route.getObjectives();

        // For one route the u_ and i_ savings are equal, so they are added only once.
        if (u_rID == i_rID) {
            uRouteObjs.addWaitingTime(u_waitingTimeSaving);
            uRouteObjs.addDelayTime(u_delayTimeSaving);
            uRouteObjs.addTime(u_timeSaving);
        } else { // diffrent route
            uRouteObjs.addWaitingTime(u_waitingTimeSaving);
            uRouteObjs.addDelayTime(u_delayTimeSaving);
            uRouteObjs.addTime(u_timeSaving);

            iRouteObjs.addWaitingTime(i_waitingTimeSaving);
            iRouteObjs.addDelayTime(i_delayTimeSaving);
            iRouteObjs.addTime(i_timeSaving);
        }

        TimeWindowObjectives soluObjs
                = (TimeWindowObjectives) solu.getObjectives();
        // The solution receives the combined totals, which already count a shared route once.
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);
    }

    /**
     * It is to update solution based on the evaluation result.For the two point
     * heuristic, it is to exchange two points u and i.
     *
     * @param solu solution
     * @param cIDs [u, i]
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

        // pickup-deliver 
        this.movePickupDelivery(solu, cIDs);

        // time windows
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            // Both adjustments read route ids and positions from Info, so they must run before
            // Info is swapped below.
            this.moveTW(solu, cIDs);
        }

        // adjust Info of customers
        solu.getInfo(u).setrID(i_rID);
        // The customers trade route id and position. No other customer's position changes.
        solu.getInfo(u).setPos(i_pos);
        solu.getInfo(i).setrID(u_rID);
        solu.getInfo(i).setPos(u_pos);

        // update route & solution Objectives
        solu.getObjectives().addDistance(distSaving);

        // With one shared route, both calls write into the same list and swap the two entries.
        u_route.getCustomerList().set(u_pos, i);
        i_route.getCustomerList().set(i_pos, u);

        // For a shared route both calls hit the same objectives with equal distance and load.
        u_route.getObjectives().setValues(1, u_newDist, u_newLoad);
        i_route.getObjectives().setValues(1, i_newDist, i_newLoad);
    }

    @Override
    public Object execute(Object obj) {
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1];

        // A wrong count is only logged, and the pair is still evaluated.
        if (cIDs.length != 2) {
            LOG.error("Must have 2 customers in LocalSearch {}", name);
        }

        if (evaluate(solu, cIDs)) {
            move(solu, cIDs);
        }

        // This always returns true, whether or not the swap was applied.
        return true;
    }
}
