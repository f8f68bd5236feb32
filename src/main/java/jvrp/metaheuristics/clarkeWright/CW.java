/*
 * Builds routes with the savings method: starting from the default solution, it ranks customer
 * pairs by how much linking them saves and greedily joins route ends in that order. When
 * findNewNeighbor is set, the cost between two nodes becomes a weighted sum of min-max normalized
 * distance, waiting time and delay, and each customer's neighbor list is rebuilt from that cost
 * before savings are computed. Otherwise plain problem distances and the existing neighbor lists
 * are used. The merges themselves are delegated to the reverseRoute and concatenate operators.
 */
package jvrp.metaheuristics.clarkeWright;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import jvrp.core.Algorithm;
import jvrp.core.Operator;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.util.JMException;

/**
 * Clarke & Wright savings heuristic, optionally using a weighted combination
 * of normalized distance, waiting time and delay to pick neighbors
 *
 */
public class CW extends Algorithm {

    /**
     * Weights for distance, waiting time and delay, in that order; they are read only when
     * findNewNeighbor is true.
     */
    private double[] weight = new double[3];
    private boolean findNewNeighbor;
    private Operator concatenate;
    private Operator reverseRoute;
    private Table<Integer, Integer, Double> distMatrix; // only save the distance in problem
    private Table<Integer, Integer, Double> waitMatrix; // vehilce arrives before the time window
    private Table<Integer, Integer, Double> delayMatrix; // vehilce arrives after the time window
    private double[] minVals;
    private double[] maxVals;

    /**
     * Constructor
     *
     * @param problem
     */
    public CW(Problem problem) {
        super(problem);
        name = "Clark & Wright";

    }

    private void initialize() {

        // These casts unbox the stored parameters, so each must have been set before execute, with
        // a Double for the weights and a Boolean for the flag.
        weight[0] = (double) getInputParameter("weight1");
        weight[1] = (double) getInputParameter("weight2");
        weight[2] = (double) getInputParameter("weight3");
        findNewNeighbor = (boolean) getInputParameter("findNewNeighbor");

        concatenate = getOperator("concatenate");
        reverseRoute = getOperator("reverseRoute");
    }

    private double calculateWaitingTime(int i, int j) {

        double waitingTime = 0;

        double dist_ij = problem.getDistance(i, j);
        // Both nodes must be TimeWindowNode instances or the cast throws; only the first time
        // window of each node is read.
        TimeWindowNode nodeiTW = (TimeWindowNode) problem.getNode(i);
        TimeWindowNode nodejTW = (TimeWindowNode) problem.getNode(j);

        // Idle time when leaving i as late as allowed: j's ready time minus (i's due time +
        // service time + travel). Example: ready 100, due 50, service 10, distance 20 gives 20; a
        // negative result is clipped to 0.
        waitingTime = nodejTW.getTimeWindow()[0].getReadyTime()
                - (nodeiTW.getTimeWindow()[0].getDueTime() + nodeiTW.getServiceTime() + dist_ij);
        waitingTime = Math.max(waitingTime, 0.0);

        return waitingTime;
    }

    private double calculateDelayTime(int i, int j) {
        double delayTime = 0;

        double dist_ij = problem.getDistance(i, j);
        TimeWindowNode nodeiTW = (TimeWindowNode) problem.getNode(i);
        TimeWindowNode nodejTW = (TimeWindowNode) problem.getNode(j);

        // Lateness when leaving i as early as allowed: i's ready time + service time + travel,
        // minus j's due time. Example: ready 0, service 10, distance 20, due 25 gives 5; an early
        // arrival gives 0.
        delayTime = nodeiTW.getTimeWindow()[0].getReadyTime() + nodeiTW.getServiceTime() + dist_ij
                - nodejTW.getTimeWindow()[0].getDueTime();
        delayTime = Math.max(delayTime, 0);

        return delayTime;
    }

    private void getMatrix() {
        distMatrix = HashBasedTable.create();
        waitMatrix = HashBasedTable.create();
        delayMatrix = HashBasedTable.create();

        minVals = new double[3];
        maxVals = new double[3];

        for (int i = 0; i < maxVals.length; i++) {
            minVals[i] = Double.MAX_VALUE;
            maxVals[i] = -Double.MAX_VALUE;
        }

        // Covers every node, depots included, and every ordered pair, because waiting and delay
        // depend on direction.
        List<Integer> node_ids = new ArrayList<>(problem.getNodes().keySet());
        for (int i = 0; i < node_ids.size(); i++) {
            int nID1 = node_ids.get(i);
            for (int j = 0; j < node_ids.size(); j++) {
                if (j == i) {
                    continue;
                }
                int nID2 = node_ids.get(j);
                double[] temp = new double[3];

                //// calculate distance
                temp[0] = problem.getDistance(nID1, nID2);
                distMatrix.put(nID1, nID2, temp[0]);

                //// calculate waitTime
                temp[1] = calculateWaitingTime(nID1, nID2);
                waitMatrix.put(nID1, nID2, temp[1]);

                ///// calculate delayTime
                temp[2] = calculateDelayTime(nID1, nID2);
                delayMatrix.put(nID1, nID2, temp[2]);
                
                for(int k = 0; k < temp.length; k++){
                    if(minVals[k] > temp[k])
                        minVals[k] = temp[k];
                    if(maxVals[k] < temp[k])
                        maxVals[k] = temp[k];
                }                    
            }
        }
    }

