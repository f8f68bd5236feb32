package jvrp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.operators.localSearch.Concatenate;
import jvrp.operators.localSearch.ConcatenateCustomers;
import jvrp.operators.localSearch.Flip;
import jvrp.operators.localSearch.InjectAft;
import jvrp.operators.localSearch.LocalSearch;
import jvrp.operators.localSearch.Postsert;
import jvrp.operators.localSearch.Presert;
import jvrp.operators.localSearch.ReverseRoute;
import jvrp.operators.localSearch.ReverseRouteCustomers;
import jvrp.operators.localSearch.SwapEnd;
import jvrp.operators.localSearch.TwoPoint;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.InjectAftPair;
import jvrp.operators.localSearchPair.InjectBefPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.util.Constants;
import jvrp.util.Cost;
import jvrp.util.Fleet;
import jvrp.util.Utils;
import jvrp.util.mapService.Euclidean;

import org.junit.Test;

/**
 * A move keeps the solution's Info and Objectives as a fresh evaluate finds them, and costs what its evaluation said.
 */
public class OperatorTest {

    /**
     * ProblemTest.line with customers 1-4 at x = 1, 2, -1, -2, a shipment picked up at 5 (x = 3) and delivered
     * at 6 (x = -3), customer 7 (x = 4) of priority 1, two vehicles v and w; the solver's problem type (operators
     * track loads), costs as distance plus time.
     */
    static Problem problem() {
        // Customers 1 to 4 sit at x = 1, 2, -1, -2 with windows [0, 1000] on a vehicle of capacity
        // 10, so both vehicles can carry every priority-0 customer.
        Problem prob = ProblemTest.line(10, new double[][]{{1, 0, 1000}, {2, 0, 1000}, {-1, 0, 1000}, {-2, 0, 1000}});
        // Node 5 picks up 1 and node 6 delivers 1, the opposite of the plain customers of line(),
        // which deliver 1 each.
        prob.getNodes().put(5, new TimeWindowNode(5, new Address("a5", null, 3, 0), new double[]{1}, new double[1],
                new double[]{0}, new double[]{1000}, 1, 5, 6, 0, null));
        prob.getNodes().put(6, new TimeWindowNode(6, new Address("a6", null, -3, 0), new double[1], new double[]{1},
                new double[]{0}, new double[]{1000}, 1, 5, 6, 0, null));
        prob.getNodes().put(7, new TimeWindowNode(7, new Address("a7", null, 4, 0), new double[1], new double[]{1},
                new double[]{0}, new double[]{1000}, 1, -1, 7, 1, null));
        prob.getCustomers().add(5);
        prob.getCustomers().add(6);
        prob.getCustomers().add(7);
        // Vehicle w has the same capacity and depot values as v.
        prob.getVehicles().put("w", new Vehicle("w", new double[]{10}, 0, 0, 0, 1));
        // line() ran updateAllowVehicle while v was the only vehicle, so the allowed vehicles are
        // cleared and worked out again now that w exists.
        prob.getNodes().values().forEach(node -> node.setAllowVehID(null));
        prob.updateAllowVehicle();
        // Run again so that what it derives from the nodes also covers 5, 6 and 7.
        prob.updateProperty();
        prob.findProblemType(Constants.problemType.CVRPPDTW.name());
        prob.getConfiguration().setCompareChoice(Constants.objective.combination.name());
        prob.getConfiguration().setSecond2Meter(1);
        return prob;
    }

    /** The customers of priority 0 routed by the fleet as the algorithms start: customer 7 left out. */
    static Solution initial(Problem prob) throws ClassNotFoundException {
        Solution solu = new Solution(prob);
        Fleet fleet = new Fleet(prob);
        fleet.initialAuxiliary(solu);
        fleet.addRoutes(solu, 0);
        // Two routes and six customers means 1 to 6 are all routed and only 7, of priority 1,
        // stays out.
        assertEquals(2, solu.numOfRoutes());
        assertEquals(6, solu.numOfCustomers());
        return solu;
    }

    /** v and w serving the given customers in this order, the others left out. */
    static Solution routes(Problem prob, List<Integer> v, List<Integer> w) throws ClassNotFoundException {
        Solution solu = new Solution(prob);
        new Fleet(prob).initialAuxiliary(solu);
        // The lists are copied because moves may change a route's customer list, and List.of lists
        // cannot be changed.
        solu.getRouteList().add(new Route(new ArrayList<>(v), prob.getVehicle("v"), null));
        solu.getRouteList().add(new Route(new ArrayList<>(w), prob.getVehicle("w"), null));
        // Each caller starts from a feasible solution whose Info and Objectives are filled in,
        // since the moves update those in place.
        assertTrue(prob.evaluate(solu));
        return solu;
    }

