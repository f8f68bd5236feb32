/*
 * Runs annealing for five different orders of six customers on a line through a two-thread
 * MultithreadedAnnealing, and checks that each result still serves all six and costs the same as
 * the straight order 1..6, the shortest on the line.
 */
package jvrp.util.parallel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jvrp.core.Problem;
import jvrp.core.ProblemTest;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.util.Fleet;
import jvrp.util.Utils;

import org.junit.Test;

public class MultithreadedAnnealingTest {

    /** ProblemTest.line with customers 1..6 at x = 1..6, one vehicle. */
    static Problem line() {
        double[][] customers = new double[6][];
        for (int i = 0; i < customers.length; i++) {
            customers[i] = new double[]{i + 1, 0, 1000};
        }
        return ProblemTest.line(10, customers);
    }

    /** A solution as Fleet initialises it, with the customers routed in the given order. */
    static Solution route(Problem prob, Integer... order) throws ClassNotFoundException {
        Solution solu = new Solution(prob);
        new Fleet(prob).initialAuxiliary(solu);
        solu.getRouteList().add(new Route(new ArrayList<>(Arrays.asList(order)), prob.getVehicle("v"), null));
        prob.evaluate(solu);
        return solu;
    }

    @Test
    public void fiveTasksOnTwoThreadsGiveFiveResultsEachAsShortAsOneToSix() throws Exception {
        Problem prob = line();
        Integer[][] orders = {{6, 1, 5, 2, 4, 3}, {1, 2, 3, 4, 5, 6}, {2, 4, 6, 1, 3, 5}, {3, 2, 1, 6, 5, 4},
            {1, 6, 2, 5, 3, 4}};
        IParallelAnnealing pool = new MultithreadedAnnealing(2);
        // The evaluator starts before tasks are queued, and stopEvaluator runs only after
        // parallelEvaluation has returned all results.
        pool.startEvaluator(new AnnealingThread());
        List<Double> start = new ArrayList<>();
        for (int i = 0; i < orders.length; i++) {
            Solution solu = route(prob, orders[i]);
            start.add(Utils.getCost(solu));
            pool.addTaskForEvaluation(i, solu, 0, 0.1, false);
        }
        List<Solution> results = pool.parallelEvaluation();
        pool.stopEvaluator();

        // 1..6 (the second start) is the shortest route on the line; every task reaches its cost
        assertEquals(orders.length, results.size());
        for (int i = 0; i < orders.length; i++) {
            assertEquals(6, results.get(i).numOfCustomers());
            // The expected cost is start.get(1), the cost of order 1..6; the message names the
            // failing task by index.
            assertEquals(i + ": " + Utils.getCost(results.get(i)), start.get(1), Utils.getCost(results.get(i)), 1e-9);
        }
    }
}
