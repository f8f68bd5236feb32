package jvrp.util;

import io.configuration.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jvrp.core.Node;
import jvrp.core.Objectives;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.operators.localSearch.LocalSearch;
import jvrp.operators.localSearchPair.LocalSearchPair;

/**
 * Static helpers shared by the operators and the metaheuristics.
 */
public class Utils {

    /**
     * Formats an epoch-second time.
     *
     * @param time seconds since epoch
     * @return formatted date
     */
    public static String convertDate(double time) {
        return new Setting().outConvertDate(time);
    }

    /**
     * @return new array a[i] + b[i]
     */
    public static double[] arraySum(double[] a, double[] b) {
        double[] c = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i] + b[i];
        }
        return c;
    }

    /**
     * @return new array a[i] - b[i]
     */
    public static double[] arraySub(double[] a, double[] b) {
        double[] c = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            c[i] = a[i] - b[i];
        }
        return c;
    }

    /**
     * @return standard deviation of the values
     */
    public static double std(double[] values) {
        double mean = 0.0;
        for (double val : values) {
            mean += val;
        }
        mean /= values.length;

        double var = 0.0;
        for (double val : values) {
            var += (val - mean) * (val - mean);
        }
        return Math.sqrt(var / values.length);
    }

    /**
     * Shuffles the list in place, drawing from PseudoRandom.
     */
    public static void shuffle(List<Integer> list) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = PseudoRandom.randInt(0, i + 1);
            Collections.swap(list, i, j);
        }
    }

    /**
     * The node IDs of the job of a customer.
     *
     * @param prob problem
     * @param cID  customer ID
     * @return [pickup, delivery] for a shipment, otherwise [cID]
     */
    public static List<Integer> getPickupDelivery(Problem prob, int cID) {
        List<Integer> pdIDs = new ArrayList<>();
        Node node = prob.getNode(cID);
        if (node.getPickupAt() > -1 && node.getDeliveryTo() > -1) {
            pdIDs.add(node.getPickupAt());
            pdIDs.add(node.getDeliveryTo());
        } else {
            pdIDs.add(cID);
        }
        return pdIDs;
    }

    /**
     * @return customers not in any route whose priority is at most currPriority
     */
    public static List<Integer> candidateInjectCustomers(Solution solu, int currPriority) {
        List<Integer> custIDs = new ArrayList<>();
        Problem prob = solu.getProblem();
        for (int cID : prob.getCustomers()) {
            if (solu.getInfo(cID).getrID() == -1 && prob.getNode(cID).getPriority() <= currPriority) {
                custIDs.add(cID);
            }
        }
        return custIDs;
    }

    /**
     * @return routed customers whose priority is at most currPriority
     */
    public static List<Integer> candidateEjectCustomers(Solution solu, int currPriority) {
        List<Integer> custIDs = new ArrayList<>();
        Problem prob = solu.getProblem();
        for (int cID : prob.getCustomers()) {
            if (solu.getInfo(cID).getrID() != -1 && prob.getNode(cID).getPriority() <= currPriority) {
                custIDs.add(cID);
            }
        }
        return custIDs;
    }

    /**
     * @return number of customers whose priority is at most currPriority
     */
    public static int getNumCustomersWithinPriority(Problem prob, int currPriority) {
        int num = 0;
        for (int cID : prob.getCustomers()) {
            if (prob.getNode(cID).getPriority() <= currPriority) {
                num++;
            }
        }
        return num;
    }

    /**
     * Cost of a solution in the metric of the compare choice (lower is better).
     */
    public static double getCost(Solution solu) {
        Objectives obj = solu.getObjectives();
        String compareChoice = solu.getProblem().getConfiguration().getCompareChoice();
        double second2Meter = solu.getProblem().getConfiguration().getSecond2Meter();

        double cost = 0.0;
        if (compareChoice.equals(Constants.objective.combination.name())) {
            cost = obj.getDistance();
            if (obj.getClass() == TimeWindowObjectives.class) {
                TimeWindowObjectives twObj = (TimeWindowObjectives) obj;
                cost += second2Meter * (twObj.getTime() + twObj.getWaitingTime() + twObj.getDelayTime());
            }
        } else if (compareChoice.equals(Constants.objective.distance.name())) {
            cost = obj.getDistance();
        } else if (obj.getClass() == TimeWindowObjectives.class) {
            TimeWindowObjectives twObj = (TimeWindowObjectives) obj;
            if (compareChoice.equals(Constants.objective.time.name())) {
                cost = twObj.getTime();
            } else if (compareChoice.equals(Constants.objective.waitingTime.name())) {
                cost = twObj.getWaitingTime();
            } else if (compareChoice.equals(Constants.objective.delayTime.name())) {
                cost = twObj.getDelayTime();
            }
        }
        return cost;
    }

    /**
     * Cost change (new - old) of the move last evaluated by ls, same metric as getCost(Solution).
     */
    public static double getCost(LocalSearch ls, Solution solu) {
        return getSavingCost(solu, ls.getDistSaving(), ls.getTimeSaving(),
                ls.getWaitingTimeSaving(), ls.getDelayTimeSaving());
    }

    /**
     * Cost change (new - old) of the move last evaluated by ls, same metric as getCost(Solution).
     */
    public static double getCost(LocalSearchPair ls, Solution solu) {
        return getSavingCost(solu, ls.getDistSaving(), ls.getTimeSaving(),
                ls.getWaitingTimeSaving(), ls.getDelayTimeSaving());
    }

    private static double getSavingCost(Solution solu, double distSaving, double timeSaving,
            double waitingTimeSaving, double delayTimeSaving) {
        String compareChoice = solu.getProblem().getConfiguration().getCompareChoice();
        double second2Meter = solu.getProblem().getConfiguration().getSecond2Meter();

        double cost = 0.0;
        if (compareChoice.equals(Constants.objective.combination.name())) {
            cost = distSaving + second2Meter * (timeSaving + waitingTimeSaving + delayTimeSaving);
        } else if (compareChoice.equals(Constants.objective.distance.name())) {
            cost = distSaving;
        } else if (compareChoice.equals(Constants.objective.time.name())) {
            cost = timeSaving;
        } else if (compareChoice.equals(Constants.objective.waitingTime.name())) {
            cost = waitingTimeSaving;
        } else if (compareChoice.equals(Constants.objective.delayTime.name())) {
            cost = delayTimeSaving;
        }
        return cost;
    }

    /**
     * @return {numOfVehicles, distance} plus {time, waitingTime, delayTime} with time windows
     */
    public static double[] getObjectives(Objectives objectives) {
        if (objectives.getClass() == TimeWindowObjectives.class) {
            TimeWindowObjectives twObj = (TimeWindowObjectives) objectives;
            return new double[]{twObj.getNumOfVehicles(), twObj.getDistance(),
                twObj.getTime(), twObj.getWaitingTime(), twObj.getDelayTime()};
        }
        return new double[]{objectives.getNumOfVehicles(), objectives.getDistance()};
    }

    /**
     * @return total constraint violation of a solution, 0 if feasible
     */
    public static double getOverallConstraintViolation(Objectives objectives) {
        if (objectives.getClass() == TimeWindowObjectives.class) {
            return ((TimeWindowObjectives) objectives).getDelayTime();
        }
        return 0.0;
    }

    /**
     * @return signed sum of the violation savings
     */
    public static double getOverallConstraintViolation(double[] constraints) {
        double sum = 0.0;
        for (double val : constraints) {
            sum += val;
        }
        return sum;
    }

    /**
     * Turns the absolute end time of each route (and the solution total) into
     * the route duration from the ready time of its start depot.
     */
    public static void getRelativeTime(Solution solu) {
        if (solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) {
            return;
        }

        double totalTime = 0.0;
        for (Route route : solu.getRouteList()) {
            TimeWindowNode sDep = (TimeWindowNode) solu.getProblem().getNode(route.getVehicle().getStartID());
            TimeWindowObjectives obj = (TimeWindowObjectives) route.getObjectives();
            obj.setTime(obj.getTime() - sDep.getTimeWindow()[0].getReadyTime());
            totalTime += obj.getTime();
        }
        ((TimeWindowObjectives) solu.getObjectives()).setTime(totalTime);
    }
}
