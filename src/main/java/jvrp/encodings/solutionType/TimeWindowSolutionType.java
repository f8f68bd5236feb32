/*
 * Works out and checks time-window timing for routes of a pickup-and-delivery solution, building
 * on the superclass's evaluation. Depots get fixed timing records, and each route is walked from
 * its start depot through its customers to its end depot. A shared TimeWindowUtils helper computes
 * each leg's arrive, wait, delay and leave times, and the leave time of one stop feeds the next
 * stop. Per-route wait, delay and end-depot arrival totals are stored on the route, and
 * evaluateObjective then sums them into the solution. validate re-evaluates a copy of the solution
 * and compares every stored value against the copy.
 */
package jvrp.encodings.solutionType;

import java.util.List;
import java.util.Map;

import jvrp.core.Info;
import jvrp.core.Objectives;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.Vehicle;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.util.TimeWindowUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWindowSolutionType extends PickupDeliverySolutionType {

    private static final Logger LOG =
            LoggerFactory.getLogger(TimeWindowSolutionType.class.getName());

    /**
     * Holds the results of the most recent calculate call, so its getters must be read before the
     * next calculate call replaces them.
     */
    private TimeWindowUtils twUtils;
    
    public TimeWindowSolutionType() {
        twUtils = new TimeWindowUtils();
    }
    
    /**
     * Time-window auxiliary update for depots
     * 
     * @param solu solution
     */
    @Override
    protected void depotAuxiliary(Solution solu) {
        Problem prob = solu.getProblem();
        Map<Integer,Info> info = solu.getInfo();

        List<Integer> depotIDs = prob.getDepots();

        // Every depot gets arrive time equal to the ready time of its first window, zero wait and
        // delay, and leave time equal to that ready time plus its service time. For example, ready
        // 0 and service 10 give arrive 0 and leave 10.
        for (int i = 0; i < depotIDs.size(); ++i) {
            int cID = depotIDs.get(i);
            // checkAuxiliary returns the Info object that gets filled in, which is then stored
            // back under the depot ID.
            Info aux = checkAuxiliary(prob,solu.getInfo(cID));
            TimeWindowNode depot = (TimeWindowNode) prob.getNode(cID);
            double at = depot.getTimeWindow()[0].getReadyTime();
            double lt = depot.getTimeWindow()[0].getReadyTime() +
                depot.getServiceTime();
            ((TimeWindowInfo) aux).setTimeWindowValues(at,0,0,lt);
            info.put(cID,aux);
        }
    }

    /**
     * Evaluate constraints violation
     * 
     * @param solu solution
     */
    @Override
    protected boolean evaluateRoute(Solution solu,int rID) {
        boolean flag = true;
        // The superclass result seeds the flag, so a failure found there still makes this method
        // return false.
        flag = super.evaluateRoute(solu,rID);
        Problem prob = solu.getProblem();
        Route route = solu.getRoute(rID);
        Vehicle veh = route.getVehicle();
        int sdID = veh.getStartID();
        int edID = veh.getEndID();
        TimeWindowNode sDep = (TimeWindowNode) prob.getNode(sdID);
        double waitingTime = 0;
        double delayTime = 0;
        double time = 0;

        // The clock starts when the vehicle leaves its start depot, which is the start depot's
        // ready time plus its service time, matching the values depotAuxiliary stores.
        double lt = sDep.getTimeWindow()[0].getReadyTime() + sDep.getServiceTime();

        for (int j = 0; j < route.numOfCustomers(); ++j) {
            // The first customer is reached from the start depot, and each later customer is
            // reached from the customer before it.
            int prev = veh.getStartID();
            if (j > 0) prev = route.getCustomer(j-1);
            int cID = route.getCustomer(j);
            twUtils.calculate(prob,route.getVehicle().getId(),lt,prev,cID);
            double at = twUtils.getArriveTime();
            double wt = twUtils.getWaitingTime();
            double dt = twUtils.getDelayTime();
            // Carrying the leave time forward makes each customer's timing depend on every earlier
            // stop, so reordering a route changes all timing after the change.
            lt = twUtils.getLeaveTime();

            // A violation is logged but the loop keeps going, so every customer on the route still
            // gets its timing info.
            if (!twUtils.isValid()) {
                flag = false;
                LOG.error("Time Window violate Route {} Customer {}",rID,cID);
            }

            Info aux = checkAuxiliary(prob,solu.getInfo(cID));
            ((TimeWindowInfo)aux).setTimeWindowValues(at,wt,dt,lt);
            solu.setInfo(cID,aux);

            // Route totals add up each customer's wait and delay. For example, waits of 2 and 0
            // and delays of 0 and 3 give waitingTime 2 and delayTime 3.
            waitingTime += wt;
            delayTime += dt;
        }

        // An empty route still drives from the start depot to the end depot, so its time is that
        // direct trip.
        if (route.numOfCustomers() > 0) {
            twUtils.calculateForEndDepot(prob,route.getVehicle().getId(),
                lt,route.last(),edID);
        }
        else {
            twUtils.calculateForEndDepot(prob,route.getVehicle().getId(),
                lt,veh.getStartID(),edID);
        }
        // The route's time is the arrival time at the end depot, not a leave time.
        time = twUtils.getArriveTime();

        if (!twUtils.isValid()) {
            flag = false;
            LOG.error("Time Window violate Route {} endDepot {}",rID,edID);
        }

        // The totals are written to the route's objectives, which evaluateObjective later reads
        // back.
        Objectives obj = checkObjective(solu.getProblem(),route.getObjectives());
        ((TimeWindowObjectives)obj).setWaitingTime(waitingTime);
        ((TimeWindowObjectives)obj).setDelayTime(delayTime);
        ((TimeWindowObjectives)obj).setTime(time);
        route.setObjectives(obj);

        return flag;
    }

    /**
     * Evaluate objective value
     * 
     * @param solu solution
     */
    @Override
    protected void evaluateObjective(Solution solu) {
        // Each route's objectives must already be TimeWindowObjectives, as evaluateRoute sets
        // them, or the cast below fails.
        super.evaluateObjective(solu);
        double waitingTime = 0.0;
        double delayTime = 0.0;
        double time = 0.0;
        
        // Solution totals are plain sums over the routes. For example, route times of 50 and 70
        // give a solution time of 120.
        for (int i = 0; i < solu.numOfRoutes(); ++i) {
            Route route = solu.getRoute(i);
            TimeWindowObjectives obj = (TimeWindowObjectives) route.getObjectives();
            waitingTime += obj.getWaitingTime();
            delayTime += obj.getDelayTime();
            time += obj.getTime();
        }

        Objectives obj = checkObjective(solu.getProblem(),solu.getObjectives());
        ((TimeWindowObjectives)obj).setWaitingTime(waitingTime);
        ((TimeWindowObjectives)obj).setDelayTime(delayTime);
        ((TimeWindowObjectives)obj).setTime(time);
        solu.setObjectives(obj);
    }

    /**
     * Evaluate constraints violation
     * 
     * @param solu solution
     * 
     * @return valid true, invalid false
     */
    @Override
    public boolean evaluateConstraints(Solution solu) {
        // Returns true whatever the solution holds. Time-window failures show up through
        // evaluateRoute's return value instead.
        return true;
    }

    /**
     * Verify solution correction 
     * 
     * @param solu solution
     * 
     * @return boolean true: valid, false: violate
     */
    @Override
    public boolean validate(Solution solu) {
        boolean flag = true;
        flag = super.validate(solu);
        // Structural failures found by the superclass end the check early, before any
        // re-evaluation.
        if (!flag) return false;

        // The copy is re-evaluated, so the stored values in solu are left unchanged while fresh
        // values are produced to compare against.
        Solution tmpSolu = new Solution(solu);
        // A false result from evaluate stays in flag, because the checks below only ever set it to
        // false.
        flag = evaluate(tmpSolu);

        for (int i = 0; i < solu.numOfRoutes(); ++i) {
            Route route = solu.getRoute(i);
            for (int j = 0; j < route.numOfCustomers(); ++j) {
                int cID = route.getCustomer(j);
                TimeWindowInfo aux1 = (TimeWindowInfo) solu.getInfo(cID);
                TimeWindowInfo aux2 = (TimeWindowInfo) tmpSolu.getInfo(cID);

                // Values match when they differ by at most 0.001. For example, 12.0004 against
                // 12.0 passes, while 12.002 against 12.0 fails.
                if (Math.abs(aux1.getArriveTime() - aux2.getArriveTime()) > 0.001) {
                    // Mismatches are logged and checking continues, so one call reports every
                    // differing value.
                    flag = false;
                    LOG.error(String.format(
                        "Route %d Customer %d arriveTime NOT match : %.2f != %.2f",
                        i,cID,aux1.getArriveTime(),aux2.getArriveTime()));
                }
                if (Math.abs(aux1.getWaitTime() - aux2.getWaitTime()) > 0.001) {
                    flag = false;
                    LOG.error(String.format(
                        "Route %d Customer %d waitingTime NOT match: %.2f != %.2f",
                        i,cID,aux1.getWaitTime(),aux2.getWaitTime()));
                }
                if (Math.abs(aux1.getDelayTime() - aux2.getDelayTime()) > 0.001) {
                    flag = false;
                    LOG.error(String.format(
                        "Route %d Customer %d delayTime NOT match: %.2f != %.2f",
                        i,cID,aux1.getDelayTime(),aux2.getDelayTime()));
                }
                if (Math.abs(aux1.getLeaveTime() - aux2.getLeaveTime()) > 0.001) {
                    flag = false;
                    LOG.error(String.format(
                        "Route %d Customer %d leaveTime NOT match: %.2f != %.2f\n",
                        i,cID,aux1.getLeaveTime(),aux2.getLeaveTime()));
                }
            }

            TimeWindowObjectives obj1 = (TimeWindowObjectives) route.getObjectives();
            // Route i of one solution is paired with route i of the other, so both must list their
            // routes in the same order.
            TimeWindowObjectives obj2 = (TimeWindowObjectives) tmpSolu.getRoute(i).getObjectives();
            if (Math.abs(obj1.getWaitingTime() - obj2.getWaitingTime()) > 0.001) {
                flag = false;
                LOG.error(String.format(
                    "Route %d objective NOT match waitingTime: %.2f != %.2f\n",
                    i,obj1.getWaitingTime(),obj2.getWaitingTime()));
            }
            if (Math.abs(obj1.getDelayTime() - obj2.getDelayTime()) > 0.001) {
                flag = false;
                LOG.error(String.format(
                    "Route %d objective NOT match delayTime: %.2f != %.2f\n",
                    i,obj1.getDelayTime(),obj2.getDelayTime()));
            }
            if (Math.abs(obj1.getTime() - obj2.getTime()) > 0.001) {
                flag = false;
                LOG.error(String.format("Route %d objective NOT match time: %.2f != %.2f\n",
                    i,obj1.getTime(),obj2.getTime()));
            }
        }

        // The solution-level totals are compared last, after every route has been checked.
        TimeWindowObjectives obj1 = (TimeWindowObjectives) solu.getObjectives();
        TimeWindowObjectives obj2 = (TimeWindowObjectives) tmpSolu.getObjectives();

        if (Math.abs(obj1.getWaitingTime() - obj2.getWaitingTime()) > 0.001) {
            flag = false;
            LOG.error(String.format("Solution waitingTime NOT match: %.2f != %.2f\n",
                obj1.getWaitingTime(),obj2.getWaitingTime()));
        }
        if (Math.abs(obj1.getDelayTime() - obj2.getDelayTime()) > 0.001) {
            flag = false;
            LOG.error(String.format("Solution DelayTime NOT match: %.2f != %.2f\n",
                obj1.getDelayTime(),obj2.getDelayTime()));
        }
        if (Math.abs(obj1.getTime() - obj2.getTime()) > 0.001) {
            flag = false;
            LOG.error(String.format("Solution time NOT match: %.2f != %.2f\n",
                obj1.getTime(),obj2.getTime()));
        }

        return flag;
    }
}