    /** problem() where vehicle w ends at depot 8 (x = 10, due 15) instead of 0. */
    static Problem twoDepots() {
        Problem prob = problem();
        // Depot 8 is 10 away from depot 0 and closes at 15, which is tight enough that the order
        // of the customers decides whether w can get there in time.
        prob.getNodes().put(8, new TimeWindowNode(8, new Address("d8", null, 10, 0), new double[1], new double[1],
                new double[]{0}, new double[]{15}, 0));
        prob.getDepots().add(8);
        prob.getVehicles().put("w", new Vehicle("w", new double[]{10}, 0, 8, 8, 1));
        prob.updateProperty();
        return prob;
    }

    /** The routes of the given customers, the first on vehicle first, the others on "v"; the rest left out. */
    static Solution routes(Problem prob, String first, Integer[]... customers) throws ClassNotFoundException {
        Solution solu = new Solution(prob);
        new Fleet(prob).initialAuxiliary(solu);
        for (Integer[] route : customers) {
            // numOfRoutes is read before the add, so only the first route gets vehicle first.
            solu.getRouteList().add(new Route(new ArrayList<>(Arrays.asList(route)),
                    prob.getVehicle(solu.numOfRoutes() == 0 ? first : "v"), null));
        }
        // Unlike routes(prob, v, w), this does not check the result, so a test may start from a
        // late route.
        prob.evaluate(solu);
        return solu;
    }

    /** Evaluates and makes the move, then checks it against a fresh evaluate. */
    static void assertMove(LocalSearch op, Solution solu, int... cIDs) {
        double before = Utils.getCost(solu);
        // The evaluation must accept the move, or the cost it predicts means nothing.
        assertTrue(op.evaluate(solu, cIDs));
        // Read before move, since this is the change the evaluation predicted.
        double change = Utils.getCost(op, solu);
        op.move(solu, cIDs);
        assertConsistent(solu);
        assertEquals(Utils.getCost(solu) - before, change, 1e-9);
    }

    /** Info and Objectives of the solution equal those of a fresh evaluate of a copy. */
    static void assertConsistent(Solution solu) {
        // The copy is evaluated from scratch, so any stale value left by the incremental update
        // shows up as a mismatch.
        Solution fresh = new Solution(solu);
        solu.getProblem().evaluate(fresh);
        // This covers every customer, including those left out with rID -1.
        for (int cID : solu.getProblem().getCustomers()) {
            TimeWindowInfo info = (TimeWindowInfo) solu.getInfo(cID);
            TimeWindowInfo expected = (TimeWindowInfo) fresh.getInfo(cID);
            assertEquals("rID of " + cID, expected.getrID(), info.getrID());
            assertEquals("pos of " + cID, expected.getPos(), info.getPos());
            assertEquals("load of " + cID, expected.getLoad()[0], info.getLoad()[0], 1e-9);
            assertEquals("arrival at " + cID, expected.getArriveTime(), info.getArriveTime(), 1e-9);
        }
        // Routes are compared by index, so a move must also leave them in the same order a fresh
        // evaluate gives.
        for (int rID = 0; rID < solu.numOfRoutes(); rID++) {
            assertEquals("distance of route " + rID, fresh.getRoute(rID).getObjectives().getDistance(),
                    solu.getRoute(rID).getObjectives().getDistance(), 1e-9);
            assertEquals("load of route " + rID, fresh.getRoute(rID).getObjectives().getLoad()[0],
                    solu.getRoute(rID).getObjectives().getLoad()[0], 1e-9);
        }
        TimeWindowObjectives obj = (TimeWindowObjectives) solu.getObjectives();
        TimeWindowObjectives expected = (TimeWindowObjectives) fresh.getObjectives();
        assertEquals(expected.getNumOfVehicles(), obj.getNumOfVehicles());
        assertEquals(expected.getDistance(), obj.getDistance(), 1e-9);
        assertEquals(expected.getTime(), obj.getTime(), 1e-9);
        assertEquals(expected.getWaitingTime(), obj.getWaitingTime(), 1e-9);
    }

