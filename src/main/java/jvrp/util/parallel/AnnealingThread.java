package jvrp.util.parallel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.operators.localSearchPair.TwoOptCustomersPair;
import jvrp.operators.localSearchPair.TwoPointPair;
import jvrp.util.Fleet;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Improves one solution of the population of MA and FMA by record-to-record local search
 * over all its customers, re-injecting the customers left out of the routes.
 * One instance is shared by all the threads of MultithreadedAnnealing: whatever a call
 * changes is created by that call.
 */
public class AnnealingThread {

    private static final Logger LOG = LoggerFactory.getLogger(AnnealingThread.class.getName());

    private final int maxStuck = 5;

    private Solution update(Comparator soluComparator, Solution soluSeed, Solution bestSolu) {
        if (soluComparator.compare(soluSeed, bestSolu) == -1)
            bestSolu = new Solution(soluSeed);
        return bestSolu;
    }

    private List<Integer> findNodes(Solution solu) {
        List<Integer> nodes = new ArrayList<Integer>();

        for (Route route: solu.getRouteList()) {
            nodes.addAll(route.getCustomerList());
        }

        return nodes;
    }

    private void injectCustomers(Fleet fleet, Solution solu, int currPriority) {
        List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
        List<Integer> custIDs = fleet.sortInjectCustomers(candidate, 1);
        fleet.injectCustomerBest(solu, custIDs);
    }

    private boolean localSearchPairProcess(LocalSearchPair ls, Solution solu, int cID1, boolean uphill, double epsilon, Solution bestSolu) {
        int[] cIDs;
        int cID2_lm = -1;
        double minSaving_lm = Double.MAX_VALUE;
        List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);

        for (int cID2: searchSpace) {
            if (cID1 == cID2 || solu.getInfo(cID1).getPos() == -1 || solu.getInfo(cID2).getPos() == -1) continue;

            cIDs = new int[] {cID1, cID2};

            if (ls.evaluate(solu, cIDs)) {
                if (CompareLocalSearchPair.compare(ls, solu) == -1) {
                    ls.move(solu, cIDs);
                    return true;
                } else if (uphill) {
                    //record the least worsening move within (1 + epsilon) of the best cost
                    double cost = Utils.getCost(solu);
                    double costSaving = Utils.getCost(ls, solu);

                    if (cost + costSaving < (1 + epsilon)*Utils.getCost(bestSolu) && costSaving < minSaving_lm) {
                        minSaving_lm = costSaving;
                        cID2_lm = cID2;
                    }
                }
            }
            ls.reverse(solu, cIDs);
        }

        if (uphill && cID2_lm != -1) {
            cIDs = new int[] {cID1, cID2_lm};
            if (ls.evaluate(solu, cIDs)) {
                ls.move(solu, cIDs);
            } else {
                ls.reverse(solu, cIDs);
            }
        }

        return false;
    }

    private Solution optimize(Comparator soluComparator, LocalSearchPair ls, Solution solu, List<Integer> candidate, boolean uphill, double epsilon, Solution bestSolu) {
        for (int cID1: candidate) {
            if (localSearchPairProcess(ls, solu, cID1, uphill, epsilon, bestSolu))
                bestSolu = update(soluComparator, solu, bestSolu);
        }

        return bestSolu;
    }

    private String debugInfo(Solution solu) {
        return String.format("best(#C, NV, TD) = (%d, %d, %.2f)",
                                solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance());
    }

    /**
     * Anneals the solution (changed in place) and returns the best solution reached,
     * never worse than the given one.
     *
     * @param taskID       task number, for the log
     * @param solu         solution to improve
     * @param currPriority customers of priority <= currPriority are re-injected
     * @param epsilon      uphill moves are accepted within (1 + epsilon) of the best cost
     * @param recursive    repeat each downhill pass while it improves the cost
     * @return the best solution
     */
    public Solution execute(int taskID, Solution solu, int currPriority, double epsilon, boolean recursive) {
        Comparator soluComparator = new SolutionComparator();
        Fleet fleet = new Fleet(solu.getProblem());

        LocalSearchPair[] operators = new LocalSearchPair[] {new PresertPair(null), new TwoOptCustomersPair(null),
                                                             new TwoPointPair(null), new PostsertPair(null)};

        Solution bestSolu = new Solution(solu);
        double startCost = Utils.getCost(solu);
        double record = startCost;
        int stuck = 0;

        while (stuck < maxStuck) {
            List<Integer> nodes = findNodes(solu);

            //uphill
            for (LocalSearchPair ls: operators) {
                bestSolu = optimize(soluComparator, ls, solu, nodes, true, epsilon, bestSolu);
                injectCustomers(fleet, solu, currPriority);
                bestSolu = update(soluComparator, solu, bestSolu);
            }

            //downhill
            for (LocalSearchPair ls: operators) {
                double start;
                do {
                    start = Utils.getCost(solu);
                    bestSolu = optimize(soluComparator, ls, solu, findNodes(solu), false, epsilon, bestSolu);
                    injectCustomers(fleet, solu, currPriority);
                    bestSolu = update(soluComparator, solu, bestSolu);
                } while (recursive && Utils.getCost(solu) < start - 0.001);
            }

            double cost = Utils.getCost(solu);
            if (cost < record - 0.001) {
                record = cost;
                stuck = 1;
            } else {
                stuck++;
            }
        }

        LOG.debug(String.format("Task %d, Diff = %.2f, %s", taskID, Utils.getCost(bestSolu) - startCost, debugInfo(bestSolu)));

        return bestSolu;
    }
}
