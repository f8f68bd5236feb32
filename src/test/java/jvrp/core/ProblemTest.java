/*
 * Tests Problem's cost lookups, neighbour lists and route evaluation, and Fleet's first routing,
 * on small problems whose customers lie on the x axis. line builds a ready problem from a capacity
 * and per-customer x, ready and due values. solve wraps a customer order into a one-route Solution
 * on vehicle "v" without evaluating it, so each test calls evaluate itself.
 */
package jvrp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;

import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.util.Constants;
import jvrp.util.Cost;
import jvrp.util.Fleet;
import jvrp.util.mapService.Euclidean;

import org.junit.Test;

public class ProblemTest {

    /**
     * Depot 0 at (0,0) open [0, 1000]; customers 1..n at the given x on the
     * x axis, delivery 1 each, window [ready, due], service time 1; one
     * vehicle "v" of capacity cap; Euclidean costs.
     */
    public static Problem line(double cap, double[][] customers) {
        Problem prob = new Problem();
        prob.findProblemType(Constants.problemType.CVRPPDTW.name());
        prob.setSolutionType(new TimeWindowSolutionType());
        // Cuts each neighbour list to two entries, which is why
        // neighboursAreSortedByDistanceAndCut expects pairs.
        prob.getConfiguration().setNeighborSize(2);
        prob.getNodes().put(0, new TimeWindowNode(0, new Address("d", null, 0, 0), new double[1], new double[1],
                new double[]{0}, new double[]{1000}, 0));
        prob.getDepots().add(0);
        for (int i = 0; i < customers.length; i++) {
            int id = i + 1;
            // Each customers row is {x, ready, due}; ids start at 1 because 0 is the depot.
            prob.getNodes().put(id, new TimeWindowNode(id, new Address("a" + id, null, customers[i][0], 0), new double[1],
                    new double[]{1}, new double[]{customers[i][1]}, new double[]{customers[i][2]}, 1, -1, id, 0, null));
            prob.getCustomers().add(id);
        }
        prob.getVehicles().put("v", new Vehicle("v", new double[]{cap}, 0, 0, 0, 1));
        prob.updateAllowVehicle();
        prob.setMapService(new Euclidean());
        prob.updateProperty();
        return prob;
    }

    static Solution solve(Problem prob, Integer... customers) throws ClassNotFoundException {
        Solution solu = new Solution(prob);
        solu.getRouteList().add(new Route(new ArrayList<>(Arrays.asList(customers)), prob.getVehicle("v"), null));
        return solu;
    }

    @Test
    public void costsAreZeroToItselfToTheSameAddressAndToNoDepot() {
        Problem prob = line(10, new double[][]{{3, 0, 1000}, {5, 0, 1000}});
        // Depot at x=0 to customer 1 at x=3 gives 3; with Euclidean costs the time between x=3 and
        // x=5 equals the distance, 2.
        assertEquals(3.0, prob.getDistance(0, 1), 1e-9);
        assertEquals(2.0, prob.getTime(1, 2), 1e-9);
        assertEquals(0.0, prob.getDistance(1, 1), 0);
        // Id -1 names no node, and costs to or from it read as 0.
        assertEquals(0.0, prob.getDistance(1, -1), 0);
        assertEquals(0.0, prob.getTime(-1, 2), 0);

        Table<Integer, Integer, Cost> matrix = HashBasedTable.create();
        matrix.put(0, 1, new Cost(7, 70));
        // Once the matrix is replaced, time 0 to 1 comes from its single entry, and the pair
        // (1,0), absent from it, reads as 0.
        prob.setCostMatrix(matrix);
        assertEquals(70.0, prob.getTime(0, 1), 0);
        assertEquals(0.0, prob.getDistance(1, 0), 0);
    }

    @Test
    public void neighboursAreSortedByDistanceAndCut() {
        Problem prob = line(10, new double[][]{{10, 0, 1000}, {1, 0, 1000}, {4, 0, 1000}, {30, 0, 1000}});
        // Customer 1 at x=10 is 6 from customer 3 and 9 from customer 2, so 3 comes first;
        // customer 2 at x=1 is only 1 from the depot yet gets 3 and 1, so the depot is never a
        // neighbour; customer 4 at x=30 keeps 1 (20) and 3 (26).
        assertEquals(Arrays.asList(3, 2), prob.getNeighbors(1));
        assertEquals(Arrays.asList(3, 1), prob.getNeighbors(2));
        assertEquals(Arrays.asList(1, 3), prob.getNeighbors(4));
    }

    @Test
    public void evaluateComputesDistanceLoadAndTimes() throws ClassNotFoundException {
        // leave depot at 0, arrive at 1 at 3 (ready 10: wait 7), leave 11, arrive at 2 at 13 (due 12: delay 1)
        Problem prob = line(2, new double[][]{{3, 10, 100}, {5, 0, 12}});
        Solution solu = solve(prob, 1, 2);
        // False: customer 2 arrives at 13, after its due time 12.
        assertFalse(prob.evaluate(solu));

        TimeWindowInfo info2 = (TimeWindowInfo) solu.getInfo(2);
        assertEquals(13.0, info2.getArriveTime(), 1e-9);
        assertEquals(1.0, info2.getDelayTime(), 1e-9);
        assertEquals(1, info2.getPos());
        assertEquals(1.0, solu.getInfo(1).getLoad()[0], 1e-9);
        TimeWindowObjectives obj = (TimeWindowObjectives) solu.getObjectives();
        // Distance 3 + 2 out and 5 back to the depot gives 10; the 7 of waiting is spent at
        // customer 1.
        assertEquals(10.0, obj.getDistance(), 1e-9);
        assertEquals(7.0, obj.getWaitingTime(), 1e-9);
        assertEquals(1, obj.getNumOfVehicles());

        // The same positions with capacity 2 and windows [0, 100] make evaluate true; capacity 1
        // for two deliveries of 1 makes it false.
        assertTrue(prob.evaluate(solve(line(2, new double[][]{{3, 0, 100}, {5, 0, 100}}), 1, 2)));
        assertFalse(prob.evaluate(solve(line(1, new double[][]{{3, 0, 100}, {5, 0, 100}}), 1, 2)));
    }

    @Test
    public void initialSolutionOfAnUnlimitedFleetGivesEachCustomerThatFitsNoRouteItsOwn() throws ClassNotFoundException {
        Problem prob = line(1, new double[][]{{3, 0, 100}, {5, 0, 100}, {7, 0, 100}});
        // Replaces line's vehicle, keeping capacity 1 but passing 3 instead of 1 as the last
        // argument.
        prob.getVehicles().put("v", new Vehicle("v", new double[]{1}, 0, 0, 0, 3));
        Solution solu = new Solution(prob);
        Fleet fleet = new Fleet(prob);
        fleet.initialAuxiliary(solu);
        // With capacity 1 and a delivery of 1 per customer no two customers can share a route, so
        // the three customers end up in three routes.
        fleet.addRoutes(solu, 0);
        assertEquals(3, solu.numOfRoutes());
        assertEquals(3, solu.numOfCustomers());
    }
}