    @Test
    public void injectAftPlacesTheLeftOutCustomerAfterAnother() throws ClassNotFoundException {
        Problem prob = problem();
        Solution solu = initial(prob);
        // Customer 7 starts outside every route, with rID -1.
        assertEquals(-1, solu.getInfo(7).getrID());
        assertConsistent(solu);

        InjectAft inject = new InjectAft(null);
        // The customer to insert comes first, then the customer it goes after.
        int[] cIDs = {7, solu.getRoute(0).getCustomer(0)};
        double before = Utils.getCost(solu);
        assertTrue(inject.evaluate(solu, cIDs));
        double change = Utils.getCost(inject, solu);
        inject.move(solu, cIDs);

        assertEquals(solu.getInfo(cIDs[1]).getrID(), solu.getInfo(7).getrID());
        assertEquals(solu.getInfo(cIDs[1]).getPos() + 1, solu.getInfo(7).getPos());
        assertConsistent(solu);
        assertEquals(Utils.getCost(solu) - before, change, 1e-9);
    }

    @Test
    public void presertPairMovesAShipmentBeforeACustomerOfTheOtherRoute() throws ClassNotFoundException {
        Problem prob = problem();
        Solution solu = initial(prob);
        // There are exactly two routes, 0 and 1, so 1 - rID is the route 5 is not on.
        int other = 1 - solu.getInfo(5).getrID();
        int[] cIDs = {5, solu.getRoute(other).getCustomer(0)};

        PresertPair presert = new PresertPair(null);
        double before = Utils.getCost(solu);
        assertTrue(presert.evaluate(solu, cIDs));
        double change = Utils.getCost(presert, solu);
        presert.move(solu, cIDs);

        assertEquals(other, solu.getInfo(5).getrID());
        // The delivery 6 has to follow its pickup 5 to the new route.
        assertEquals(other, solu.getInfo(6).getrID());
        assertConsistent(solu);
        assertEquals(Utils.getCost(solu) - before, change, 1e-9);
    }

    /** A shipment move whose delivery then fits nowhere (6 is in time only right after 5) leaves the solution as it was. */
    @Test
    public void pairMovesWhoseDeliveryFitsNowhereLeaveTheSolutionAsItWas() throws Exception {
        Problem prob = problem();
        ((TimeWindowNode) prob.getNode(6)).getTimeWindow()[0].setDueTime(10);
        for (LocalSearchPair inject : new LocalSearchPair[]{new InjectAftPair(null), new InjectBefPair(null)}) {
            Solution solu = routes(prob, List.of(2, 1), List.of(4, 3));
            // Inserting 5 next to 1 leaves 6 late wherever it goes, so the whole pair must be
            // turned down.
            inject.execute(new Object[]{solu, new int[]{5, 1}});
            assertEquals(inject.getName(), List.of(2, 1), solu.getRoute(0).getCustomerList());
            assertEquals(-1, solu.getInfo(5).getrID());
            assertConsistent(solu);
        }
        for (LocalSearchPair move : new LocalSearchPair[]{new PostsertPair(null), new PresertPair(null)}) {
            // On w, 5 and 6 come first and are on time, so any failed move has a feasible state to
            // fall back to.
            Solution solu = routes(prob, List.of(2, 1), List.of(5, 6, 4, 3));
            move.execute(new Object[]{solu, new int[]{5, 1}});
            assertEquals(move.getName(), List.of(2, 1), solu.getRoute(0).getCustomerList());
            assertEquals(move.getName(), List.of(5, 6, 4, 3), solu.getRoute(1).getCustomerList());
            assertConsistent(solu);
        }
    }

    /** Ejecting a shipment whose delivery cannot leave its route (the depot reaches 4 only late) keeps both. */
    @Test
    public void ejectPairKeepsAShipmentWhosePartnerCannotBeEjected() throws ClassNotFoundException {
        Problem prob = problem();
        Table<Integer, Integer, Cost> costs = new Euclidean().getCostMatrix(prob);
        // Only the 0 -> 4 entry changes: it takes 2000 time units, past 4's due time of 1000.
        // Without 5 and 6, w would start with 0 -> 4 and be late.
        costs.put(0, 4, new Cost(2, 2000));
        prob.setCostMatrix(costs);
        Solution solu = routes(prob, List.of(2, 1), List.of(5, 6, 4, 3));

        EjectPair eject = new EjectPair(null);
        eject.execute(new Object[]{solu, new int[]{5}});
        assertEquals(List.of(5, 6, 4, 3), solu.getRoute(1).getCustomerList());
        assertConsistent(solu);

        // as ROF empties a route customer by customer: the shipment alone on w leaves with 6, and 5 stays out
        solu = routes(prob, List.of(2, 1, 3, 4), List.of(5, 6));
        eject.execute(new Object[]{solu, new int[]{6}});
        // 5 already left together with 6, so ejecting it again must change nothing.
        eject.execute(new Object[]{solu, new int[]{5}});
        // The route emptied by the ejection is dropped rather than kept empty.
        assertEquals(1, solu.numOfRoutes());
        assertEquals(-1, solu.getInfo(5).getrID());
        assertConsistent(solu);
    }

