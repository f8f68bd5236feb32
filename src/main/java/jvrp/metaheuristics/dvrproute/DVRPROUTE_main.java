/*
 * Runs DVRPROUTE once on a time-window benchmark file and logs the algorithm, its first result and
 * the wall-clock time. No "solution" input parameter is set here, so execute logs its empty-input
 * error and calls ROF without pinning any customer to a vehicle.
 */
package jvrp.metaheuristics.dvrproute;

import java.io.IOException;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.SolutionSet;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.Constants;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for testing DVRPROUTE
 *
 * @see Algorithm
 */
public class DVRPROUTE_main {

    private static final Logger LOG = LoggerFactory.getLogger(DVRPROUTE_main.class.getName());

    /**
     * @param args Command line arguments (not used).
     * @throws SecurityException
     * @throws ClassNotFoundException
     * @throws jvrp.util.JMException
     * @throws java.io.IOException
     * @see DVRPROUTE
     */
    public static void main(String[] args) throws JMException, SecurityException, IOException, ClassNotFoundException {

        Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow;
        String directory = "../DATA/benchmark/vrptw/solomon_25/C208.xml";
        // The path is relative, so it resolves against the directory the program is launched from.
        Problem problem = new Problem(directory, solutionType_);

        Algorithm algorithm = new DVRPROUTE(problem);
        LocalSearchPair ejectPair = new EjectPair(null);

        algorithm.addOperator("ejectPair", ejectPair);

        // Execute the Algorithm
        long initTime = System.currentTimeMillis();
        SolutionSet population = algorithm.execute();
        // Milliseconds; the last log line divides by 1000.0, so 2350 ms prints as 2.35s.
        long estimatedTime = System.currentTimeMillis() - initTime;

        // Result messages
        LOG.debug(algorithm.toString());
        LOG.debug(population.get(0).toString());
        LOG.debug("Total execution time: {}s", estimatedTime / 1000.0);
    }//main
} // DVRPROUTE_main
