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

/**
 * The insertion of a customer <strong>u</strong> after an another customer <strong>i</strong>.
 */
public class Postsert extends LocalSearch {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(Postsert.class.getName());
    /** New distance of route that customer<strong>u</strong> belongs to */
    private double u_newDist;
    /** New distance of route that customer<strong>i</strong> belongs to */
    private double i_newDist;
    /** New total load of the route that customer<strong>u</strong> belongs to */
    private double[] u_newLoad;
    /** New total load of the route that customer<strong>i</strong> belongs to */
    private double[] i_newLoad;
    // the following savings are only for time window problems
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
    
    /**
     * Constructor
     * @param parameters - HashMap<String, Object>: a set of local search parameters
     */
    public Postsert(HashMap<String, Object> parameters) {
        super(parameters);
        this.name = "Postsert";
    }

    /* **************************************************
     * Methods for evaluating the feasibility of solution
     * **************************************************
     */
    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        int u = cIDs[0], i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID(), u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID(), i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID), i_route = solu.getRoute(i_rID);
        int t = solu.getPrevCustomer(u), v = solu.getNextCustomer(u);
        int j = solu.getNextCustomer(i);

        Problem prob = solu.getProblem();

        // not insert after itself
        if (u == j || u == i)
            return false;

        // insert in the same route
        if (u_rID == i_rID)
            return true;

        // insert in different routes
        // check whether the route with customer i can serve customer u using the same vehicle
        String i_VehID = solu.getRoute(i_rID).getVehicle().getId();
        // A move within one route keeps its vehicle. Across routes, u must match the vehicle of
        // i's route.
        return prob.matchVehicle(u, i_VehID);
    }

    /**
     * Check whether the insertion will result in a delivery customer 
     * being served before its corresponding pickup customer.
     *
     * @param solu - Solution: current solution
     * @param cIDs - int[]: cID@0 = u, cID@1 = i
     * @return indicate whether the move will violate the order of a pickup customer and its 
     *         corresponding delivery node. 
     *         Return false: the move will violate the pickup and delivery pair 
     *         Return true: the move won't violate the pickup and delivery pair
     */
    @Override 
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
        // Pickup and delivery order only applies to CVRPPD and CVRPPDTW; other problem types pass.
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class &&
                solu.getProblem().getProblemType().getClass() != CVRPPDTW.class)
            return true;

        int u = cIDs[0], i = cIDs[1];
        Info i_aux = solu.getInfo(i);
        int i_pos = i_aux.getPos();
        Problem prob = solu.getProblem();

        int pickupAt = prob.getNode(u).getPickupAt();
        int deliveryTo = prob.getNode(u).getDeliveryTo();

        if (pickupAt > -1 && deliveryTo > -1) { // u is pickup or delivery customer
            // Only the order within one route is checked here. A move into another route passes.
            if (solu.getInfo(u).getrID() != solu.getInfo(i).getrID())
                return true;

            List<Integer> uPairIDs = Utils.getPickupDelivery(prob, u);

            // As the pickup, u will sit just after i, so i must come before the delivery. i being
            // the delivery itself is rejected.
            if (uPairIDs.get(0) == u) { // u is pickup customer 
                int pickup_pos = i_pos;
                int delivery_pos = solu.getInfo(deliveryTo).getPos();

                if (pickup_pos >= delivery_pos)
                    return false;
            } else if (uPairIDs.get(1) == u) { // u is delivery customer
                int delivery_pos = i_pos;
                int pickup_pos = solu.getInfo(pickupAt).getPos();

                if (pickup_pos > delivery_pos)
                    return false;
            }
        }

        return true;
    }

    /**
     * Check whether it is possible to insert customer u after customer i
     * while satisfying the constraints of CVRP that considers both pick up 
     * and delivery demand of each customer
     * This method should be called only by method <code>evaluate</code>
     *
     * @param solu - Solution: current solution
     * @param cIDs - int[]: cID@0 = u, cID@1 = i
     * @return indicate whether the move will violate the pickup and delivery constraint
     *         Return false: the move will violate the pickup and delivery constraint
     *         Return true: the move won't violate the pickup and delivery constraint
     */
    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        // check pickup and delivery capacity
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class &&
                solu.getProblem().getProblemType().getClass() != CVRPPDTW.class)
            return true;

        int u = cIDs[0], i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID(), u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID(), i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID), i_route = solu.getRoute(i_rID);
        int t = solu.getPrevCustomer(u), v = solu.getNextCustomer(u);
        int j = solu.getNextCustomer(i);

        Problem prob = solu.getProblem();

        if (u == j || u == i) // make sure that no self loop occurs and 
            return false;     // cannot insert customer u after its previous customer

        if (dict == null) 
            dict = new HashMap<>();

        // In every branch the updates run in the new route order. Each segment names the node that
        // will precede it after the move.
        if (u_rID == i_rID) { // insert in the same route
            if (u_pos < i_pos) { // u appears in the front of i
                int loadLen = prob.getLoadLen();
                double[] depotDelivery = new double[loadLen];

                // In this case, customers between u and i need to drop a part 
                // of their cargos for customer u if they are to deliver cargos
                // to their customers
                for (int l = 0; l < loadLen; l++)
                    if (u_pos == 0) // it is the first customer after the depot
                        depotDelivery[l] = solu.getInfo(u).getLoad()[l] + 
                            prob.getNode(u).getDelivery()[l] - prob.getNode(u).getPickup()[l];

                /* update loads of customers between u and i */
                List<Integer> nodes = u_route.getCustomerList().subList(u_pos + 1, i_pos + 1);
                if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes))
                    return false;

                /* update load of customer u */
                nodes = Arrays.asList(u);
                // because u has been removed from the original route, all its delivery cargoes 
                // need to be retrieved back to the depot of its original route
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes))
                    return false;

                /* update load of customers after u */
                // these customers do not deliver cargoes for customer u because u 
                // have not delivered cargoes to its customers
                nodes = u_route.getCustomerList().subList(i_pos + 1, u_route.numOfCustomers());
                // in this case, all the customers after u, no matter whether node j is in the same route,
                // cannot deliver cargoes for customer u
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes))
                    return false;
            } else { // i appears in front of u or u and i are the same customer
                // in both cases, all the customers after i needs to retrieve cargoes for u
                // from its depot
                int loadLen = prob.getLoadLen();
                double[] depotDelivery = new double[loadLen];

                // in this case, customers after i need to drop a part of their cargos
                // for customer u if they are to deliver cargos to their customers
                for (int l = 0; l < loadLen; l++) {
                    // Same as above, but built from i when i is the first customer.
                    if (i_pos == 0) // it is the first customer after the depot
                        depotDelivery[l] = solu.getInfo(i).getLoad()[l] + 
                            prob.getNode(i).getDelivery()[l] - prob.getNode(i).getPickup()[l];
                }

                /* update load of customer u */
                List<Integer> nodes = Arrays.asList(u);
                // because u is inserted after i, all its delivery cargoes need to be also
                // in this route
                if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, i, nodes))
                    return false;

                /* update load of customers between u and i */
                nodes = u_route.getCustomerList().subList(i_pos + 1, u_pos);
                // because these customers appear after u, they cannot retrieve 
                // extra cargoes for u
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], u, nodes))
                    return false;

                /* update load of customers after u */
                // these customers can retrieve extra cargoes for delivering them to
                // their customers
                nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
                if (!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], t, nodes))
                    return false;
            }
        } else { // insert customer u to another route
            /* update load of the original route */
            int fID = u_route.first(); // node after the dummy depot node
            int loadLen = prob.getLoadLen();
            double[] depotDelivery = new double[loadLen];
            // initialize depotDelivery
            for (int l = 0; l < loadLen; l++) {
                // Both routes rebuild their depot amount from their first customer. A u whose
                // pickupAt is PICKUP_DELIVERY_AT_DEPOT takes its delivery amount out of its old
                // route here and into its new route below.
                depotDelivery[l] = solu.getInfo(fID).getLoad()[l] +
                    prob.getNode(fID).getDelivery()[l] - prob.getNode(fID).getPickup()[l];
                if (prob.getNode(u).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) // a delivery of a pair is not loaded at the depot
                    depotDelivery[l] -= prob.getNode(u).getDelivery()[l]; // delete the delivery demand of u
            }

            // customers before u in the original route may need to retrieve extra cargoes 
            // if there are delivery demand
            List<Integer> nodes = u_route.getCustomerList().subList(0, u_pos);
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, u_route.getVehicle().getStartID(), nodes))
                return false;

            // t may retrieve extra cargoes if u is the first customer in that route which 
            // satisfying the constraint that could be satisfied if there is only u in the route
            if (u_pos != 0) 
                depotDelivery = new double[loadLen];
            nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes))
                return false;

            /* update load of the destination route */
            // fID may need to drop extra cargoes to u
            fID = i_route.first(); // node after the dummy depot node
            for (int l = 0; l < loadLen; l++) { // initialize depotDelivery
                depotDelivery[l] = solu.getInfo(fID).getLoad()[l] +
                    prob.getNode(fID).getDelivery()[l] - prob.getNode(fID).getPickup()[l];
                if (prob.getNode(u).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT)
                    depotDelivery[l] += prob.getNode(u).getDelivery()[l]; // add the delivery demand of u
            }

            // customers up to i in the destination route may need to retrieve extra cargoes 
            // if there are delivery demand
            nodes = i_route.getCustomerList().subList(0, i_pos + 1);
            if (!updatePickupDeliveryInfo(solu, i_rID, depotDelivery, i_route.getVehicle().getStartID(), nodes))
                return false;

            // u may retrieve extra cargoes if i is the first customer in that route
            if (i_pos != 0) 
                depotDelivery = new double[loadLen];
            nodes = Arrays.asList(u);
            if (!updatePickupDeliveryInfo(solu, i_rID, depotDelivery, i, nodes))
                return false;

            // the customers after u need to drop extra cargoes to u if u have 
            // pickup demands
            nodes = i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers());
            if (!updatePickupDeliveryInfo(solu, i_rID, new double[loadLen], u, nodes))
                return false;
        }

        return true;
    }

    /**
     * Check whether it is possible to insert customer u after customer i
     * while satisfying the time windows constraints
     * This method should be called only by method <code>evaluate</code>
     *
     * @param solu - Solution: current solution
     * @param cIDs - int[]: cID@0 = u, cID@1 = i
     * @return indicate whether the move will violate the time window constraint
     *         return false: the move will violate the time window constraint
     *         return true: the move won't violate the time window constraint
     */
    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        // no need to check time window if the problem is not a Time Windows problem 
    	if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class)
            return true;

        int u = cIDs[0], i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID(), u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID(), i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID), i_route = solu.getRoute(i_rID);
        int t = solu.getPrevCustomer(u), v = solu.getNextCustomer(u);
        int j = solu.getNextCustomer(i);

        if (u == j || u == i) // u is to be moved after itself and 
            return false;  // cannot insert customer u after its previous customer

        if (u_rID != i_rID) { // insert in a different route
            if (!preConditionTimeWindow(solu, new int[] {i, u}))
                return false;
        }

        // The savings are read after the updates below as totals for this candidate, so a previous
        // candidate's values must not carry over. dict is only created if missing, so the pickup
        // and delivery entries of this evaluation stay in it.
        waitingTimeSaving = 0;
        delayTimeSaving = 0;
        timeSaving = 0;

        // initialize the objective data
        if (dict == null) 
            dict = new HashMap<>();
        if (u_rID == i_rID) { // insert in the same route
            List<Integer> nodes = null;
            int lastCID = u_route.last();

            if (u_pos < i_pos) { // u appears in the front of i
                /* update start time of customers between u and i */
                nodes = u_route.getCustomerList().subList(u_pos + 1, i_pos + 1);
                if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false))
                    return false;

                /* compute the effects of the move on u */
                nodes = Arrays.asList(u);
                if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false))
                    return false;

                /* update start time of customers after u */
                nodes = u_route.getCustomerList().subList(i_pos + 1, u_route.numOfCustomers());
                if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false))
                    return false;

                // If i was last, u becomes the last customer before the end depot.
                if (i_pos == u_route.numOfCustomers() - 1) 
                    lastCID = u;
            } else { // i appears in front of u or u and i are the same customer
                /* compute the effects of the move on u */
                nodes = Arrays.asList(u);
                if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false))
                    return false;

                /* update start time of customers between u and i */
                nodes = u_route.getCustomerList().subList(i_pos + 1, u_pos);
                if (!updateTimeWindowInfo(solu, u_rID, u, nodes, false))
                    return false;

                /* update start time of customers after u */
                nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
                if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false))
                    return false;

                // If u was last, t becomes the last customer once u moves ahead.
                if (u_pos == u_route.numOfCustomers() - 1) { // u is the last customer
                    lastCID = t;
                }
            }

            // check the time window of the end depot of the route
            if (!checkEndDepotTW(solu, lastCID, u_route.getVehicle().getEndID()))
                return false;

            // Within one route the totals are that route's whole change, so the u_ and i_ fields
            // get the same values and moveTW applies them once.
            u_waitingTimeSaving = waitingTimeSaving;
            u_delayTimeSaving = delayTimeSaving;
            i_waitingTimeSaving = waitingTimeSaving;
            i_delayTimeSaving = delayTimeSaving;
        }else { // u and i are in different routes
            // update start time of customers after u in its original route
        	List<Integer> nodes = null; // to avoid repeated and time-consuming memory allocation
        	nodes = u_route.getCustomerList().subList(u_pos + 1, u_route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, u_rID, t, nodes, false))
                return false;

            // for now waitingTimeSaving holds the waiting time saving of u_route
            TimeWindowInfo utwInfo = (TimeWindowInfo) solu.getInfo(u);
            // At this point the totals hold only the change on u's original route. u's own wait
            // and delay leave that route with it, so they count as saved there.
            u_waitingTimeSaving = -utwInfo.getWaitTime() + waitingTimeSaving;
            u_delayTimeSaving = -utwInfo.getDelayTime() + delayTimeSaving;

            // update start time of u
            nodes = Arrays.asList(u);
            if (!updateTimeWindowInfo(solu, i_rID, i, nodes, false))
                return false;

            nodes = i_route.getCustomerList().subList(i_pos + 1, i_route.numOfCustomers());
            if (!updateTimeWindowInfo(solu, i_rID, u, nodes, false))
                return false;

            int lastCID = i_route.last();
            if (i_pos == i_route.numOfCustomers() - 1) 
                lastCID = u;
            if (!checkEndDepotTW(solu, lastCID, i_route.getVehicle().getEndID()))
                return false;

            // i's part is the total minus u's part. So the u_ and i_ savings always add up to the
            // waiting and delay totals that moveTW adds to the solution.
            i_waitingTimeSaving = waitingTimeSaving - u_waitingTimeSaving;
            i_delayTimeSaving = delayTimeSaving - u_delayTimeSaving;
        }
        
        // u_lID and i_lID are each route's last customer after the move, as passed to updateTime.
        int u_lID = u_route.last();
        if (u == u_lID)
            u_lID = solu.getPrevCustomer(u);
    	if (u_rID == i_rID && i == u_route.last())
    		u_lID = u;
        u_timeSaving = updateTime(solu, u_rID, u_lID);
        
        int i_lID = i_route.last();
    	if (i == i_lID)
    		i_lID = u;
        if (u == i_route.last())
            i_lID = solu.getPrevCustomer(u);
        i_timeSaving = updateTime(solu, i_rID, i_lID);

        // In a same-route move u_lID and i_lID come out as the same customer. Both updateTime
        // calls then measure the one route, so one result is taken back out.
        timeSaving = u_timeSaving + i_timeSaving;
        if (u_rID == i_rID)
        	timeSaving -= u_timeSaving;

        return true;
    }

    /**
     * This method is used to test whether the operation is feasible
     * The objective is as follows:
     * 1. original objectives: traveling distance
     * 2. hidden objective: number of used vehicles (minimization)
     * @param solu - Solution: current solution
     * @param cIDs - int[]: cID@0 = u, cID@1 = i
     * @return indicate whether the pair is eligible
     */
    @Override 
    public boolean evaluate(Solution solu, int[] cIDs) {
        int u = cIDs[0], i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID(), u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID(), i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID), i_route = solu.getRoute(i_rID);
        int t = solu.getPrevCustomer(u), v = solu.getNextCustomer(u);
        int j = solu.getNextCustomer(i);
        Problem prob = solu.getProblem(); 
        
        // Putting u after its own predecessor changes nothing. The distance deltas below also
        // assume u differs from both i and j. With u == j they would add d(u,u) for a move that
        // leaves the route as it is.
        if (u == j || u == i) { // u is to be moved after itself and 
            return false;       // cannot insert customer u after its previous customer
        }
        
        // check if a vehicle serving inserted customer u can be reassigned to route when u is moved to route containing after_u.
        if(!evaluateAllowVehicle(solu, cIDs)) return false;

        if(!evaluatePickupDeliverySequence(solu, cIDs)) return false;
        
        int loadLen = prob.getLoadLen();
        
        /* check pickup and delivery capacity */
        dict = null; 
        // dict was just set to null, so this call starts a new map. No tentative entry from an
        // earlier candidate is reused by it or by evaluateTW.
        if (!evaluatePickupDelivery(solu, cIDs)) 
            return false;
        
        if (u_newLoad == null)
            u_newLoad = new double[loadLen];
        if (i_newLoad == null)
            i_newLoad = new double[loadLen];
        // A move within one route leaves the route's total load unchanged.
        if (u_rID == i_rID) { // insert in the same route
            for (int l = 0; l < loadLen; l++) {
                u_newLoad[l] = u_route.getObjectives().getLoad()[l];
                i_newLoad[l] = u_route.getObjectives().getLoad()[l];
            }
        }else { // u and i are in different routes
            // Across routes u's pickup amount moves with it. When u has a pair, its delivery
            // amount moves the other way. Example: pickup 3, delivery 2 and route loads 10 and 7
            // give 9 and 8.
            for (int l = 0; l < loadLen; l++) {
                u_newLoad[l] = u_route.getObjectives().getLoad()[l] - prob.getNode(u).getPickup()[l];
                i_newLoad[l] = i_route.getObjectives().getLoad()[l] + prob.getNode(u).getPickup()[l];
                if (Utils.getPickupDelivery(prob, u).size() > 1) {
                    u_newLoad[l] += prob.getNode(u).getDelivery()[l];
                    i_newLoad[l] -= prob.getNode(u).getDelivery()[l];
                }
            }
        }

        penaltyLoadSaving = new double[loadLen];
        u_penaltyLoadSaving = new double[loadLen];
        i_penaltyLoadSaving = new double[loadLen];
        // check vehicle capacity constraints
        double ls = 1.0; // scale factor
        // Every load dimension of both routes must fit its vehicle's capacity. ls at 1.0 leaves
        // capacity unscaled.
        for (int l = 0; l < loadLen; l++) {
            if (u_newLoad[l] > ls * u_route.getVehicle().getCapacity()[l]  || 
                i_newLoad[l] > ls * i_route.getVehicle().getCapacity()[l])
                return false;
        }

        // Removing u joins t to v, and inserting it joins i to u to j. Example: d(t,u)=4,
        // d(u,v)=5, d(t,v)=6 gives -3, and d(i,u)=2, d(u,j)=3, d(i,j)=4 gives +1. distSaving is
        // then -2 and is added to distances as is, so negative means shorter.
        double u_changedDist = prob.getDistance(t, v) - prob.getDistance(t, u)
            - prob.getDistance(u, v);
        double i_changedDist = prob.getDistance(i, u) + prob.getDistance(u, j)
            - prob.getDistance(i, j);
        distSaving = u_changedDist + i_changedDist;

        // Within one route both fields hold the same new distance.
        if (u_rID == i_rID) // u and i belong to the same route
            u_newDist = i_newDist = u_route.getObjectives().getDistance() + distSaving;
        else { // u and i belong to the different routes
            u_newDist = u_route.getObjectives().getDistance() + u_changedDist;
            i_newDist = i_route.getObjectives().getDistance() + i_changedDist;
        }

        // The move is rejected if either route would exceed the maximum route length.
        if (u_newDist > solu.getProblem().getMaxRouteLength() ||
            i_newDist > solu.getProblem().getMaxRouteLength())
            return false;

        // update numVehicleSaving
        numVehicleSaving = 0;
        // A single customer means u's route will be empty. A same-route move cannot reach here in
        // that case, because u would equal i.
        if(u_route.numOfCustomers() == 1)
            numVehicleSaving = -1;

        numCustomerSaving = 0;

        boolean flag = true;

        // check time windows only for time window problems
        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            flag = evaluateTW(solu, cIDs);
        }

        return flag;
    }

    /* **************************************************
     * Methods for performing moves
     * !!! Should only be called by method <code>move</code>
     * **************************************************
     */
    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class &&
                solu.getProblem().getProblemType().getClass() != CVRPPDTW.class)
            return;

        setPickupDeliveryInfo(solu);
    } 

    @Override
    protected void moveTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class)
            return;

        int u = cIDs[0], i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID(), u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID(), i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID), i_route = solu.getRoute(i_rID);

        // This runs while the route lists still hold the order from before the move; move changes
        // them afterwards.
        setTimeWindowInfo(solu); // update start time of route(s) affected by the move

        // update the remaining data, which is used to update the following search
        // just update the objectives of routes

        TimeWindowObjectives uRouteObjs = (TimeWindowObjectives) u_route.getObjectives();
        TimeWindowObjectives iRouteObjs = (TimeWindowObjectives) i_route.getObjectives();
        // Same-route i_ values equal the u_ ones, so only one set is added.
        if (u_rID == i_rID) {
            uRouteObjs.addWaitingTime(u_waitingTimeSaving);
            uRouteObjs.addDelayTime(u_delayTimeSaving);
            uRouteObjs.addTime(u_timeSaving);
        } else { 
            uRouteObjs.addWaitingTime(u_waitingTimeSaving);
            uRouteObjs.addDelayTime(u_delayTimeSaving);
            uRouteObjs.addTime(u_timeSaving);
            iRouteObjs.addWaitingTime(i_waitingTimeSaving);
            iRouteObjs.addDelayTime(i_delayTimeSaving);
            iRouteObjs.addTime(i_timeSaving);
        }

        // update the objectives of the solution
        TimeWindowObjectives soluObjs = (TimeWindowObjectives)solu.getObjectives();      
        soluObjs.addWaitingTime(waitingTimeSaving);
        soluObjs.addDelayTime(delayTimeSaving);
        soluObjs.addTime(timeSaving);
    }

    /**
     * Perform the move
     *
     * The route that customer u leaves is removed from the solution if it becomes empty.
     *
     * @param solu - Solution: current solution
     * @param cIDs - int[]: cIDs@0 = u, cIDs@1 = i
     */
    @Override
    public void move(Solution solu, int[] cIDs) {
        // move reads the distances, loads and savings stored by the last evaluate call. It must
        // follow a successful evaluate on the same solution and cIDs, with no change to the
        // solution in between.
        int u = cIDs[0], i = cIDs[1];
        Info u_aux = solu.getInfo(u);
        Info i_aux = solu.getInfo(i);
        int u_rID = u_aux.getrID(), u_pos = u_aux.getPos();
        int i_rID = i_aux.getrID(), i_pos = i_aux.getPos();
        Route u_route = solu.getRoute(u_rID), i_route = solu.getRoute(i_rID);
        
        movePickupDelivery(solu, cIDs);

        if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            moveTW(solu, cIDs);
        }

        // These shifts use positions from before the lists change, so they must run before the
        // remove and add below. In a same-route move both loops hit one route: with u at 2 and i
        // at 5, customers at 3 to 5 net -1 and those after 5 net zero, which matches their new
        // places.
        for (int idx = u_pos + 1; idx < u_route.numOfCustomers(); ++idx) { 
            int cID = u_route.getCustomer(idx);
            solu.getInfo(cID).addPos(-1);
        }

        for (int idx = i_pos + 1; idx < i_route.numOfCustomers(); ++idx) {
            int cID = i_route.getCustomer(idx);
            solu.getInfo(cID).addPos(1);
        }

        // In every other case u ends up right after i. The same-route branch below overrides this
        // position.
        solu.getInfo(u).setrID(i_rID);
        solu.getInfo(u).setPos(i_pos + 1);

        // update the objectives
        solu.getObjectives().addDistance(distSaving);

        u_route.getCustomerList().remove(u_pos);
        // When u was ahead of i in the same route, removing u first shifts i left by one. So u is
        // added at i_pos, now the slot right after i, and its position is i_pos instead of i_pos +
        // 1.
        if (u_rID == i_rID && u_pos < i_pos) {
            i_route.getCustomerList().add(i_pos, u);
            solu.getInfo(u).setrID(i_rID);
            solu.getInfo(u).setPos(i_pos);
        }
        else 
            i_route.getCustomerList().add(i_pos + 1, u);

        u_route.getObjectives().setValues(1, u_newDist, u_newLoad);
        i_route.getObjectives().setValues(1, i_newDist, i_newLoad);

        // Update statistics for empty routes
        // remove the empty route if there is one
        if(u_route.numOfCustomers() == 0){
            // A route emptied by the move is dropped, and numVehicleSaving records one vehicle
            // fewer.
            solu.removeRoute(u_rID);
            numVehicleSaving = -1;
        }
    }

    /**
     * Evaluate the move and perform it if it is feasible
     *
     * @param obj - Object: Object[2] = {Solution solu, int[] cIDs}
     * @return always true
     */
    @Override
    public Object execute(Object obj) {
        Object[] paras = (Object[])obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[])paras[1];

        if (cIDs.length != 2)
            LOG.error("Must have 2 customers in LocalSearch {}", name);

        // The return value does not tell whether the move was applied.
        if (evaluate(solu, cIDs))
            move(solu, cIDs);

        return true;
    }
}