    private void normalizeMatrix() {
        List<Integer> node_ids = new ArrayList<>(problem.getNodes().keySet());
        double[] ranges = new double[3];
        for (int k = 0; k < ranges.length; k++) {
            // A criterion that is constant over all pairs has a range of 0; its entries are then
            // set to 0 instead of being divided by zero.
            ranges[k] = maxVals[k] - minVals[k];
        }

        for (int i = 0; i < node_ids.size(); i++) {
            int nID1 = node_ids.get(i);
            for (int j = 0; j < node_ids.size(); j++) {
                if (j == i) {
                    continue;
                }
                int nID2 = node_ids.get(j);
                double temp = 0;

                //// normalize distance
                if (ranges[0] != 0) {
                    // Min-max scaling to [0, 1]. Example: distance 30 with a minimum of 10 and a
                    // maximum of 50 becomes 0.5.
                    temp = (distMatrix.get(nID1, nID2) - minVals[0]) / ranges[0];

                }
                distMatrix.put(nID1, nID2, temp);

                //// normalize waitTime
                temp = 0;
                if (ranges[1] != 0) {
                    temp = (waitMatrix.get(nID1, nID2) - minVals[1]) / ranges[1];
                }
                waitMatrix.put(nID1, nID2, temp);

                ///// normalize delay
                temp = 0;
                if (ranges[2] != 0) {
                    temp = (delayMatrix.get(nID1, nID2) - minVals[2]) / ranges[2];
                }
                delayMatrix.put(nID1, nID2, temp);
            }
        }
    }

    private double calculateDistance(int i, int j) {
        double dist = 0;

        // The matrices exist only after getMatrix, which execute runs exactly when this flag is
        // true, so each branch reads data that has been built.
        if (findNewNeighbor) {
            dist = weight[0] * distMatrix.get(i, j)
                    + weight[1] * waitMatrix.get(i, j)
                    + weight[2] * delayMatrix.get(i, j);
        } else {
            dist = problem.getDistance(i, j);
        }

        return dist;
    }

    private void updateNearbyCustomers() {
        Map<Integer, List<Integer>> neighbors = problem.getNeighbors();
        // Existing entries are discarded, and each customer gets a fresh list of other customers
        // ordered by calculateDistance.
        neighbors.clear();

        List<Integer> customerIDs = problem.getCustomers();
        // A customer can have at most every other customer as a neighbor; for example, 5 customers
        // with neighbor size 10 give 4 neighbors each.
        int maxSize = Math.min(customerIDs.size() - 1, problem.getConfiguration().getNeighborSize());

        for (int i = 0; i < customerIDs.size(); i++) {
            int cID1 = customerIDs.get(i);
            int[] idx = new int[customerIDs.size() - 1];
            double[] x = new double[customerIDs.size() - 1];

            int count = 0;
            for (int j = 0; j < customerIDs.size(); j++) {
                int cID2 = customerIDs.get(j);
                if (i != j) {
                    idx[count] = cID2;
                    x[count] = calculateDistance(cID1, cID2);
                    count++;
                }
            }

            // partial selection sort: keep the maxSize closest customers
            List<Integer> nei = new ArrayList<>();
            // After pass j, x[j] holds the j-th smallest cost and idx[j] its customer, because idx
            // is swapped alongside x; stopping after maxSize passes avoids a full sort.
            for (int j = 0; j < maxSize; j++) {
                for (int k = j + 1; k < x.length; k++) {
                    if (x[j] > x[k]) {
                        double temp = x[j];
                        x[j] = x[k];
                        x[k] = temp;

                        int id = idx[j];
                        idx[j] = idx[k];
                        idx[k] = id;
                    }
                }
                nei.add(idx[j]);
            }
            neighbors.put(cID1, nei);
        }
    }

