/*
 * Loads the C5 benchmark XML through Problem and checks the parsed depot, customers, one node's
 * coordinates, window, demand and service time, as well as the single vehicle type and one
 * Euclidean distance. It then runs the MA settings on the same file and requires every customer to
 * be routed exactly once, within the fleet's vehicles, in a solution that validates. A missing
 * file must raise IllegalArgumentException.
 */
package jvrp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jvrp.encodings.node.TimeWindowNode;
import jvrp.experiments.settings.MA_Settings;

import org.junit.Test;

/**
 * The benchmark loader on examples/benchmark/C5.xml, and MA solving it as the mains do.
 */
public class BenchmarkTest {

    /**
     * The path is relative, so the tests must run from the directory holding examples.
     */
    static final String C5 = "examples/benchmark/C5.xml";

    @Test
    public void loaderReadsNodesRequestsAndFleet() {
        Problem prob = new Problem(C5);
        assertEquals(Arrays.asList(0), prob.getDepots());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), prob.getCustomers());

        TimeWindowNode node = (TimeWindowNode) prob.getNode(3);
        assertEquals(42.0, node.getAddress().getX(), 0);
        assertEquals(66.0, node.getAddress().getY(), 0);
        assertEquals(60.0, node.getTimeWindow()[0].getReadyTime(), 0);
        assertEquals(150.0, node.getTimeWindow()[0].getDueTime(), 0);
        assertEquals(10.0, node.getDelivery()[0], 0);
        assertEquals(90.0, node.getServiceTime(), 0);
        assertEquals(1236.0, ((TimeWindowNode) prob.getNode(0)).getTimeWindow()[0].getDueTime(), 0);

        Vehicle vehicle = prob.getVehicles().values().iterator().next();
        assertEquals(1, prob.getVehicles().size());
        assertEquals(200.0, vehicle.getCapacity()[0], 0);
        assertEquals(3, vehicle.getNumVehs());
        assertEquals(0, vehicle.getStartID());
        // Depot 0 and customer 1 differ by 5 and 18 in their coordinates, so the distance is the
        // square root of 349, about 18.68.
        assertEquals(Math.hypot(5, 18), prob.getDistance(0, 1), 1e-9);
    }

    @Test
    public void maSettingsSolveTheBenchmarkServingEveryCustomer() throws Exception {
        Solution solu = new MA_Settings(C5).configure().execute().get(0);
        List<Integer> served = new ArrayList<>();
        for (Route route : solu.getRouteList()) {
            served.addAll(route.getCustomerList());
        }
        // Sorting and comparing with 1 to 8 shows each customer appears exactly once, with none
        // missing and none repeated.
        Collections.sort(served);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), served);
        // The single vehicle type has numVehs 3, so no solution may use more than three routes.
        assertTrue(solu.numOfRoutes() <= 3);
        assertTrue(solu.validate());
    }

    @Test
    public void loaderFailsOnAMissingFile() {
        assertThrows(IllegalArgumentException.class, () -> new Problem("examples/benchmark/missing.xml"));
    }
}
