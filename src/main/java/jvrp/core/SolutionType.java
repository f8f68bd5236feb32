/*
 * Abstract base for per-variant routing logic: it builds an initial solution, evaluates routes and
 * objectives, and checks vehicle and pickup-delivery rules, while subclasses supply depot setup,
 * evaluation and validation. createDefaultSolution calls depotAuxiliary once and then adds one
 * single-customer route per customer, evaluating each route as it is added. evaluate runs
 * depotAuxiliary, then evaluateRoute for every route, then evaluateObjective, in that order.
 * checkAuxiliary and checkObjective convert generic Info and Objectives into the class that
 * matches the problem's solution type.
 */
package jvrp.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jvrp.encodings.info.PickupDeliveryInfo;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.PickupDeliveryObjectives;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.PickupDeliverySolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SolutionType {

    private static final Logger LOG = LoggerFactory.getLogger(SolutionType.class.getName());

    /**
     * Returns aux unchanged unless the problem's type is exactly the pickup-delivery or
     * time-window class. For those, null becomes a new Info at rID 0, pos 0 with a zero load array
     * of getLoadLen entries. An object of another class is rebuilt from its rID, pos and load
     * only.
     */
    protected Info checkAuxiliary(Problem prob, Info aux) {
        Info cAux = aux;

        if (prob.getSolutionType().getClass() == PickupDeliverySolutionType.class) {
            if (aux == null) {
                cAux = new PickupDeliveryInfo(0, 0, new double[prob.getLoadLen()]);
            } else if (aux.getClass() != PickupDeliveryInfo.class) {
                cAux = new PickupDeliveryInfo(aux.getrID(), aux.getPos(), aux.getLoad());
            }
        } else if (prob.getSolutionType().getClass() == TimeWindowSolutionType.class) {
            if (aux == null) {
                cAux = new TimeWindowInfo(0, 0, new double[prob.getLoadLen()]);
            } else if (aux.getClass() != TimeWindowInfo.class) {
                cAux = new TimeWindowInfo(aux.getrID(), aux.getPos(), aux.getLoad());
            }
        }

        return cAux;
    }

    /**
     * Works like checkAuxiliary. On a time-window conversion, the vehicle count, distance and load
     * are kept, and the three extra values start at 0.0.
     */
    protected Objectives checkObjective(Problem prob, Objectives obj) {
        Objectives cObj = obj;

        if (prob.getSolutionType().getClass() == PickupDeliverySolutionType.class) {
            if (obj == null) {
                cObj = new PickupDeliveryObjectives(0, 0.0, new double[prob.getLoadLen()]);
            } else if (obj.getClass() != PickupDeliveryObjectives.class) {
                cObj = new PickupDeliveryObjectives(obj.getNumOfVehicles(), obj.getDistance(), obj.getLoad());
            }
        } else if (prob.getSolutionType().getClass() == TimeWindowSolutionType.class) {
            if (obj == null) {
                cObj = new TimeWindowObjectives(0, 0.0, new double[prob.getLoadLen()], 0.0, 0.0, 0.0);
            } else if (obj.getClass() != TimeWindowObjectives.class) {
                cObj = new TimeWindowObjectives(obj.getNumOfVehicles(), obj.getDistance(), obj.getLoad(), 0.0, 0.0, 0.0);
            }
        }

        return cObj;
    }

    /**
     * Picks the depot with the smallest round trip to the customer. Example: depot 0 at 10 + 12 =
     * 22 and depot 1 at 8 + 8 = 16 give depot 1. Because the comparison is strict, ties keep the
     * earlier depot, and with no depots dID stays -1.
     */
    public void addRouteWithSingleCustomer(Solution solu, int cID) {
        Problem problem = solu.getProblem();
        List<Integer> depotIds = problem.getDepots();
        Map<String, Vehicle> vehicles = problem.getVehicles();
        List<String> vehicleIDList = new ArrayList<>(vehicles.keySet());

        // Allocate new vehicle to new route, starting and ending at the nearest depot
        double dist = Double.MAX_VALUE;
        int dID = -1;
        for (int j = 0; j < depotIds.size(); j++) {
            int dIDTrial = depotIds.get(j);
            double distTrial = problem.getDistance(dIDTrial, cID) + problem.getDistance(cID, dIDTrial);
            if (dist > distTrial) {
                dist = distTrial;
                dID = dIDTrial;
            }
        }

        // The vehicle is chosen by cID modulo the vehicle count, in the map's key order. Example:
        // 3 vehicles and cID 7 give index 1. An empty vehicle map makes this throw
        // ArithmeticException. The start and end depot are then written onto the Vehicle taken
        // from the problem's map itself.
        int vID = cID % vehicleIDList.size();
        Vehicle veh = vehicles.get(vehicleIDList.get(vID));
        veh.setStartID(dID);
        veh.setEndID(dID);

        Route route = new Route(new ArrayList<>(Arrays.asList(cID)), veh, null); // new Route
        solu.getRouteList().add(route);  // add new route to routes

        // Only the newly appended route is evaluated, then the whole-solution objective.
        evaluateRoute(solu, solu.numOfRoutes() - 1);
        evaluateObjective(solu);
    }

    public void createDefaultSolution(Solution solu) {
        Problem prob = solu.getProblem();
        // Create Solution: one route per customer
        List<Integer> customerIds = prob.getCustomers();

        // Depot setup runs once, before any route is added and evaluated.
        depotAuxiliary(solu);
        for (int i = 0; i < customerIds.size(); i++) {
            int cID = customerIds.get(i);
            addRouteWithSingleCustomer(solu, cID);
        }
    }

    protected abstract void depotAuxiliary(Solution solu);

    protected abstract boolean evaluateRoute(Solution solu, int rID);

    protected abstract void evaluateObjective(Solution solu);

    /**
     * Returns false if any route fails, but the loop still evaluates every route, and the
     * objective is recomputed either way.
     */
    public boolean evaluate(Solution solu) {
        boolean flag = true;

        depotAuxiliary(solu);

        for (int i = 0; i < solu.numOfRoutes(); i++) {
            if (!evaluateRoute(solu, i)) {
                flag = false;
            }
        }

        evaluateObjective(solu);

        return flag;
    }

    public abstract boolean evaluateConstraints(Solution solu);

    /**
     * Checks each route's customers against its vehicle id. The break stops at the first mismatch
     * within a route, but later routes are still checked, so at most one error is logged per
     * route.
     */
    protected boolean validateAllowVehicle(Solution solu) {
        boolean flag = true;

        for (Route route : solu.getRouteList()) {
            String vID = route.getVehicle().getId();
            for (int cID : route.getCustomerList()) {
                if (!solu.getProblem().matchVehicle(cID, vID)) {
                    flag = false;
                    LOG.error("Error of checking allowd vehicle (customer, vehicle) = ({}, {})", cID, vID);
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Every customer node is cast to TimeWindowNode. Where both links are set, the pair must share
     * a route, and the pickup position must not come after the delivery. Example: positions 1 and
     * 4 on route 2 pass, but 5 and 4 fail.
     */
    protected boolean validatePickupDeliverySequence(Solution solu) {
        boolean flag = true;

        Problem prob = solu.getProblem();
        List<Integer> customerIDs = prob.getCustomers();
        for (int cID : customerIDs) {
            TimeWindowNode twNode = (TimeWindowNode) prob.getNode(cID);
            int pickupAt = twNode.getPickupAt();
            int deliveryTo = twNode.getDeliveryTo();
            if (pickupAt > -1 && deliveryTo > -1) {

                int pickupCID = pickupAt;
                int deliveryCID = deliveryTo;

                int pickup_rID = solu.getInfo(pickupCID).getrID();
                int pickup_pos = solu.getInfo(pickupCID).getPos();

                int delivery_rID = solu.getInfo(deliveryCID).getrID();
                int delivery_pos = solu.getInfo(deliveryCID).getPos();

                if (pickup_rID != delivery_rID || pickup_pos > delivery_pos) {
                    LOG.error("<pID = {}, dID = {}> PD sequence violate: (rID, pos) = <({}, {}), ({}, {})>", pickupCID, deliveryCID,
                            pickup_rID, pickup_pos, delivery_rID, delivery_pos);
                    flag = false;
                }
            }
        }

        return flag;
    }

    public abstract boolean validate(Solution solu);
}
