/*
 * Runs a cluster-based vehicle-routing search. Customers are handled in ascending order of
 * priority. For each priority level, routes are added, then the current solution is repeatedly
 * split into route groups whose partial solutions are worked on in parallel and merged back. The
 * field bestSolu carries the best merged solution between steps: every parallel pass offers each
 * cluster's merged result to update, and execute continues from bestSolu. Clustering must run
 * right before each parallel pass because the tasks work on the groups that findClusters has just
 * built, and a wall-clock limit in minutes is checked after each priority level.
 */
package jvrp.metaheuristics.cma;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.SolutionComparator;
import jvrp.util.parallel.IParallelReduceVehicle;
import jvrp.util.parallel.IParallelSaveCost;
import jvrp.util.parallel.MultithreadedReduceVehicle;
import jvrp.util.parallel.MultithreadedSaveCost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMA extends Algorithm {

    private static final Logger LOG = LoggerFactory.getLogger(CMA.class.getName());
    /**
     * Orders two solutions; update acts only when compare returns exactly -1, meaning the first
     * argument is preferred.
     */
    private final Comparator<Solution> soluComparator;
    /**
     * Best solution seen so far; it starts null and is replaced by a new Solution built from a
     * better seed.
     */
    private Solution bestSolu;

    public CMA(Problem problem) {
        super(problem);
        soluComparator = new SolutionComparator();
        name = "CMA";
    }

    private Solution update(Solution soluSeed) {
        int flag = soluComparator.compare(soluSeed, bestSolu);
        // Only a strict -1 counts as better; a tie (0) keeps the current best, so the first of
        // equally good solutions is kept.
        if (flag == -1) {
            bestSolu = new Solution(soluSeed);
        }
        return bestSolu;
    }

    /**
     * Get increase priority list
     *
     * @return priority list
     * @throws ClassNotFoundException if it cannot get information
     * @throws JMException if it cannot get information
     */
    public List<Integer> getPriorityList() throws ClassNotFoundException, JMException {
        // Collects each distinct customer priority once, then sorts ascending; e.g. priorities 3,
        // 1, 3, 2 give [1, 2, 3], the order in which execute processes levels.
        List<Integer> priorityList = new ArrayList<>();
        List<Integer> customerIDs = problem.getCustomers();

        for (int cID : customerIDs) {
            int priority = problem.getNode(cID).getPriority();
            if (!priorityList.contains(priority)) {
                priorityList.add(priority);
            }
        }
        Collections.sort(priorityList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs < rhs ? -1 : (lhs > rhs) ? 1 : 0;
            }
        });
        return priorityList;
    }

    private String debugInfo(Solution solu) {
        if (bestSolu == null) {
            return "Null bestSolution\n";
        }
        return String.format("solu(#C NV TD)  = (%d, %d, %.2f), best(#C NV TD)  = (%d, %d, %.2f)",
                solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance(),
                bestSolu.numOfCustomers(), bestSolu.numOfRoutes(), bestSolu.getObjectives().getDistance());
    }

    protected List<Cluster> findClusters(int numThread, Solution solu) {

        List<Cluster> clusters = new ArrayList<>();
        int soluSize = 0;
        // Each Cluster is its own random partition of the same solution into at most numThread
        // groups. Clusters are added until the total group count reaches numThread. E.g. with 4
        // threads and 10 routes the first cluster has 4 groups and the loop stops; with 2 routes
        // each cluster has 2 groups and two clusters are built.
        for (int j = 0; j < numThread; j++) {
            Cluster cluster = new Cluster(solu, j, numThread);
            cluster.generateCluster();
            clusters.add(cluster);
            soluSize += cluster.getNumGroup();
            if (soluSize >= numThread) {
                break;
            }
        }
        return clusters;
    }

    protected void parallelReduceVehicle(List<Cluster> clusters, int currPriority, double epsilon) {
        boolean useParallel_ = true;
        if (useParallel_) {
            ReduceVehicle reduceVehicle = new ReduceVehicle();
            int numThread = problem.getConfiguration().getNumThread();
            IParallelReduceVehicle iprv = new MultithreadedReduceVehicle(numThread);
            iprv.startEvaluator(reduceVehicle);
            // Task indices run on across all clusters, so every group gets its own index in the
            // evaluator.
            int idx = 0;
            for (Cluster cluster : clusters) {
                for (Group group : cluster.getGroups()) {
                    iprv.addTaskForEvaluation(idx++, group, currPriority, epsilon);
                }
            }
            // All tasks are queued before parallelEvaluation, and stopEvaluator follows it; the
            // merge below runs only after evaluation returns.
            iprv.parallelEvaluation();
            iprv.stopEvaluator();
        } else {
            ReduceVehicle reduceVehicle = new ReduceVehicle();
            int idx = 0;
            for (Cluster cluster : clusters) {
                for (Group group : cluster.getGroups()) {
                    reduceVehicle.execute(idx++, group, currPriority, epsilon);
                }
            }
        }
        // Each cluster's groups are merged back into one full solution and offered to update, so
        // bestSolu ends as the best of all clusters in this pass.
        for (Cluster cluster : clusters) {
            update(cluster.bindSolution());
        }
    }

    /**
     * Same task flow as parallelReduceVehicle, except that each group task runs SaveCost instead
     * of ReduceVehicle.
     */
    protected void parallelSaveCost(List<Cluster> clusters, int currPriority, double epsilon) throws JMException {
        boolean useParallel_ = true;
        if (useParallel_) {
            SaveCost saveCost = new SaveCost();
            int numThread = problem.getConfiguration().getNumThread();
            IParallelSaveCost ipsc = new MultithreadedSaveCost(numThread);
            ipsc.startEvaluator(saveCost);
            int idx = 0;
            for (Cluster cluster : clusters) {
                for (Group group : cluster.getGroups()) {
                    ipsc.addTaskForEvaluation(idx++, group, currPriority, epsilon);
                }
            }
            ipsc.parallelEvaluation();
            ipsc.stopEvaluator();
        } else {
            SaveCost saveCost = new SaveCost();
            int idx = 0;
            for (Cluster cluster : clusters) {
                for (Group group : cluster.getGroups()) {
                    saveCost.execute(idx++, group, currPriority, epsilon);
                }
            }
        }
        for (Cluster cluster : clusters) {
            update(cluster.bindSolution());
        }
    }

    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException {

        long initTime;
        initTime = System.currentTimeMillis();

        /* initial value */
        int populationSize = (int) this.inputParameters.get("populationSize");
        // Parameters are unboxed by cast, so each must have been stored as the matching boxed type
        // (Integer or Double); a missing key makes the unboxing throw a NullPointerException.
        int generation = (int) this.inputParameters.get("generation");
        double epsilon = (double) this.inputParameters.get("epsilon");

        double maxRunningTime = (double) this.inputParameters.get("maxRunningTime");

        int numThread = problem.getConfiguration().getNumThread();
        // e.g. a populationSize of 4 with 8 threads becomes 8.
        if (populationSize < numThread) {
            populationSize = numThread;
        }

        Fleet fleet = new Fleet(problem);
        List<Integer> priorityList = getPriorityList();

        /* Add auxiliary customer route */
        Solution solu = new Solution(problem);
        // The auxiliary route is set up once on the fresh solution, before any priority level adds
        // routes.
        fleet.initialAuxiliary(solu);

        // Each level starts from the best solution reached by the previous levels.
        for (int currPriority : priorityList) {

            /* Add routes */
            fleet.addRoutes(solu, currPriority);
            List<Cluster> clusters = null;
            // Each generation re-clusters the current best solution with fresh random seeds, so
            // the groups differ between iterations. With generation 0 only the cost-saving pass
            // runs for the level.
            for (int i = 0; i < generation; i++) {
                clusters = findClusters(numThread, solu);
                parallelReduceVehicle(clusters, currPriority, epsilon);
                solu = bestSolu;
                LOG.debug("   Iter = {}, {}", i, debugInfo(solu));
            }

            clusters = findClusters(numThread, solu);
            parallelSaveCost(clusters, currPriority, epsilon);
            solu = bestSolu;
            // Elapsed milliseconds over 60000 give minutes, e.g. 90000 ms is 1.5. The check runs
            // only after a whole level, so a running level is never cut short, and exceeding the
            // limit skips all remaining levels.
            double estimatedTime = (System.currentTimeMillis() - initTime)/60000.;
            if (estimatedTime > maxRunningTime){
                LOG.debug(String.format("Break loop %.2f is larger than %.2f minutes", estimatedTime, maxRunningTime));
                break;
            }
        }

        // The result is the best solution over all levels; it is validated and given relative
        // times, then returned as a one-element set.
        solu = bestSolu;
        solu.validate();

        /* Get relative time */
        Utils.getRelativeTime(solu);

        SolutionSet solus = new SolutionSet(1);
        solus.add(solu);

        return solus;
    }
}
