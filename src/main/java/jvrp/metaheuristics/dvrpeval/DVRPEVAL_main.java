package jvrp.metaheuristics.dvrpeval;

import java.io.IOException;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.experiments.settings.ROF_Settings;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.Constants;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for testing DVRPEVAL
 *
 * @see Algorithm
 */
public class DVRPEVAL_main {

    private static final Logger LOG = LoggerFactory.getLogger(DVRPEVAL_main.class.getName());

    /**
     * @param args Command line arguments (not used).
     * @throws SecurityException
     * @throws ClassNotFoundException
     * @throws jvrp.util.JMException
     * @throws java.io.IOException
     * @see DVRPEVAL
     */
    public static void main(String[] args) throws JMException, SecurityException, IOException, ClassNotFoundException {

        Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow;
        String directory = "../DATA/benchmark/vrptw/solomon_25/C208.xml";
        Problem problem = new Problem(directory, solutionType_);

        Algorithm algorithm = new DVRPEVAL(problem);
        LocalSearchPair ejectPair = new EjectPair(null);

        algorithm.addOperator("ejectPair", ejectPair);

        // The current solution: ROF's, with the first customer not yet served (the new order)
        Solution solution = new ROF_Settings(problem).configure().execute().get(0);
        // Ejecting the first customer leaves it unserved in the solution, so the algorithm has an
        // open order to place. This must happen before the solution is passed in as the "solution"
        // parameter.
        ejectPair.execute(new Object[]{solution, new int[]{problem.getCustomers().get(0)}});
        algorithm.setInputParameter("solution", solution);

        // Execute the Algorithm
        long initTime = System.currentTimeMillis();
        SolutionSet population = algorithm.execute();
        // Wall-clock milliseconds; divided by 1000.0 below, so 1500 ms logs as 1.5s.
        long estimatedTime = System.currentTimeMillis() - initTime;

        // Result messages
        LOG.debug(algorithm.toString());
        // Only the first member of the returned set is logged.
        LOG.debug(population.get(0).toString());
        LOG.debug("Total execution time: {}s", estimatedTime / 1000.0);
    }//main
} // DVRPEVAL_main
