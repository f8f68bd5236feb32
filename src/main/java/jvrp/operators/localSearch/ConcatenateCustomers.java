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
 * Merges two routes. Every customer of route cIDs[1] is appended to the end of route cIDs[0], and
 * the second route is removed. The merged route is served by route cIDs[0]'s vehicle. cIDs hold
 * route IDs, not customer IDs.
 */
public class ConcatenateCustomers extends LocalSearch {

    // Save the values of new distance and new load for both routes after
    // concatenation
    private double newDist;
    /**
     * These fields, and the savings in the base class, carry results from evaluate to move. So
     * move must only follow a successful evaluate on the same solution and cIDs.
     */
    private double[] newLoad;

    // Save the values of penalty load saving and time saving for both
    // routes after concatenation
    private double[] i_penaltyLoadSaving;
    private double[] j_penaltyLoadSaving;
    private double i_timeSaving;
    private double j_timeSaving;

    private final static Logger LOG
            = LoggerFactory.getLogger(ConcatenateCustomers.class.getName());

    /**
     * Constructor with parameters
     *
     * @param parameters operator parameters
     */
    public ConcatenateCustomers(HashMap<String, Object> parameters) {
        super(parameters);
        name = "Concatenate";
    }

    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] IDs) {
        // There is no need to check the allow vehicle constraint for the 
        // concatenation
        return true;
    }

    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, 
            int[] IDs) {
        // There is no need to check the pickup delivery sequence constraint 
        // for the concatenation
        return true;
    }

    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        if (solu.getProblem().getProblemType().getClass() != CVRPPD.class
                && solu.getProblem().getProblemType().getClass() 
                        != CVRPPDTW.class) {
            return true;
        }

        int rID1 = cIDs[0];
        int rID2 = cIDs[1];
        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        // Initialize dict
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
        for (int l = 0; l < loadLen; l++) {
            // This is the load on board when leaving for the first customer: the load recorded at
            // the first node, plus its delivery, minus its pickup.
            depotDelivery1[l] = solu.getInfo(fID1).getLoad()[l] 
                    + prob.getNode(fID1).getDelivery()[l]
                    - prob.getNode(fID1).getPickup()[l];
            depotDelivery2[l] = solu.getInfo(fID2).getLoad()[l] 
                    + prob.getNode(fID2).getDelivery()[l]
                    - prob.getNode(fID2).getPickup()[l];
            // The merged route leaves its start depot carrying what both original routes carried.
            depotDelivery[l] = depotDelivery1[l] + depotDelivery2[l];
        }

        // Check for the nodes from the first route
        int dID = route1.getVehicle().getStartID();
        // Both segments are recorded under rID1, the route that survives. The first segment starts
        // at route1's start depot with the combined depot load. The second continues from
        // route1.last() with no further depot load.
        if (!updatePickupDeliveryInfo(solu, rID1, depotDelivery, dID, 
                route1.getCustomerList())) {
            return false;
        }

        // Check for the nodes from the second route
        return updatePickupDeliveryInfo(solu, rID1, new double[loadLen], 
                route1.last(), route2.getCustomerList());
    }

    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        if (solu.getProblem().getSolutionType().getClass() 
                != TimeWindowSolutionType.class) {
            return true;
        }

        int rID1 = cIDs[0];
        int rID2 = cIDs[1];
        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        // Check time window of the last node of the first route 
        // and the first node of the second route
        if (!preConditionTimeWindow(solu, 
                new int[]{route1.last(), route2.first()})) {
            return false;
        }

        // Initialize the values
        waitingTimeSaving = 0.0;
        delayTimeSaving = 0.0;
        timeSaving = 0.0;

        // Initialize dict
        if (dict == null) {
            dict = new HashMap<>();
        }

        // Check for new route, starting the customers of the second route
        // right after the last customer of the first route
        int cID = route1.last();

        // route2's customers are rescheduled as if served right after route1.last(), under rID1.
        if (!updateTimeWindowInfo(solu, rID1, cID, route2.getCustomerList(), 
                false)) {
            return false;
        }
        // The merged route ends at route1's end depot, not route2's.
        if (!checkEndDepotTW(solu, route2.last(), 
                route1.getVehicle().getEndID())) {
            return false;
        }

        // Calculate the time saving
        i_timeSaving = updateTime(solu, rID1, route2.last());
        // route2 disappears, so its whole travel time is taken off. timeSaving is the net change
        // for the solution.
        j_timeSaving = -((TimeWindowObjectives)route2.getObjectives())
                .getTime();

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

        // A merge only moves customers between routes, so the customer count does not change.
        numCustomerSaving = 0;

        // Check whether the same route is selected 
        if (rID1 == rID2) return false;

        if (!evaluateAllowVehicle(solu, cIDs)) return false;

        if (!evaluatePickupDeliverySequence(solu, cIDs)) {
            return false;
        }

        // Initialize dict in evaluatePickupDelivery
        dict = null;
        // dict was set to null just above, so entries from an earlier evaluation are discarded and
        // evaluatePickupDelivery creates a fresh map.
        if (!evaluatePickupDelivery(solu, cIDs)) {
            return false;
        }

        // The merged load is the sum of both route loads and must not exceed route1's vehicle
        // capacity in any dimension. With ls at 1.0 no overload is accepted, so penaltyLoadSaving
        // stays all zeros.
        newLoad = Utils.arraySum(route1.getObjectives().getLoad(), 
                route2.getObjectives().getLoad());
        double ls = 1.0;
        penaltyLoadSaving = new double[newLoad.length];
        for (int l = 0; l < penaltyLoadSaving.length; l++) {
            if (newLoad[l] > ls * route1.getVehicle().getCapacity()[l]) {
                return false;
            }
        }

        // Calculate the distance change of linking the last customer of the
        // first route to the first customer of the second route
        int d1 = route1.getVehicle().getEndID();
        int d2 = route2.getVehicle().getStartID();
        int u = route1.last();
        int v = route2.first();
        // This drops u to route1's end depot and route2's start depot to v, and adds u to v. With
        // d(u,v)=4, d(u,d1)=6 and d(d2,v)=5, this part is -7.
        distSaving = prob.getDistance(u, v) - prob.getDistance(u, d1) 
                - prob.getDistance(d2, v);

        // Calculate the distance change of linking the last customer of the
        // second route to the end depot of the first route instead of its own
        int d3 = route2.getVehicle().getEndID();
        int lastCID = route2.last();
        // Continuing the example: with d(lastCID,d3)=3 and d(lastCID,d1)=8 this adds +5, so
        // distSaving is -2.
        distSaving += -prob.getDistance(lastCID, d3) 
                + prob.getDistance(lastCID, d1);

        newDist = route1.getObjectives().getDistance() 
                + route2.getObjectives().getDistance() + distSaving;

        if (newDist > prob.getMaxRouteLength()) return false;

        // A merge always frees one vehicle.
        numVehicleSaving = -1;

        boolean flag = true;

        if (solu.getProblem().getSolutionType().getClass() 
                == TimeWindowSolutionType.class) {
            // The time window check runs last, after the load and distance checks have passed.
            flag = evaluateTW(solu, cIDs);
        }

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

        int rID1 = cIDs[0];
        int rID2 = cIDs[1];
        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        setTimeWindowInfo(solu);

        // Update the information of route1
        TimeWindowObjectives route1Objs 
                = (TimeWindowObjectives)route1.getObjectives();
        TimeWindowObjectives route2Objs 
                = (TimeWindowObjectives)route2.getObjectives();
        // route2's waiting and delay move onto route1, together with the change from rescheduling.
        // The solution totals only take the change, since route2's values are already counted in
        // them.
        route1Objs.addWaitingTime(route2Objs.getWaitingTime() + waitingTimeSaving);
        route1Objs.addDelayTime(route2Objs.getDelayTime() + delayTimeSaving);
        // route1 gains only i_timeSaving. The solution gains timeSaving, which also subtracts
        // route2's time.
        route1Objs.addTime(i_timeSaving);
        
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
        int rID1 = cIDs[0];
        int rID2 = cIDs[1];
        Route route1 = solu.getRoute(rID1);
        Route route2 = solu.getRoute(rID2);

        // Update pick-up and delivery information
        movePickupDelivery(solu, cIDs); 

        // Update time window related information
        if (solu.getProblem().getSolutionType().getClass() 
                == TimeWindowSolutionType.class) {
            // This runs before the customer lists change and before route2's objectives are zeroed
            // below, because moveTW reads route2's waiting and delay times.
            moveTW(solu, cIDs);
        }

        // Record original route1 number of customers
        int orig_route1_numCustomers = route1.numOfCustomers();

        // Update the customerList
        for (int idx = 0; idx < route2.numOfCustomers(); idx++) {
            int cID = route2.getCustomer(idx); // Get customer ID
            route1.getCustomerList().add(cID);
        }

        route1.getObjectives().setValues(1, newDist, newLoad);
        route2.getObjectives().setValues(0, 0.0, 
                new double[newLoad.length]);

        // Update customer info for route1
        for (int idx = 0; idx < route2.numOfCustomers(); idx++) {
            int cID = route2.getCustomer(idx); // Get customer ID
            solu.getInfo(cID).setrID(rID1);
            // Positions continue from route1's original size. With 3 customers on route1, route2's
            // first customer gets position 3.
            solu.getInfo(cID).setPos(orig_route1_numCustomers + idx);

        }

        // Update the route ID information of the routes after route2,
        // decrease the route ID by 1
        for (int i = rID2 + 1; i < solu.numOfRoutes(); i++) {
            // This runs before route2 is removed, while route indices still match the list. When
            // rID1 > rID2, route1 is among these routes, so the customers just moved onto it are
            // decremented here too.
            for (int j = 0; j < solu.getRoute(i).numOfCustomers(); j++) {
                int cID = solu.getRoute(i).getCustomer(j); // Get customer ID
                solu.getInfo(cID).setrID(i - 1);
            }
        }

        // The int argument selects List.remove(int), which removes by index.
        solu.getRouteList().remove(rID2);

        // Update number of vehicles of the solution
        numVehicleSaving = -1;
        // The total load is unchanged, since newLoad is the sum of both loads. Only the vehicle
        // count and distance change.
        solu.getObjectives().addNumOfVehicles(numVehicleSaving);

        // Update the total distance (it might be total cost) 
        solu.getObjectives().addDistance(distSaving);
    }

    @Override
    public Object execute(Object obj) {
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1]; // [rID1, rID2]

        // cIDs must be [rID1, rID2]. A wrong length is only logged, and evaluation still proceeds.
        if (cIDs.length != 2) {
            LOG.error("Must have 2 customers in LocalSearch {}", name);
        }

        if (evaluate(solu, cIDs)) {
            move(solu, cIDs);
        }

        // Returns true whether or not the move was applied.
        return true;
    }
}
