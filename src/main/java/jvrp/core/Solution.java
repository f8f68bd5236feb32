/*
 * Holds one candidate routing: a list of routes, a map from customer id to Info giving that
 * customer's route index and position, and aggregate Objectives. Building, validating and adding
 * single-customer routes are delegated to the problem's SolutionType. getPrevCustomer and
 * getNextCustomer read Info to find a customer's neighbours, using the vehicle's start or end
 * depot at route ends. removeRoute keeps Info indices and aggregate objectives in step with the
 * route list, so these three structures must change together.
 */
package jvrp.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Solution implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(Solution.class.getName());
    private static final long serialVersionUID = 1636425676887757639L;
    private Problem problem;                //the problem being solved
    private List<Route> routeList;          //the list of routes
    /**
     * Keyed by customer id; an rID and pos of -1 mark a customer that is on no route, as set by
     * removeRoute and tested by getPrevCustomer and getNextCustomer.
     */
    private Map<Integer, Info> info;
    private Objectives objectives;          //the objectives
    private int clusterID;
    private boolean reduceVehicle;
    private boolean injectAll;

    /**
     * Constructs a solution without a problem.
     */
    public Solution() {
        // The route list, the info map and the objectives all stay null here, so the setters must
        // be called before any method that reads them.
        this.problem = null;
        this.routeList = null;
        this.objectives = null;
        this.clusterID = -1;

        this.reduceVehicle = false;
        this.injectAll = false;
    }

    /**
     * Constructs a solution. Specifies a problem.
     *
     * @param problem
     * @throws java.lang.ClassNotFoundException
     */
    public Solution(Problem problem) throws ClassNotFoundException {
        // Objectives stay null until assigned; toString and removeRoute dereference them, so they
        // must be set before either is called.
        this.problem = problem;
        this.routeList = new ArrayList<>();
        this.info = new HashMap<>();
        this.objectives = null;
        this.clusterID = -1;

        this.reduceVehicle = false;
        this.injectAll = false;
    }

    /**
     * Each route is rebuilt through Route's copy constructor, and each Info entry and the
     * objectives through deepCopy, while the Problem reference is shared; the source's objectives
     * must be non-null.
     */
    public Solution(Solution solution) {
        this.problem = solution.problem;
        // setup RouteList
        this.routeList = new ArrayList<>(solution.numOfRoutes());
        for (int i = 0; i < solution.numOfRoutes(); i++) {
            this.routeList.add(new Route(solution.getRoute(i)));
        }
        // info
        this.info = new HashMap<>();
        for (Map.Entry<Integer, Info> entry : solution.getInfo().entrySet()) {
            Integer key = entry.getKey();
            Info value = entry.getValue();
            // Relies on the info map having been created just above.
            setInfo(key, value.deepCopy());
        }
        this.objectives = solution.getObjectives().deepCopy();
        this.clusterID = solution.clusterID;
        this.reduceVehicle = solution.reduceVehicle;
        this.injectAll = solution.injectAll;
    }

    public void createDefaultSolution() {
        this.problem.getSolutionType().createDefaultSolution(this);
    }

    public void addRouteWithSingleCustomer(int cID) {
        this.problem.getSolutionType().addRouteWithSingleCustomer(this, cID);
    }

    public boolean validate() {
        return this.problem.getSolutionType().validate(this);
    }

    public int numOfRoutes() {
        return this.routeList.size();
    }

    /**
     * Sums over every route, so empty routes add zero.
     */
    public int numOfCustomers() {
        int size = 0;
        for (int i = 0; i < this.routeList.size(); i++) {
            size += this.routeList.get(i).numOfCustomers();
        }
        return size;
    }

    public Problem getProblem() {
        return problem;
    }

    public List<Route> getRouteList() {
        return routeList;
    }

    public void setRouteList(List<Route> routeList) {
        this.routeList = routeList;
    }

    public Map<Integer, Info> getInfo() {
        return info;
    }

    public void setInfo(Map<Integer, Info> info) {
        this.info = info;
    }

    public Route getRoute(int rID) {
        // Only logs; the following get still throws IndexOutOfBoundsException for a bad index.
        if (rID >= routeList.size()) {
            LOG.error("No route {} in RouteList", rID);
        }
        return routeList.get(rID);
    }

    public void setInfo(int cID, Info info) {
        this.info.put(cID, info);
    }

    public Info getInfo(int cID) {
        return info.get(cID);
    }

    public Objectives getObjectives() {
        return objectives;
    }

    public void setObjectives(Objectives objectives) {
        this.objectives = objectives;
    }
    
    /**
     * Returns the start depot for a first customer, otherwise the customer one position earlier,
     * and cID itself when the customer is unrouted. Example: route [7, 3, 9] with start depot 0
     * gives 0 for 7 and 3 for 9. cID must have an Info entry.
     */
    public int getPrevCustomer(int cID) {
        int rID = info.get(cID).getrID();
        int pos = info.get(cID).getPos();
        if (rID < 0 || pos < 0) {
            return cID;
        } else {
            if (pos == 0) {
                return routeList.get(rID).getVehicle().getStartID();
            } else {
                return routeList.get(rID).getCustomer(pos - 1);
            }
        }
    }
    
    /**
     * Example: on route [7, 3, 9], customer 9 sits at pos 2 = 3 - 1, so the vehicle's end depot is
     * returned; for 7 the result is 3.
     */
    public int getNextCustomer(int cID) {
        int rID = info.get(cID).getrID();
        int pos = info.get(cID).getPos();
        if (rID < 0 || pos < 0) {
            return cID;
        } else {
            if (pos == routeList.get(rID).numOfCustomers() - 1) {
                return routeList.get(rID).getVehicle().getEndID();
            } else {
                return routeList.get(rID).getCustomer(pos + 1);
            }
        }
    }
    
    /**
     * Because List.remove shifts later routes down, customers on those routes get rID - 1 first.
     * Example: removing route 1 of 3 moves route 2's customers to rID 1. The removed route's
     * customers are then marked unrouted, and its vehicle, distance and load are taken off the
     * totals.
     */
    public void removeRoute(int rID) {
        // Only logs; an invalid index still throws at the get below.
        if (rID < 0 || rID >= routeList.size()) {
            LOG.error("Out of range for routeList");
        }

        // correct info
        for (int i = rID + 1; i < routeList.size(); i++) {
            Route route = routeList.get(i);
            for (int j = 0; j < route.numOfCustomers(); j++) {
                int cID = route.getCustomer(j);
                info.get(cID).setrID(i - 1);
            }
        }
        Route route = routeList.get(rID);
        for (int i = 0; i < route.numOfCustomers(); i++) {
            int cID = route.getCustomer(i);
            info.get(cID).setrID(-1);
            info.get(cID).setPos(-1);
        }

        // correct objective
        objectives.addNumOfVehicles(-1);
        objectives.addDistance(-1 * route.getObjectives().getDistance());
        objectives.addLoad(route.getObjectives().getLoad(), false);
        // Exact class comparison, so a subclass of TimeWindowSolutionType skips the time
        // adjustments.
        if (problem.getSolutionType().getClass() == TimeWindowSolutionType.class) {
            TimeWindowObjectives routeObjs = (TimeWindowObjectives) route.getObjectives();
            TimeWindowObjectives soluObjs = (TimeWindowObjectives) objectives;
            soluObjs.addWaitingTime(-1 * routeObjs.getWaitingTime());
            soluObjs.addDelayTime(-1 * routeObjs.getDelayTime());
            soluObjs.addTime(-1 * routeObjs.getTime());
        }

        // remove route
        routeList.remove(rID);
    }

    public void removeEmptyRoutes() {
        // Walks backwards so that removing a route never shifts a route that has not been checked
        // yet.
        for (int i = numOfRoutes() - 1; i >= 0; i--) {
            if (getRoute(i).numOfCustomers() <= 0) {
                removeRoute(i);
            }
        }
    }

    public int getClusterID() {
        return clusterID;
    }

    public void setClusterID(int cluster) {
        this.clusterID = cluster;
    }

    public boolean isReduceVehicle() {
        return reduceVehicle;
    }

    public void setReduceVehicle(boolean reduceVehicle) {
        this.reduceVehicle = reduceVehicle;
    }

    public boolean isInjectAll() {
        return injectAll;
    }

    public void setInjectAll(boolean injectAll) {
        this.injectAll = injectAll;
    }

    // override to string method for print informaiton
    @Override
    public String toString() {

        // The configured choice must be non-null. An unknown choice adds no label and no newline,
        // so the first route follows on the same line. Empty routes are skipped, but each printed
        // route keeps its list index, so the numbering can have gaps.
        String compareChoice = problem.getConfiguration().getCompareChoice();
        String str = String.format("#Route = %d\t#%d\t%s", numOfRoutes(), numOfCustomers(), objectives.toString());

        if (compareChoice.equals(Constants.objective.distance.name())) {
            str += " (Minimal Distance)\n";
        } else if (compareChoice.equals(Constants.objective.time.name())) {
            str += " (Minimal Time)\n";
        } else if (compareChoice.equals(Constants.objective.waitingTime.name())) {
            str += " (Minimal Waiting Time)\n";
        } else if (compareChoice.equals(Constants.objective.combination.name())) {
            str += " (Combined cost)\n";
        }
        for (int i = 0; i < this.routeList.size(); i++) {
            if (routeList.get(i).numOfCustomers() == 0) {
                continue;
            }
            str += i + " ";
            str += routeList.get(i).toString();
        }

        return str;
    }

}