    @Test
    public void movesWithTwoEndDepotsUseTheDepotTheCustomersEndAt() throws ClassNotFoundException {
        Problem prob = twoDepots();
        // w: 0 -> 1 -> 2 -> 8 arrives at 12; with 3 and 4 appended at 22, after the due time 15 of depot 8
        assertFalse(new ConcatenateCustomers(null).evaluate(routes(prob, "w", new Integer[]{1, 2}, new Integer[]{3, 4}),
                new int[]{0, 1}));
        // On w the order 1, 2, 7 reaches 7 at 6, leaves at 7, and reaches depot 8 at 13, which is
        // within 15.
        assertMove(new ConcatenateCustomers(null), routes(prob, "w", new Integer[]{1, 2}, new Integer[]{7}), 0, 1);
        // v takes over 7 and the end depot 8 of w
        assertMove(new Concatenate(null), routes(prob, "w", new Integer[]{7}, new Integer[]{1, 2}), 1, 0);

        // w: 0 -> 3 -> 1 -> 8 arrives at 14, reversed to 0 -> 1 -> 3 -> 8 at 16, after the due time
        assertFalse(new ReverseRouteCustomers(null).evaluate(routes(prob, "w", new Integer[]{3, 1}), new int[]{0}));
        // This route starts late (it reaches 8 at 16), and the reversal to 3, 1 reaches it at 14,
        // so the move is accepted.
        assertMove(new ReverseRouteCustomers(null), routes(prob, "w", new Integer[]{1, 3}), 0);
        // w reversed leaves from depot 8
        assertMove(new ReverseRoute(null), routes(prob, "w", new Integer[]{1, 3}), 0);

        // w keeps 1 and ends at 0; v takes 2 to depot 8, at 14
        assertMove(new SwapEnd(null), routes(prob, "w", new Integer[]{1, 2}, new Integer[]{3, 4}), 1, 3);
    }

    @Test
    public void movesToAnotherRouteTimeItWithItsOwnVehicle() throws ClassNotFoundException {
        Problem prob = problem();
        // customer 9 at the place of 4; w serves a customer at the place of the last in half a time unit
        prob.getNodes().put(9, new TimeWindowNode(9, new Address("a9", null, -2, 0), new double[1], new double[]{1},
                new double[]{0}, new double[]{1000}, 1, -1, 9, 0, null));
        prob.getCustomers().add(9);
        prob.updateProperty();
        prob.getConfiguration().setConsolidation(true);
        prob.getVehicle("w").setServiceTimeSameLoc(0.5);

        // Route 0 is w with 3, 4, 9 and route 1 is v. The cost check only holds if the customer
        // that moves is timed with the settings of the vehicle it moves to.
        assertMove(new Postsert(null), routes(prob, "w", new Integer[]{3, 4, 9}, new Integer[]{1, 2}), 1, 3);
        assertMove(new Presert(null), routes(prob, "w", new Integer[]{3, 4, 9}, new Integer[]{1, 2}), 1, 4);
        assertMove(new TwoPoint(null), routes(prob, "w", new Integer[]{3, 4, 9}, new Integer[]{1, 2}), 1, 3);
    }

    @Test
    public void pickupsAndDeliveriesKeepTheirLoads() throws ClassNotFoundException {
        Problem prob = problem();
        // reversing 5 and 1 keeps pickup 5 before its delivery 6
        assertMove(new Flip(null), routes(prob, "v", new Integer[]{5, 1, 6}), 5, 1);
        // reversing the whole route would deliver 6 before its pickup
        assertFalse(new ReverseRouteCustomers(null).evaluate(routes(prob, "v", new Integer[]{5, 1, 6}), new int[]{0}));
        // delivery 6 moved to the route of 3 lowers that route's load
        assertMove(new Postsert(null), routes(prob, "v", new Integer[]{5, 6}, new Integer[]{3}), 6, 3);
        assertMove(new Presert(null), routes(prob, "v", new Integer[]{5, 6}, new Integer[]{3}), 6, 3);
    }
}