    protected PriorityQueue<NodePair> createSaving() {

        List<Integer> depots = problem.getDepots();
        List<Integer> customers = problem.getCustomers();

        // Only a capacity hint, but PriorityQueue rejects values below 1, so this needs at least
        // one depot, one customer and a positive neighbor size.
        int size = depots.size() * customers.size() * problem.getConfiguration().getNeighborSize();
        PriorityQueue<NodePair> savingPQ = new PriorityQueue<>(size, new Comparator<NodePair>() {
            @Override
            public int compare(NodePair o1, NodePair o2) {
                double objective1 = o1.getValue();
                double objective2 = o2.getValue();
                // The reversed comparison puts the largest saving at the head.
                if (objective1 > objective2) {
                    return -1;
                } else if (objective1 < objective2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        int cID1, cID2, dID;
        int customer_count = customers.size();
        Map<Integer, List<Integer>> neighbors = problem.getNeighbors();

        for (int depot_idx = 0; depot_idx < depots.size(); depot_idx++) {
            dID = depots.get(depot_idx);

            for (int c1_idx = 0; c1_idx < customer_count; c1_idx++) {
                cID1 = customers.get(c1_idx);
                // Every customer needs a neighbor list here, otherwise the size call below fails.
                List<Integer> cID1_neighbors = neighbors.get(cID1);

                for (int c2_idx = 0; c2_idx < cID1_neighbors.size(); c2_idx++) {
                    cID2 = cID1_neighbors.get(c2_idx);

                    if (cID1 != cID2) {
                        // Saving from serving i and j on one route instead of two from this depot.
                        // Example: depot to i 10, depot to j 12, i to j 5 gives 17. With several
                        // depots, a pair is queued once per depot.
                        double dist = calculateDistance(dID, cID1) + calculateDistance(dID, cID2) - calculateDistance(cID1, cID2);
                        NodePair np = new NodePair(cID1, cID2, dist);
                        savingPQ.add(np);
                    }
                }
            }
        }

        return savingPQ;
    }

    /**
     * Execute the algorithm
     *
     * @return
     * @throws JMException
     * @throws ClassNotFoundException
     */
    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException {
        initialize();

        // Order matters: normalization needs the extremes from getMatrix, and neighbor selection
        // reads the normalized matrices.
        if (findNewNeighbor) {
            getMatrix();
            normalizeMatrix();
            updateNearbyCustomers();
        }

        Solution solu = new Solution(problem);
        solu.createDefaultSolution();
        // Savings are built after the neighbor lists are refreshed, because they only pair each
        // customer with its listed neighbors.
        PriorityQueue<NodePair> savingPQ = createSaving();

        int[] routeIDs;
        int count = 0;
        while (savingPQ.size() > 0) {

            // The pair leaves the queue only after it is handled; nothing is added inside the
            // loop, so the head does not change in between.
            NodePair np = savingPQ.peek();
            int i = np.getNode1();
            int j = np.getNode2();

            // Route ids are looked up again for every pair, so merges made for earlier pairs are
            // seen.
            int i_rID = solu.getInfo(i).getrID();
            int j_rID = solu.getInfo(j).getrID();
            Route i_route = solu.getRoute(i_rID);
            Route j_route = solu.getRoute(j_rID);

            if (i_rID == j_rID) {
                savingPQ.poll();
                continue;
            }

            //// if the vehicles are on different type of vehicles
            if (solu.getRoute(i_rID).getVehicle().getId() != solu.getRoute(j_rID).getVehicle().getId()) {
                savingPQ.poll();
                continue;
            }

            // Both customers end their routes: i's route is reversed so that i comes first, and
            // joining j's route before i's brings the two customers together.
            if (i_route.isLastCustomer(i) && j_route.isLastCustomer(j)) {
                reverseRoute.executeInfo(new Object[]{solu, i_rID});
                routeIDs = new int[]{j_rID, i_rID};
                concatenate.executeInfo(new Object[]{solu, routeIDs});
            } else if (i_route.isFirstCustomer(i) && j_route.isFirstCustomer(j)) {

                // Both customers start their routes: j's route is reversed so that j ends it, then
                // it is joined before i's route.
                reverseRoute.executeInfo(new Object[]{solu, j_rID});
                routeIDs = new int[]{j_rID, i_rID};
                concatenate.executeInfo(new Object[]{solu, routeIDs});
            } else if (i_route.isFirstCustomer(i) && j_route.isLastCustomer(j)) {

                routeIDs = new int[]{j_rID, i_rID};
                concatenate.executeInfo(new Object[]{solu, routeIDs});
            } else if (i_route.isLastCustomer(i) && j_route.isFirstCustomer(j)) {

                routeIDs = new int[]{i_rID, j_rID};
                concatenate.executeInfo(new Object[]{solu, routeIDs});
            }
            // If either customer is interior to its route, no case matches and the pair is dropped
            // without a merge.
            savingPQ.poll();
        }

        
        solu.validate();
        
        SolutionSet solus = new SolutionSet(1);
        solus.add(solu);

        return solus;
    }
}
