/*
 * Evaluates and applies a local-search move that takes customer u (cIDs[0]) out of its route and
 * reinserts it directly before customer i (cIDs[1]), in the same route or another one. execute
 * calls evaluate, which runs its checks in order and stops at the first failure: the no-op guard,
 * vehicle compatibility, pickup-delivery precedence, replayed loads, capacity, route length and,
 * for time-window solutions, replayed schedules. evaluate leaves new distances, loads and time
 * savings in instance fields and inherited accumulators, and move then reads them. move is
 * therefore only valid right after a successful evaluate on the same solution and pair, and two
 * evaluations on one instance must not interleave.
 */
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
import jvrp.util.Constants;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Presert extends LocalSearch
{
    private static final Logger LOG = LoggerFactory.getLogger(Presert.class.getName());
    /**
     * Results of evaluate kept for move: u_ values describe u's current route after u leaves it,
     * i_ values describe the route that receives u. When both are the same route, the assigned
     * pairs hold equal values.
     */
    private double u_newDist;
    private double i_newDist;
    private double[] u_newLoad;
    private double[] i_newLoad;
    private double u_waitingTimeSaving;
    private double u_delayTimeSaving;
    private double i_waitingTimeSaving;
    private double i_delayTimeSaving;
    private double u_penaltyTWSaving;
    private double i_penaltyTWSaving;
    private double[] u_penaltyLoadSaving;
    private double[] i_penaltyLoadSaving;
    private double u_timeSaving;
    private double i_timeSaving;

    public Presert(HashMap<String, Object> parameters)
    {
        super(parameters);
        name = "Presert";
    }

    /**
     * Rejects the no-op cases where u already sits right before i (u == h) or u is i itself. A
     * move inside one route needs no vehicle check. Across routes, Problem.matchVehicle must
     * accept u for the vehicle that serves i's route.
     */
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs)
    {
        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int i_rID = i_aux.getrID();

        int h = solu.getPrevCustomer(i);
        if ((u == h) || (u == i))
        {
            return false;
        }

        if (u_rID == i_rID)
        {
            return true;
        } else
        {
            String i_VehID = solu.getRoute(i_rID).getVehicle().getId();
            return solu.getProblem().matchVehicle(u, i_VehID);
        }
    }

    /**
     * Runs only for the CVRPPD and CVRPPDTW problem types, compared by exact class. A paired u
     * moving inside its route takes i's position. A pickup may land at or before its delivery's
     * position, because it goes in front of the delivery. A delivery needs its pickup strictly
     * earlier. Example: pickup at position 2, delivery u inserted before i at position 2, 2 >= 2,
     * so the move is rejected. Cross-route moves pass.
     */
    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs)
    {
        if ((solu.getProblem().getProblemType().getClass() != CVRPPD.class) && (solu.getProblem().getProblemType().getClass() != CVRPPDTW.class))
        {
            return true;
        }

        int u = cIDs[0];
        int i = cIDs[1];
        int i_pos = solu.getInfo(i).getPos();
        Problem prob = solu.getProblem();
        int pickupAt = prob.getNode(u).getPickupAt();
        int deliveryTo = prob.getNode(u).getDeliveryTo();
        int pickup_pos, delivery_pos;
        // Only a node with both pickupAt and deliveryTo set is treated as part of a pair; every
        // other node passes.
        if ((pickupAt > -1) && (deliveryTo > -1))
        {
            if (solu.getInfo(u).getrID() != solu.getInfo(i).getrID())
            {
                return true;
            }

            List<Integer> uPairIDs = Utils.getPickupDelivery(prob, u);
            // Index 0 of the pair is handled as the pickup side and compared with the partner at
            // deliveryTo; index 1 is compared with the partner at pickupAt.
            if (uPairIDs.get(0) == u)
            {
                pickup_pos = i_pos;
                delivery_pos = solu.getInfo(deliveryTo).getPos();
                if (pickup_pos > delivery_pos)
                {
                    return false;
                }
            } else if (uPairIDs.get(1) == u)
            {
                delivery_pos = i_pos;
                pickup_pos = solu.getInfo(pickupAt).getPos();
                if (pickup_pos >= delivery_pos)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replays loads of each affected route in its post-move order by calling
     * updatePickupDeliveryInfo one segment at a time, each with the customer that will precede
     * that segment. Any false return rejects the move. dict is created here when evaluate has
     * reset it.
     */
    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs)
    {
        if ((solu.getProblem().getProblemType().getClass() != CVRPPD.class) && (solu.getProblem().getProblemType().getClass() != CVRPPDTW.class))
        {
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
        List<Integer> nodes;

        if ((u == h) || (u == i))
        {
            return false;
        }

        if (dict == null)
        {
            dict = new HashMap<>();
        }

        // Same route, u before i: the new order is t, the customers between u and i (ending with
        // h), u, then i to the end. The segments are replayed after t, after h and after u.
        if (u_rID == i_rID)
        {
            if (u_pos < i_pos)
            {
                int loadLen = prob.getLoadLen();
                double[] depotDelivery = new double[loadLen];
                for (int l = 0; l < loadLen; ++l)
                {
                    // Only when u is the first customer does the segment after t begin the route.
                    // Then the starting load is rebuilt from u's recorded load plus its delivery
                    // minus its pickup. Otherwise a zero array is passed.
                    if (u_pos == 0)
                    {
                        depotDelivery[l] = solu.getInfo(u).getLoad()[l] + prob.getNode(u).getDelivery()[l] - prob.getNode(u).getPickup()[l];
                    }
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, i_pos);
                if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes))
                {
                    return false;
                }

                nodes = Arrays.asList(u);
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], h, nodes))
                {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(i_pos, u_route.numOfCustomers());
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes))
                {
                    return false;
                }

            } else
            {

                // u after i: the new order is h, u, i up to t, then v onward. If i is first, u
                // becomes first, so the starting load is rebuilt from i's recorded values.
                int loadLen = prob.getLoadLen();
                double[] depotDelivery = new double[loadLen];
                for (int l = 0; l < loadLen; ++l)
                {
                    if (i_pos == 0)
                    {
                        depotDelivery[l] = solu.getInfo(i).getLoad()[l] + prob.getNode(i).getDelivery()[l] - prob.getNode(i).getPickup()[l];
                    }
                }

                nodes = Arrays.asList(u);
                if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, h, nodes))
                {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(i_pos, u_pos);
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes))
                {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], t, nodes))
                {
                    return false;
                }
            }

        } else
        {
            // Cross-route: u's route is replayed as the prefix from the vehicle start, then the
            // suffix joined at t. i's route is replayed as the prefix, then u after h, then i
            // onward after u. Each starting load comes from the route's first customer.
            int ufID = u_route.first();

            int loadLen = prob.getLoadLen();
            double[] depotDelivery = new double[loadLen];
            for (int l = 0; l < loadLen; ++l)
            {
                depotDelivery[l] = solu.getInfo(ufID).getLoad()[l] + prob.getNode(ufID).getDelivery()[l] - prob.getNode(ufID).getPickup()[l];
                // A u whose pickup is PICKUP_DELIVERY_AT_DEPOT takes its delivery amount out of
                // this route's starting load; the same amount is added to i's route below.
                if (prob.getNode(u).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT)
                    depotDelivery[l] -= prob.getNode(u).getDelivery()[l];
            }

            nodes = u_route.getCustomerList().subList(0, u_pos);
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, u_route.getVehicle().getStartID(), nodes))
            {
                return false;
            }

            // Once a nonempty prefix has carried the starting load, later segments get a zero
            // array. With u_pos 0 the prefix is empty, so the starting load passes on to the
            // suffix.
            if (u_pos != 0)
            {
                depotDelivery = new double[loadLen];
            }
            nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes))
            {
                return false;
            }

            int ifID = i_route.first();
            // Every entry is overwritten here, whether the array is a fresh zero array or the one
            // still holding u's route start.
            for (int l = 0; l < loadLen; ++l)
            {
                depotDelivery[l] = solu.getInfo(ifID).getLoad()[l] + prob.getNode(ifID).getDelivery()[l] - prob.getNode(ifID).getPickup()[l];
                if (prob.getNode(u).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT)
                    depotDelivery[l] += prob.getNode(u).getDelivery()[l];
            }

            nodes = i_route.getCustomerList().subList(0, i_pos);
            if (!updatePickupDeliveryInfo(solu, i_rID, depotDelivery, i_route.getVehicle().getStartID(), nodes))
            {
                return false;
            }

            // Same rule as for u's route: the starting load goes to the first segment that
            // actually begins the route.
            if (i_pos != 0)
            {
                depotDelivery = new double[loadLen];
            }
            nodes = Arrays.asList(u);
            if (!updatePickupDeliveryInfo(solu, i_rID, depotDelivery, h, nodes))
            {
                return false;
            }

            nodes = i_route.getCustomerList().subList(i_pos, i_route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, i_rID, new double[loadLen], u, nodes))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs only for TimeWindowSolutionType. Cross-route moves first run preConditionTimeWindow on
     * (h, u). The inherited waiting, delay and time accumulators are zeroed, then read back after
     * updateTimeWindowInfo replays the segments in the same order as the load replay. Each
     * affected route ends with checkEndDepotTW on its new last customer.
     */
    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs)
    {

        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class)
        {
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

        List<Integer> nodes;


        if ((u == h) || (u == i))
        {
            return false;
        }

        if (u_rID != i_rID)
        {
            if (!preConditionTimeWindow(solu, new int[]
                    {
                        h, u, }))
            {
                return false;
            }
        }

        waitingTimeSaving = delayTimeSaving = timeSaving = 0;
        if (dict == null)
        {
            dict = new HashMap<>();
        }

        if (u_rID == i_rID)
        {
            int lastCID = u_route.last();
            if (u_pos < i_pos)
            {
                nodes = u_route.getCustomerList().subList(u_pos + 1, i_pos);
                if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false))
                {
                    return false;
                }

                nodes = Arrays.asList(u);
                if (!updateTimeWindowInfo(solu, i_rID, h, nodes, false))
                {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(i_pos, u_route.numOfCustomers());
                if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false))
                {
                    return false;
                }

            } else
            {
                nodes = Arrays.asList(u);
                if (!updateTimeWindowInfo(solu, i_rID, h, nodes, false))
                {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(i_pos, u_pos);
                if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false))
                {
                    return false;
                }

                nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
                if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false))
                {
                    return false;
                }

                // Only in this branch can u have been last; t then becomes the route's last
                // customer. In the u-before-i branch u ends up in front of i, so the old last
                // stays last.
                if (u_pos == u_route.numOfCustomers() - 1)
                {
                    lastCID = t;
                }
            }

            if (!checkEndDepotTW(solu, lastCID, u_route.getVehicle().getEndID()))
            {
                return false;
            }

            // With one route, the whole accumulated change belongs to it, so the u_ and i_ shares
            // are equal. moveTW adds only the u_ values in that case.
            u_waitingTimeSaving = waitingTimeSaving;
            u_delayTimeSaving = delayTimeSaving;
            i_waitingTimeSaving = waitingTimeSaving;
            i_delayTimeSaving = delayTimeSaving;

        } else
        {
            nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false))
            {
                return false;
            }

            // u leaves this route, so its current wait and delay are subtracted. Example: u waited
            // 4 and the suffix replay accumulated -1, so u_waitingTimeSaving = -5.
            TimeWindowInfo utwInfo = (TimeWindowInfo) solu.getInfo(u);
            u_waitingTimeSaving = -utwInfo.getWaitTime() + waitingTimeSaving;
            u_delayTimeSaving = -utwInfo.getDelayTime() + delayTimeSaving;

            nodes = Arrays.asList(u);
            if (!updateTimeWindowInfo(solu, i_rID, h, nodes, false))
            {
                return false;
            }

            nodes = i_route.getCustomerList().subList(i_pos, i_route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, i_rID, u, nodes, false))
            {
                return false;
            }

            if (!checkEndDepotTW(solu, i_route.last(), i_route.getVehicle().getEndID()))
            {
                return false;
            }

            // i's share is the running total minus u's route share, so the two shares sum to the
            // totals added to the solution. Example: total -3 and u share -5 give an i share of 2.
            i_waitingTimeSaving = waitingTimeSaving - u_waitingTimeSaving;
            i_delayTimeSaving = delayTimeSaving - u_delayTimeSaving;
        }

        // updateTime gets each route's last customer after the move. When u is that customer it is
        // leaving, so its predecessor is used instead.
        int u_lID = u_route.last();
        if (u == u_lID)
        {
            u_lID = solu.getPrevCustomer(u);
        }
        u_timeSaving = updateTime(solu, u_rID, u_lID);

        int i_lID = i_route.last();
        if (u == i_route.last())
        {
            i_lID = solu.getPrevCustomer(u);
        }
        i_timeSaving = updateTime(solu, i_rID, i_lID);

        // Within one route both calls measure the same route, so one of them is removed. Example:
        // 5 + 5 - 5 = 5.
        timeSaving = u_timeSaving + i_timeSaving;
        if (u_rID == i_rID)
        {
            timeSaving -= u_timeSaving;
        }

        return true;
    }

    @Override
    public boolean evaluate(Solution solu, int[] cIDs)
    {

        int u = cIDs[0];
        int i = cIDs[1];

        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID();
        int i_rID = i_aux.getrID();

        Route u_route = solu.getRoute(u_rID);
        Route i_route = solu.getRoute(i_rID);

        int h = solu.getPrevCustomer(i);
        int t = solu.getPrevCustomer(u);
        int v = solu.getNextCustomer(u);

        Problem prob = solu.getProblem();

        if ((u == h) || (u == i))
        {
            return false;
        }

        if (!evaluateAllowVehicle(solu, cIDs))
        {
            return false;
        }

        if (!evaluatePickupDeliverySequence(solu, cIDs))
        {
            return false;
        }

        int loadLen = prob.getLoadLen();
        // dict is cleared so that evaluatePickupDelivery, and later evaluateTW, start this
        // candidate from a new map.
        dict = null;

        if (!evaluatePickupDelivery(solu, cIDs))
        {
            return false;
        }

        // The arrays are allocated on first use and fully overwritten on every evaluation that
        // reaches this point.
        if (u_newLoad == null)
        {
            u_newLoad = new double[loadLen];
        }
        if (i_newLoad == null)
        {
            i_newLoad = new double[loadLen];
        }

        // Moving u within its route leaves the route's total load unchanged.
        if (u_rID == i_rID)
        {
            for (int l = 0; l < loadLen; ++l)
            {
                u_newLoad[l] = u_route.getObjectives().getLoad()[l];
                i_newLoad[l] = u_route.getObjectives().getLoad()[l];
            }

        } else
        {
            // u's pickup moves with it. Example: loads 30 and 20 with a pickup of 5 become 25 and
            // 25. When getPickupDelivery returns more than one id, u's delivery amount moves the
            // other way.
            for (int l = 0; l < loadLen; ++l)
            {
                u_newLoad[l] = u_route.getObjectives().getLoad()[l] - prob.getNode(u).getPickup()[l];
                i_newLoad[l] = i_route.getObjectives().getLoad()[l] + prob.getNode(u).getPickup()[l];

                if (Utils.getPickupDelivery(prob, u).size() > 1)
                {
                    u_newLoad[l] += prob.getNode(u).getDelivery()[l];
                    i_newLoad[l] -= prob.getNode(u).getDelivery()[l];
                }
            }
        }

        penaltyLoadSaving = new double[loadLen];
        u_penaltyLoadSaving = new double[loadLen];
        i_penaltyLoadSaving = new double[loadLen];
        // Capacity is scaled by ls, here 1.0, so the limit is the full vehicle capacity. Any load
        // dimension over it on either route rejects the move.
        double ls = 1.0;
        if (ls > 0)
        {
            for (int l = 0; l < loadLen; ++l)
            {
                if ((u_newLoad[l] > ls * u_route.getVehicle().getCapacity()[l]) || (i_newLoad[l] > ls * i_route.getVehicle().getCapacity()[l]))
                {
                    return false;
                }
            }
        }

        // These are the change from removing u and the change from inserting it. Example:
        // d(t,u)=4, d(u,v)=3, d(t,v)=5 gives -2; d(h,u)=2, d(u,i)=2, d(h,i)=3 gives +1; distSaving
        // is -1.
        double u_changedDist = prob.getDistance(t, v) - prob.getDistance(t, u) - prob.getDistance(u, v);
        double i_changedDist = prob.getDistance(h, u) + prob.getDistance(u, i) - prob.getDistance(h, i);

        distSaving = u_changedDist + i_changedDist;

        if (u_rID == i_rID)
        {
            // Within one route both changes apply to the same starting distance.
            u_newDist = i_newDist = u_route.getObjectives().getDistance() + distSaving;
        } else
        {
            u_newDist = u_route.getObjectives().getDistance() + u_changedDist;
            i_newDist = i_route.getObjectives().getDistance() + i_changedDist;
        }

        if (u_newDist > prob.getMaxRouteLength() || i_newDist > prob.getMaxRouteLength())
        {
            return false;
        }

        // A route whose only customer is u becomes empty, which is recorded as -1.
        numVehicleSaving = 0;
        if (u_route.numOfCustomers() == 1)
        {
            --numVehicleSaving;
        }
        numCustomerSaving = 0;

        boolean flag = true;
        // The time-window check comes last, and its result decides the move.
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class)
        {
            flag = evaluateTW(solu, cIDs);
        }

        return flag;
    }

    /**
     * For pickup-delivery problem types only, commits the evaluated pickup-delivery state through
     * setPickupDeliveryInfo.
     */
    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs)
    {
        if ((solu.getProblem().getProblemType().getClass() != CVRPPD.class) && (solu.getProblem().getProblemType().getClass() != CVRPPDTW.class))
        {
            return;
        }

        setPickupDeliveryInfo(solu);
    }

    /**
     * setTimeWindowInfo commits the evaluated schedule. Then the savings from evaluateTW are added
     * to the route objectives, with only the u_ values when one route is involved, and the totals
     * are added to the solution.
     */
    @Override
    protected void moveTW(Solution solu, int[] cIDs)
    {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class)
        {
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

        setTimeWindowInfo(solu);

        TimeWindowObjectives uRouteObjs = (TimeWindowObjectives) u_route.getObjectives();
        TimeWindowObjectives iRouteObjs = (TimeWindowObjectives) i_route.getObjectives();

        if (u_rID == i_rID)
        {
            uRouteObjs.addWaitingTime(u_waitingTimeSaving);
            uRouteObjs.addDelayTime(u_delayTimeSaving);
            uRouteObjs.addTime(u_timeSaving);

        } else
        {
            uRouteObjs.addWaitingTime(u_waitingTimeSaving);
            uRouteObjs.addDelayTime(u_delayTimeSaving);
            uRouteObjs.addTime(u_timeSaving);

            iRouteObjs.addWaitingTime(i_waitingTimeSaving);
            iRouteObjs.addDelayTime(i_delayTimeSaving);
            iRouteObjs.addTime(i_timeSaving);
        }

        TimeWindowObjectives soluObjs = (TimeWindowObjectives) solu.getObjectives();
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);

    }

    /**
     * Commits info and objectives first. Then it shifts stored positions using the old lists, and
     * only after that edits the lists. Example, same route [a,i,b,c,u,d] with i_pos 1 and u_pos 4:
     * d goes to 4, then i, b, c, u and d gain 1, and u is set to 1. The result is [a,u,i,b,c,d]
     * with i at 2 and d at 5.
     */
    @Override
    public void move(Solution solu, int[] cIDs)
    {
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

        movePickupDelivery(solu, cIDs);
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class)
        {
            moveTW(solu, cIDs);
        }

        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); ++idx)
        {
            int cID = u_route.getCustomer(idx);
            solu.getInfo(cID).addPos(-1);
        }
        for (int idx = i_pos; idx < i_route.numOfCustomers(); ++idx)
        {
            int cID = i_route.getCustomer(idx);
            solu.getInfo(cID).addPos(1);
        }
        solu.getInfo(u).setrID(i_rID);
        solu.getInfo(u).setPos(i_pos);

        solu.getObjectives().addDistance(distSaving);
        // Removing u shifts later indexes left by one. With u before i in one route, i's old index
        // is one too far, so u goes to i_pos - 1. This matches the +1 and -1 that i's tail already
        // received.
        u_route.getCustomerList().remove(u_pos);
        if ((u_rID == i_rID) && (u_pos < i_pos))
        {
            i_route.getCustomerList().add(i_pos - 1, u);
            solu.getInfo(u).setrID(i_rID);
            solu.getInfo(u).setPos(i_pos - 1);
        } else
        {
            i_route.getCustomerList().add(i_pos, u);
        }

        // The distances and loads computed by evaluate overwrite both routes' objectives. Within
        // one route, both calls write the same values to the same route.
        u_route.getObjectives().setValues(1, u_newDist, u_newLoad);
        i_route.getObjectives().setValues(1, i_newDist, i_newLoad);

        // An emptied route is removed and the vehicle saving is set to -1.
        if (u_route.numOfCustomers() == 0)
        {
            solu.removeRoute(u_rID);
            numVehicleSaving = -1;
        }
    }

    /**
     * Expects an Object[] holding the Solution and an int[] {u, i}. A wrong length is only logged.
     * The result is true whether or not the move was applied.
     */
    @Override
    public Object execute(Object obj)
    {
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1];

        if (cIDs.length != 2)
        {
            LOG.error("Must have 2 customers in LocalSearch {}", name);
        }

        if (evaluate(solu, cIDs))
        {
            move(solu, cIDs);
        }

        return true;
    }
}
