/*
 * Configures and runs the savings heuristic once on an XML problem read with the OSM map type. It
 * registers the parameters and operators that CW looks up by name, then logs the algorithm, the
 * resulting solution and the elapsed time.
 */
package jvrp.metaheuristics.clarkeWright;

import java.io.IOException;

import jvrp.core.Algorithm;
import jvrp.core.Operator;
import jvrp.core.Problem;
import jvrp.core.SolutionSet;
import jvrp.operators.localSearch.Concatenate;
import jvrp.operators.localSearch.ReverseRoute;
import jvrp.util.Constants;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CW_main {

    /* Logger object */
    private static final Logger LOG = LoggerFactory.getLogger(CW_main.class.getName());
          
    public static void main(String[] args) throws JMException, SecurityException, IOException, ClassNotFoundException {
        
        Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow;
        
        double weight1_ = 0.2;
        double weight2_ = 0.6;
        // The third weight takes the remainder so the three sum to 1; with these values it is
        // about 0.2.
        double weight3_ = 1 - weight1_ - weight2_;
        // With this set to false, CW ignores the weights and uses plain distances with the
        // problem's own neighbor lists.
        boolean findNewNeighbor_ = false;
        
        String directory = "DATA/real/generate.xml";
        Problem problem = new Problem(directory, Constants.mapType.OSM, solutionType_);
        
        Algorithm algorithm = new CW(problem);
        
        Operator concatenate = new Concatenate(null);
        Operator reverseRoute = new ReverseRoute(null);
        
        // Keys must match the strings CW.initialize reads: weight1 to weight3, findNewNeighbor,
        // concatenate and reverseRoute.
        algorithm.setInputParameter("weight1", weight1_);
        algorithm.setInputParameter("weight2", weight2_);
        algorithm.setInputParameter("weight3", weight3_);
        algorithm.setInputParameter("findNewNeighbor", findNewNeighbor_);
        algorithm.addOperator("concatenate", concatenate);
        algorithm.addOperator("reverseRoute", reverseRoute);
      
        long initTime = System.currentTimeMillis();
        SolutionSet population = algorithm.execute();
        long estimatedTime = System.currentTimeMillis() - initTime;      
               
        LOG.debug(algorithm.toString());
        LOG.debug(population.get(0).toString());

        LOG.debug("Total execution time: {}s", estimatedTime/1000.0);
    }
}
