package jvrp.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import jvrp.core.Info;
import jvrp.core.Node;
import jvrp.core.Objectives;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.Vehicle;
import jvrp.encodings.info.PickupDeliveryInfo;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.PickupDeliveryObjectives;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.PickupDeliverySolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.metaheuristics.clarkeWright.NodePair;
import jvrp.operators.injectCustomer.InjectCustomerBest;
import jvrp.operators.injectCustomer.InjectCustomerFirst;
import jvrp.operators.injectCustomer.InjectCustomerRegret;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fleet Class. Use to {add, delete} customers and tasks {ejectCustomer,
 * injectCustomer}. in Routes (vehicles);
 *
 */
public class Fleet {

    private static final Logger LOG = LoggerFactory.getLogger(Fleet.class.getName());
    private final Problem prob;
    private boolean isFinite;
    private final int insertOption = 1;
    private final int ejectOption = 1;
    private final LocalSearchPair ejectPair = new EjectPair(null);
    private final InjectCustomerFirst injectFirst = new InjectCustomerFirst(null);
    private final InjectCustomerBest injectBest = new InjectCustomerBest(null);
    private final InjectCustomerRegret injectRegret = new InjectCustomerRegret(null);
    private TimeWindowUtils twUtils = new TimeWindowUtils();

    /**
     * Creates an empty fleet
     *
     * @param problem Problem problem instance
     */
    public Fleet(Problem problem) {
        prob = problem;
        isFinite = true;
        List<String> vehIDs = new ArrayList<>(prob.getVehicles().keySet());
        for (String vID : vehIDs) {
            Vehicle veh = prob.getVehicles().get(vID);
            // One vehicle entry with more than one unit makes the whole fleet count as unlimited.
            // getAvailableVehicles then returns every vehicle ID for every route.
            if (veh.getNumVehs() > 1) {
                isFinite = false;
                break;
            }
        }
    }

    /**
     * Query whether the number of vehicle is finite.
     *
     * @return boolean
     */
    public boolean isIsFinite() {
        return isFinite;
    }

