/*
 * Runs the brute-force search once on a single time-window benchmark instance and logs the
 * algorithm, the returned solution and the elapsed wall-clock time.
 */
package jvrp.metaheuristics.bf;

import java.io.IOException;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.SolutionSet;
import jvrp.util.Constants;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BF_main {

    /* Logger object */
    private static final Logger LOG = LoggerFactory.getLogger(BF_main.class.getName());
          
    public static void main(String[] args) throws JMException, SecurityException, IOException, ClassNotFoundException {      

        Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow;       
        // Relative path, resolved against the working directory the program is started from.
        String directory = "../DATA/benchmark/vrptw/solomon_25/C208.xml"; 
        Problem problem = new Problem(directory, solutionType_);
      
        Algorithm algorithm = new BF(problem);  
      
        long initTime = System.currentTimeMillis();
        SolutionSet population = algorithm.execute();
        // Wall-clock milliseconds, divided by 1000.0 for the log, so 2500 ms is reported as 2.5s.
        long estimatedTime = System.currentTimeMillis() - initTime;      
               
        LOG.debug(algorithm.toString());
        LOG.debug(population.get(0).toString());

        LOG.debug("Total execution time: {}s", estimatedTime/1000.0);
    }
}