    /**
     * Initialise problem.getInfo() and problem.getObjectives().
     *
     * @param solu Solution solutoin instance
     */
    public void initialAuxiliary(Solution solu) {
        // The exact class is compared, so a subclass of either solution type is not dispatched. It
        // only logs an error and leaves the info map unchanged.
        if (solu.getProblem().getSolutionType().getClass() == PickupDeliverySolutionType.class) {
            initialAuxiliaryPD(solu);
        } else if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
            initialAuxiliaryTimeWindow(solu);
        } else {
            LOG.error("Can not handle solutionType {}", solu.getProblem().getSolutionType());
        }
    }

    /**
     * initial the problem.getInfo of PickupDelivery and problem.getObjectives
     * of PickupDelivery including numOfRoutes distance load
     *
     * @param solu Solution instance
     */
    private void initialAuxiliaryPD(Solution solu) {
        Problem problem = solu.getProblem();
        Map<Integer, Info> info = solu.getInfo();
        List<Integer> customerIds = problem.getCustomers();
        List<Integer> depotIds = problem.getDepots();
        double totalDist = 0.0;

        // do not shift to global constant
        int loadLen = prob.getLoadLen();
        double[] totalLoad = new double[loadLen];

        Objectives allObjs = new PickupDeliveryObjectives(0, totalDist, totalLoad);
        solu.setObjectives(allObjs);

        for (int i = 0; i < depotIds.size(); i++) {
            int dID = depotIds.get(i);
            // Depots get route 0, position 0 and a zero load.
            Info pdInfo = new PickupDeliveryInfo(0, 0, new double[loadLen]);
            info.put(dID, pdInfo);
        }

        for (int i = 0; i < customerIds.size(); i++) {
            int cID = customerIds.get(i);
            // rID = -1     the problem.getInfo is not used
            // position = -1
            Info pdInfo = new PickupDeliveryInfo(-1, -1, new double[loadLen]);
            // rID -1 marks a customer that is in no route. addRoute, the eject loops and the
            // inject loops all test for it.
            info.put(cID, pdInfo);
        }
    }

    /**
     * initial the problem.getInfo of TimeWindow and problem.getObjectives of
     * TimeWindow including numOfRoutes distance load waitingtime delaytime time
     *
     * 1. create all problem.getInfo classes 2. create all objectives classes
     *
     * @param solu Solution instance
     */
    private void initialAuxiliaryTimeWindow(Solution solu) {
        Problem problem = solu.getProblem();
        Map<Integer, Info> info = solu.getInfo();
        List<Integer> customerIds = problem.getCustomers();
        List<Integer> depotIds = problem.getDepots();
        double totalDist = 0.0;
        double totalWT = 0.0;
        double totalDT = 0.0;
        double totalTime = 0.0;

        // do not shift to global constant
        int loadLen = prob.getLoadLen();
        double[] totalLoad = new double[loadLen];

        TimeWindowObjectives allTWObjs = new TimeWindowObjectives(0, totalDist, totalLoad, totalWT, totalDT, totalTime);
        solu.setObjectives(allTWObjs);

        for (int i = 0; i < depotIds.size(); i++) {
            int dID = depotIds.get(i);
            TimeWindowNode depotTW = (TimeWindowNode) problem.getNode(dID);
            TimeWindowInfo twInfo = new TimeWindowInfo(0, 0, new double[loadLen]);
            double at, wt, dt, lt;
            at = depotTW.getTimeWindow()[0].getReadyTime();
            wt = 0.0;
            dt = 0.0;
            // The depot arrives at its first window's ready time, with no waiting or delay, and
            // leaves after its service time.
            lt = depotTW.getTimeWindow()[0].getReadyTime() + depotTW.getServiceTime();
            twInfo.setTimeWindowValues(at, wt, dt, lt);
            info.put(dID, twInfo);
        }

        for (int i = 0; i < customerIds.size(); i++) {
            int cID = customerIds.get(i);
            // rID = -1     the problem.getInfo is not used
            // position = -1
            // all time window values are 0

            TimeWindowInfo twInfo = new TimeWindowInfo(-1, -1, new double[loadLen]);
            twInfo.setTimeWindowValues(0.0, 0.0, 0.0, 0.0);
            info.put(cID, twInfo);
        }
    }

    /**
     * add a customer to an empty route
     *
     * @param solu Solution instance
     * @param vID Vehicle ID
     * @param cID Customer ID
     * @return true if the customer was successfully added to the route
     */
    private boolean addCustomer(Solution solu, String vID, int cID) {
        // 1. check innermost capacity
        // 2. compute total distance travelled
        // 3. initiate for the new route
        // 3.1 routeIndex, position, capacity, distance
        // 3.2 update the global objectives
        Problem problem = solu.getProblem();
        Vehicle veh = problem.getVehicles().get(vID);
        Node node = (TimeWindowNode) problem.getNode(cID);

        int loadLen = veh.getCapacity().length;
        double[] load = new double[loadLen];
        for (int l = 0; l < loadLen; l++) {
            load[l] += -node.getDelivery()[l] + node.getPickup()[l];
            if (Math.abs(load[l]) > veh.getCapacity()[l]) {
                return false;
            }
            // The capacity check above uses the net load, pickup minus delivery. A delivery loaded
            // at the depot is added back only after that check. Example: delivery 3 and pickup 1
            // give -2, which passes when capacity is at least 2, and 1 is stored.
            if (node.getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
                load[l] += node.getDelivery()[l]; // its delivery was loaded at the depot
            }
        }

        int sDepID = veh.getStartID();
        int eDepID = veh.getEndID();
        // Route distance runs from the start depot to the customer and on to the end depot.
        double dist = problem.getDistance(sDepID, cID) + problem.getDistance(cID, eDepID);

        // recreate objectives + problem.getInfo
        Info pdInfo = solu.getInfo(cID);
        // The route index is the route count before the append below, so it equals the new route's
        // position in the route list. Setting it after the add would be off by one.
        pdInfo.setValues(solu.numOfRoutes(), 0, load);

        // The new route counts as one vehicle, and its load is the customer's stored net load.
        PickupDeliveryObjectives objs = new PickupDeliveryObjectives(1, dist, load);
        Route route = new Route(new ArrayList<>(Arrays.asList(cID)), veh, objs);
        solu.getRouteList().add(route);

        Objectives allObjs = solu.getObjectives();
        allObjs.addNumOfVehicles(1);
        allObjs.addLoad(load, true);
        allObjs.addDistance(dist);

        double[] loadVals = new double[solu.numOfRoutes()];
        for (int idx = 0; idx < solu.numOfRoutes(); idx++) {
            loadVals[idx] = solu.getRoute(idx).numOfCustomers();
        }
        Utils.std(loadVals);

        return true;
    }

    /**
     * Add Pickup and delivery
     *
     * @param solu Solution instance
     * @param vID Vehicle ID
     * @param pickupCID ID of node to pickup
     * @param deliveryCID ID of node to deliver
     * @return true if the pickup and delivery was successfully added to the
     * route
     */
    private boolean addPickupDelivery(Solution solu, String vID, int pickupCID, int deliveryCID) {
        // not need to initiate the problem.getInfo
        Problem problem = solu.getProblem();
        Vehicle veh = problem.getVehicles().get(vID);
        int sDepID = veh.getStartID();
        int eDepID = veh.getEndID();
        Node pnode = problem.getNode(pickupCID);
        Node dnode = problem.getNode(deliveryCID);
        int loadLen = prob.getLoadLen();
        double[] load = new double[loadLen];

        for (int l = 0; l < loadLen; l++) {
            load[l] += -pnode.getDelivery()[l] + pnode.getPickup()[l];
            if (Math.abs(load[l]) > veh.getCapacity()[l]) {
                return false;
            }
        }

        double dist = problem.getDistance(sDepID, pickupCID);

        // recreate objectives + problem.getInfo
        Info pdInfo = solu.getInfo(pickupCID);
        pdInfo.setValues(solu.numOfRoutes(), 0, load);

        for (int l = 0; l < loadLen; l++) {
            load[l] += -dnode.getDelivery()[l] + dnode.getPickup()[l];
            // After the delivery the net load must stay within capacity and must not go below
            // zero. Example: a pickup of 5 and then a delivery of 5 give 5 and then 0, while a
            // delivery of 6 would give -1 and fail. On failure the pickup's info goes back to -1,
            // -1, so it reads as unrouted again.
            if ((Math.abs(load[l]) > veh.getCapacity()[l]) | (load[l] < 0.0)) {
                pdInfo.setValues(-1, -1, new double[loadLen]);
                return false;
            }
        }

        // The full route runs from the start depot to the pickup, then the delivery, then the end
        // depot.
        dist += problem.getDistance(pickupCID, deliveryCID) + problem.getDistance(deliveryCID, eDepID);

        // recreate objectives + problem.getInfo
        pdInfo = solu.getInfo(deliveryCID);
        pdInfo.setValues(solu.numOfRoutes(), 1, load);

        PickupDeliveryObjectives objs = new PickupDeliveryObjectives(1, dist, load);
        Route route = new Route(new ArrayList<>(Arrays.asList(pickupCID, deliveryCID)), veh, objs);
        solu.getRouteList().add(route);

        Objectives allObjs = solu.getObjectives();
        allObjs.addNumOfVehicles(1);
        allObjs.addLoad(load, true);
        allObjs.addDistance(dist);

        double[] loadVals = new double[solu.numOfRoutes()];
        for (int idx = 0; idx < solu.numOfRoutes(); idx++) {
            loadVals[idx] = solu.getRoute(idx).numOfCustomers();
        }
        Utils.std(loadVals);

        return true;
    }

    /**
     * Add a customer with time window.
     *
     * @return true if feasible.
     *
     */
    private boolean addCustomerTimeWindow(Solution solu, String vID, int cID) {
        // 1. check innermost capacity
        // 2. compute total distance travelled
        // 3. initiate for the new route
        // 3.1 routeIndex, position, capacity, distance
        // 3.2 update the global objectives
        Problem problem = solu.getProblem();
        Vehicle veh = problem.getVehicles().get(vID);
        TimeWindowNode nodeTW = (TimeWindowNode) problem.getNode(cID);

        int loadLen = veh.getCapacity().length;
        double[] load = new double[loadLen];
        for (int l = 0; l < loadLen; l++) {
            load[l] += -nodeTW.getDelivery()[l] + nodeTW.getPickup()[l];
            if (Math.abs(load[l]) > veh.getCapacity()[l]) {
                return false;
            }
            if (nodeTW.getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
                load[l] += nodeTW.getDelivery()[l]; // its delivery was loaded at the depot
            }
        }

        int sDepID = veh.getStartID();
        int eDepID = veh.getEndID();
        TimeWindowNode startDepTW = (TimeWindowNode) problem.getNode(sDepID);
        double dist = problem.getDistance(sDepID, cID) + problem.getDistance(cID, eDepID);
        // departureTime : time
        // arriveTime : time + distance
        // startTime : time+distance+waitingtime
        // leaveTime: time + distance + waitingtime + servicetime
        double lt = startDepTW.getTimeWindow()[0].getReadyTime() + startDepTW.getServiceTime();
        // Departure from the start depot is its first window's ready time plus its service time,
        // the same rule as its info. twUtils keeps only the result of its latest calculation, so
        // arrival, waiting, delay and leave time must be read before the next calculate call.
        twUtils.calculate(problem, vID, lt, sDepID, cID);
        double at = twUtils.getArriveTime();

        if (!twUtils.isValid()) {
            String str = String.format("Time window is too narrow for customer = %d (jobID = %s)", cID, nodeTW.getJobId());
            LOG.debug(str);
            return false;
        }
        double wt = twUtils.getWaitingTime();
        double dt = twUtils.getDelayTime();
        // From here lt is the leave time at the customer, used as the departure for the leg to the
        // end depot.
        lt = twUtils.getLeaveTime();

        twUtils.calculateForEndDepot(problem, vID, lt, cID, eDepID);
        // Arrival at the end depot becomes the route's total time.
        double time = twUtils.getArriveTime();
        if (!twUtils.isValid()) {
            LOG.debug("out range of depot {} due time", eDepID);
            return false;
        }
        // recreate objectives + problem.getInfo
        TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(cID);
        twInfo.setValues(solu.numOfRoutes(), 0, load);
        twInfo.setTimeWindowValues(at, wt, dt, lt);

        TimeWindowObjectives twObjs = new TimeWindowObjectives(1, dist, load, wt, dt, time);
        Route route = new Route(new ArrayList<>(Arrays.asList(cID)), veh, twObjs);
        solu.getRouteList().add(route);

        TimeWindowObjectives allTWObjs = (TimeWindowObjectives) solu.getObjectives();
        allTWObjs.addNumOfVehicles(1);
        allTWObjs.addLoad(load, true);
        allTWObjs.addDistance(dist);
        allTWObjs.addWaitingTime(wt);
        allTWObjs.addDelayTime(dt);
        allTWObjs.addTime(time);

        double[] loadVals = new double[solu.numOfRoutes()];
        for (int idx = 0; idx < solu.numOfRoutes(); idx++) {
            loadVals[idx] = solu.getRoute(idx).numOfCustomers();
        }
        Utils.std(loadVals);

        return true;
    }

    /**
     * Add a PickupDelivery with time window.
     *
     * @return true if feasible.
     *
     */
    private boolean addPickupDeliveryTimeWindow(Solution solu, String vID, int pickupCID, int deliveryCID) {
        Problem problem = solu.getProblem();
        Vehicle veh = problem.getVehicles().get(vID);
        int sDepID = veh.getStartID();
        int eDepID = veh.getEndID();
        TimeWindowNode startDepTW = (TimeWindowNode) problem.getNode(sDepID);

        TimeWindowNode pnodeTW = (TimeWindowNode) problem.getNode(pickupCID);
        TimeWindowNode dnodeTW = (TimeWindowNode) problem.getNode(deliveryCID);
        double routeWT = 0.0;
        double routeDT = 0.0;

        int loadLen = prob.getLoadLen();
        double[] load = new double[loadLen];

        for (int l = 0; l < loadLen; l++) {
            load[l] += -pnodeTW.getDelivery()[l] + pnodeTW.getPickup()[l];
            if (Math.abs(load[l]) > veh.getCapacity()[l]) {
                return false;
            }
        }
        // departureTime : time
        // arriveTime    : time + distance
        // startTime     : time+distance+waitingtime
        // leaveTime     : time + distance + waitingtime + servicetime
        double dist = problem.getDistance(sDepID, pickupCID);
        double lt = startDepTW.getTimeWindow()[0].getReadyTime() + startDepTW.getServiceTime();
        twUtils.calculate(problem, vID, lt, sDepID, pickupCID);
        double at = twUtils.getArriveTime();

        if (!twUtils.isValid()) {
            String str = String.format("Time window is too narrow for pickup customer = %d (jobID = %s)\n", pickupCID, pnodeTW.getJobId(), pnodeTW.getJobId());
            System.out.print(str);
            return false;
        }

        double wt = twUtils.getWaitingTime();
        double dt = twUtils.getDelayTime();
        lt = twUtils.getLeaveTime();

        // Route waiting and delay times are the sum over both stops, while each stop's info keeps
        // only its own values.
        routeWT += wt;
        routeDT += dt;

        // recreate objectives + problem.getInfo
        TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(pickupCID);
        twInfo.setValues(solu.numOfRoutes(), 0, load);
        twInfo.setTimeWindowValues(at, wt, dt, lt);

        for (int l = 0; l < loadLen; l++) {
            load[l] += -dnodeTW.getDelivery()[l] + dnodeTW.getPickup()[l];
            if ((Math.abs(load[l]) > veh.getCapacity()[l]) | (load[l] < 0.0)) {
                twInfo.setValues(-1, -1, new double[loadLen]);
                twInfo.setTimeWindowValues(0.0, 0.0, 0.0, 0.0);
                return false;
            }
        }

        dist += problem.getDistance(pickupCID, deliveryCID) + problem.getDistance(deliveryCID, eDepID);

        twUtils.calculate(problem, vID, lt, pickupCID, deliveryCID);
        at = twUtils.getArriveTime();

        if (!twUtils.isValid()) {
            String str = String.format("Time window is too narrow for delivery customer = %d (jobID = %s)\n",
                    deliveryCID, dnodeTW.getJobId());
            LOG.debug(str);
            twInfo = (TimeWindowInfo) solu.getInfo(pickupCID);
            twInfo.setValues(-1, -1, new double[loadLen]);
            twInfo.setTimeWindowValues(0.0, 0.0, 0.0, 0.0);
            return false;
        }

        wt = twUtils.getWaitingTime();
        dt = twUtils.getDelayTime();
        lt = twUtils.getLeaveTime();
        routeWT += wt;
        routeDT += dt;

        // recreate objectives + problem.getInfo
        twInfo = (TimeWindowInfo) solu.getInfo(deliveryCID);
        twInfo.setValues(solu.numOfRoutes(), 1, load);
        twInfo.setTimeWindowValues(at, wt, dt, lt);

        twUtils.calculateForEndDepot(problem, vID, lt, deliveryCID, eDepID);
        if (!twUtils.isValid()) {
            LOG.debug("out range of depot {} due time\n", eDepID);
            // The delivery's info was already written above, so both stops are reset to -1, -1
            // with zero times.
            twInfo = (TimeWindowInfo) solu.getInfo(pickupCID);
            twInfo.setValues(-1, -1, new double[loadLen]);
            twInfo.setTimeWindowValues(0.0, 0.0, 0.0, 0.0);

            twInfo = (TimeWindowInfo) solu.getInfo(deliveryCID);
            twInfo.setValues(-1, -1, new double[loadLen]);
            twInfo.setTimeWindowValues(0.0, 0.0, 0.0, 0.0);
            return false;
        }

        double time = twUtils.getArriveTime();
        TimeWindowObjectives twObjs = new TimeWindowObjectives(1, dist, load, routeWT, routeDT, time);
        Route route = new Route(new ArrayList<>(Arrays.asList(pickupCID, deliveryCID)), veh, twObjs);
        solu.getRouteList().add(route);

        TimeWindowObjectives allTWObjs = (TimeWindowObjectives) solu.getObjectives();
        allTWObjs.addNumOfVehicles(1);
        allTWObjs.addLoad(load, true);
        allTWObjs.addDistance(dist);
        allTWObjs.addWaitingTime(routeWT);
        allTWObjs.addDelayTime(routeDT);
        allTWObjs.addTime(time);

        return true;
    }

    /**
     *
     * obtain a list of available vehicles to do the job.
     *
     * If the vehicles are infinite all vehicles are returned, otherwise the
     * vehicles not yet used by a route.
     *
     * @param solu Solution instance
     * @return list of vehicles
     */
    public List<String> getAvailableVehicles(Solution solu) {
        Problem problem = solu.getProblem();
        List<String> vehIDs = new ArrayList<>(problem.getVehicles().keySet());
        if (!isFinite) {
            return vehIDs;
        }

        // With a finite fleet each vehicle ID serves at most one route, so once the routes reach
        // the number of IDs none is free.
        if (solu.numOfRoutes() >= vehIDs.size()) {
            vehIDs.clear();
            return vehIDs;
        } else {
            // order does not matter for now
            vehIDs = new ArrayList<>(problem.getVehicles().keySet());
            for (Route route : solu.getRouteList()) {
                String vID = route.getVehicle().getId();
                if (vehIDs.contains(vID)) {
                    vehIDs.remove(vID);
                }
            }
            return vehIDs;
        }
    }

    /**
     * Injects a single customer with pickUp and delivery if possible in the
     * first matching available vehicle
     *
     * @param solu Solution instance
     * @param cIDs Customer Index of the customer to add
     * @return true if can inject the customer either pickup or delivery or
     * mixture of both. Achieve feasibility
     */
    public boolean addRoute(Solution solu, int[] cIDs) {
        // Nothing is added once every customer in the problem is already routed.
        if (solu.numOfCustomers() == solu.getProblem().getCustomers().size()) {
            return false;
        }

        // Only the first ID is used. Its pickup-delivery partner, if any, is looked up below.
        int cID = cIDs[0];
        List<String> vehIDs = getAvailableVehicles(solu);

        boolean flag = false;
        // A customer already in a route is skipped for every vehicle, so the method then returns
        // false.
        for (int j = 0; j < vehIDs.size(); j++) {
            String vID = vehIDs.get(j);

            // check if a vehicle can be selected, then inject with pickup and delivery
            if (solu.getInfo(cID).getrID() == -1) {
                if (solu.getProblem().matchVehicle(cID, vID)) {

                    // check for pickup or delivery
                    List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), cID);

                    // at least two element and cID must be in pdIDs
                    if (pdIDs.size() > 1) {
                        // The first ID is taken as the pickup and the second as the delivery,
                        // whichever of the two cID is.
                        int pickupCID = pdIDs.get(0);
                        int deliveryCID = pdIDs.get(1);

                        flag = false;
                        if (solu.getProblem().getSolutionType().getClass() == PickupDeliverySolutionType.class) {
                            flag = addPickupDelivery(solu, vID, pickupCID, deliveryCID);

                        } else if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
                            flag = addPickupDeliveryTimeWindow(solu, vID, pickupCID, deliveryCID);
                        }
                    } else {
                        // already know that cID in pdID
                        flag = false;
                        if (solu.getProblem().getSolutionType().getClass() == PickupDeliverySolutionType.class) {
                            flag = addCustomer(solu, vID, cID);
                        } else if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
                            flag = addCustomerTimeWindow(solu, vID, cID);
                        }
                    }

                    // The first vehicle that accepts the customer wins, and no other vehicle is
                    // compared.
                    if (flag) {
                        return flag;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Ejection a customer randomly.
     *
     * @param solu Solution instance
     * @param ejectSize Number of element
     * @param currPriority Priority of customer to eject
     */
    public void ejectCustomerRandom(Solution solu, int ejectSize, int currPriority) {
        List<Integer> custIDs = Utils.candidateEjectCustomers(solu, currPriority);
        int numEject = 0;

        int trials = 0;
        while (numEject < ejectSize && !custIDs.isEmpty()) {
            // be sure that we do have and customer to eject
            int numCust;
            int cID = -1;

            // skip customers that are not in a route
            while (!custIDs.isEmpty()) {
                numCust = custIDs.size();
                int rnd = PseudoRandom.randInt(0, numCust - 1);
                cID = custIDs.get(rnd);

                if (solu.getInfo(cID).getrID() != -1) {
                    break;
                } else {
                    // Unrouted candidates are dropped, so later draws only land on routed
                    // customers.
                    custIDs.remove(rnd);
                }
            }

            if (cID != -1) {
                trials++;
                int[] cIDs = {cID};
                if (ejectPair.evaluate(solu, cIDs)) {
                    ejectPair.move(solu, cIDs);
                    List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), cID);
                    // A pair counts both stops toward ejectSize, so the total ejected can exceed
                    // ejectSize by one.
                    numEject += pdIDs.size();
                } else {
                    // A rejected evaluation is followed by reverse before another candidate is
                    // drawn.
                    ejectPair.reverse(solu, cIDs);
                }
            }

            // trials counts every attempt, whether it succeeds or not. Stopping once it exceeds
            // the remaining candidates bounds the loop when evaluations keep failing.
            if (trials > custIDs.size()) {
                return;
            }
        }
    }

    /**
     * Ejects a customer with largest cost saving first.
     *
     * @param solu Solution instance
     * @param ejectSize Number of element
     * @param currPriority Priority of customer to eject
     */
    public void ejectCustomerCost(Solution solu, int ejectSize, int currPriority) {
        List<Integer> candidate = Utils.candidateEjectCustomers(solu, currPriority);
        if (candidate.isEmpty()) {
            return;
        }

        // Candidates are ordered by eject saving, largest first.
        List<Integer> custIDs = sortEjectCustomers(solu, candidate, ejectOption);
        int numEject = 0;

        int trials = 0;
        while (numEject < ejectSize && !custIDs.isEmpty()) {
            int cID = -1;

            while (!custIDs.isEmpty()) {
                cID = custIDs.get(0);

                if (solu.getInfo(cID).getrID() != -1) {
                    break;
                } else {
                    custIDs.remove(0);
                }
            }

            if (cID != -1) {
                trials++;
                int[] cIDs = {cID};
                if (ejectPair.evaluate(solu, cIDs)) {
                    ejectPair.move(solu, cIDs);
                    List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), cID);
                    numEject += pdIDs.size();
                } else {
                    ejectPair.reverse(solu, cIDs);
                    // This moves the rejected head to the tail, e.g. [a, b, c] becomes [b, c, a],
                    // so the next pass tries the next-largest saving.
                    Collections.rotate(custIDs, -1); // try the next candidate first
                }
            }

            if (trials > custIDs.size()) {
                return;
            }
        }
    }

    /**
     * Injects the customer at the first position found in the route.
     *
     * @param solu Solution instance
     * @param customerIDs list of customer IDs
     */
    public void injectCustomerFirst(Solution solu, List<Integer> customerIDs) {
        if (customerIDs.isEmpty()) {
            return;
        }
        int numInject;
        // Passes repeat until one injects nothing or the list is empty. Customers injected in a
        // pass are removed at the start of the next.
        do {
            numInject = 0;
            for (int i = 0; i < customerIDs.size(); i++) {
                int cID = customerIDs.get(i);
                // since the pickup pair have been inserted
                if (solu.getInfo(cID).getrID() != -1) {
                    // Routed customers leave the list, including the partner of a pair injected
                    // together. i-- stops the next element from being skipped. The caller's list
                    // is changed in place.
                    customerIDs.remove(i);
                    i--;
                } else {
                    if (injectFirst.evaluate(solu, cID)) {
                        injectFirst.move(solu, cID);
                        numInject++;
                    }
                }
            }
        } while ((numInject != 0) && !customerIDs.isEmpty());
    }

    /**
     * Inject the customer at the best position found in any route.
     *
     * @param solu Solution instance
     * @param customerIDs list of customer IDs
     */
    public void injectCustomerBest(Solution solu, List<Integer> customerIDs) {
        if (customerIDs.isEmpty()) {
            return;
        }
        int numInject;
        do {
            numInject = 0;
            for (int i = 0; i < customerIDs.size(); i++) {
                int cID = customerIDs.get(i);
                // since the pickup pair have been inserted
                if (solu.getInfo(cID).getrID() != -1) {
                    customerIDs.remove(i);
                    i--;
                } else {
                    if (injectBest.evaluate(solu, cID)) {
                        injectBest.move(solu, cID);
                        numInject++;
                    }
                }
            }
        } while ((numInject != 0) && !customerIDs.isEmpty());
    }

    /**
     * Injects the customer with the highest regret value.
     *
     * @param solu Solution instance
     * @param customerIDs list of customer IDs
     */
    public void injectCustomerRegret(Solution solu, List<Integer> customerIDs) {
        if (customerIDs.isEmpty()) {
            return;
        }
        int numInject;

        // Each pass injects at most one customer. A pass with nothing injected, including a failed
        // re-evaluation, ends the loop.
        do {
            numInject = 0;
            int cID;
            double regret;
            // Starting at negative infinity means any feasible customer's regret is taken. The
            // strict comparison keeps the earliest of equal regrets.
            double maxRegret = Double.NEGATIVE_INFINITY;
            int bestIdx = -1;

            for (int i = 0; i < customerIDs.size(); i++) {
                cID = customerIDs.get(i);
                // since the pickup pair have been inserted
                if (solu.getInfo(cID).getrID() != -1) {
                    customerIDs.remove(i);
                    i--;
                } else {
                    if (injectRegret.evaluate(solu, cID)) {
                        regret = injectRegret.getCost();
                        if (maxRegret < regret) {
                            maxRegret = regret;
                            bestIdx = i;
                        }
                    }
                }
            }

            // re-evaluate the best customer, then move and delete it from the list
            if (bestIdx != -1) {
                // bestIdx still points at the chosen customer: removals at earlier indices happen
                // before it is recorded, and removals after it do not shift it. The cost was read
                // right after each evaluate, so the operator holds the result of its latest call;
                // evaluating this customer again ties the move to it.
                cID = customerIDs.get(bestIdx);
                if (injectRegret.evaluate(solu, cID)) {
                    injectRegret.move(solu, cID);
                    numInject++;
                    customerIDs.remove(bestIdx);
                }
            }

        } while ((numInject != 0) && !customerIDs.isEmpty());
    }

    /**
     * Sort the inject customers according to their cost saving.
     *
     * @param candidate List of candidate
     * @param flag Options
     * @return List of customers
     */
    public List<Integer> sortInjectCustomers(List<Integer> candidate, int flag) {
        List<Integer> customerIDs = new ArrayList<>();

        if (candidate.isEmpty()) {
            return customerIDs;
        }

        CostSaving costSaving = new CostSaving();
        // With insertOption, customers come out in ascending order of insertion saving, smallest
        // first. Any other flag shuffles the candidate list itself and returns it.
        if (flag == insertOption) {
            int size = candidate.size();

            PriorityQueue<NodePair> savingPQ = new PriorityQueue<>(size,
                    new Comparator<NodePair>() {
                        @Override
                        public int compare(NodePair o1, NodePair o2) {
                            double objective1 = o1.getValue();
                            double objective2 = o2.getValue();
                            if (objective1 < objective2) {
                                return -1;
                            }
                            if (objective1 > objective2) {
                                return 1;
                            }

                            return 0;
                        }
                    });

            double saving;
            for (int cID : candidate) {
                saving = 0.0;
                if (prob.getSolutionType().getClass() == PickupDeliverySolutionType.class) {
                    saving = costSaving.injectDistanceSaving(prob, cID);
                } else if (prob.getSolutionType().getClass() == TimeWindowSolutionType.class) {
                    saving = costSaving.injectCombinationSaving(prob, cID);
                }

                // Both nodes of the pair are the customer. Only node1 and the value are read back.
                NodePair np = new NodePair(cID, cID, saving);
                savingPQ.add(np);
            }

            size = savingPQ.size();
            // Each step takes the head and removes it, so the list follows the comparator's order.
            for (int k = 0; k < size; k++) {
                NodePair np = savingPQ.peek();
                int cID = np.getNode1();
                customerIDs.add(cID);
                savingPQ.poll();
            }
        } else {
            Utils.shuffle(candidate);
            customerIDs = candidate;
        }

        return customerIDs;
    }

    /**
     * Sort the eject customers according to their cost saving, largest first.
     *
     * @param solu Solution instance
     * @param candidate List of candidate
     * @param flag Options
     * @return List of customers
     */
    public List<Integer> sortEjectCustomers(Solution solu, List<Integer> candidate, int flag) {
        List<Integer> customerIDs = new ArrayList<>();

        if (candidate.isEmpty()) {
            return customerIDs;
        }

        CostSaving costSaving = new CostSaving();

        int size = candidate.size();
        // The comparator is reversed, so the largest saving comes out first.
        PriorityQueue<NodePair> savingPQ = new PriorityQueue<>(size,
                new Comparator<NodePair>() {
                    @Override
                    public int compare(NodePair o1, NodePair o2) {
                        double objective1 = o1.getValue();
                        double objective2 = o2.getValue();
                        if (objective1 > objective2) {
                            return -1;
                        }
                        if (objective1 < objective2) {
                            return 1;
                        }
                        return 0;
                    }
                });

        double saving;
        for (int cID : candidate) {
            saving = 0.0;
            // Both solution types use the distance saving. Any other type gets 0 for every
            // candidate.
            if (solu.getProblem().getSolutionType().getClass() == PickupDeliverySolutionType.class) {
                saving = costSaving.ejectDistanceSaving(solu, cID);
            } else if (solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
                saving = costSaving.ejectDistanceSaving(solu, cID);
            }

            NodePair np = new NodePair(cID, cID, saving);
            savingPQ.add(np);
        }

        size = savingPQ.size();
        for (int k = 0; k < size; k++) {
            NodePair np = savingPQ.peek();
            int cID = np.getNode1();
            customerIDs.add(cID);
            savingPQ.poll();
        }

        return customerIDs;
    }

    /**
     * New route added to the solution.
     *
     * @param solu Solution instance
     * @param currPriority  Priority of customers to be included in the candidate
     */
    public void addRoutes(Solution solu, int currPriority) {
        List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
        List<Integer> custIDs = sortInjectCustomers(candidate, insertOption);
        if (custIDs.isEmpty()) {
            return;
        }

        // has finite number of vehicles
        if (isFinite) {
            // Finite fleet: one route is opened per customer in saving order until the vehicles
            // run out. The whole candidate list is then re-sorted and best-injected, and routed
            // customers are dropped from it there.
            while (custIDs.size() > 0) {
                int cID = custIDs.get(0);
                boolean flag = addRoute(solu, new int[]{cID});
                custIDs.remove(0);

                // A customer that could not open a route is dropped from this phase. In the finite
                // branch the best-injection step gives it another chance.
                if (!flag) {
                    continue;
                }

                int numVeh = getAvailableVehicles(solu).size();
                if (numVeh == 0) {
                    break;
                }
            }

            // custIDs was consumed above, so the list is rebuilt from candidate.
            custIDs = sortInjectCustomers(candidate, insertOption);
            injectCustomerBest(solu, custIDs);
            return;
        }

        // has infinite number of vehicles
        while (custIDs.size() > 0) {
            // Unlimited fleet: after each new route the rest are best-injected into existing
            // routes. When injectCustomerBest returns, the list holds only unrouted customers, so
            // the head is always a customer still to place.
            int cID = custIDs.get(0);
            boolean flag = addRoute(solu, new int[]{cID});
            custIDs.remove(0);

            if (!flag) {
                continue;
            }

            // consider best option to insert
            // maximum the total available customers
            injectCustomerBest(solu, custIDs);
            if (custIDs.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Show information on the local search heuristics used in optimization.
     *
     * @return Heuristics description
     */
    public String algorithmInfo() {
        String str = ejectPair.toString() + injectFirst.toString() + injectBest.toString() + injectRegret.toString();
        System.out.println(str);
        return str;
    }
} // Fleet
