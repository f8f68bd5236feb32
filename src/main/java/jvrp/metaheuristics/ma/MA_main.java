/*
 * Runs the algorithm once on a time-window benchmark instance loaded from a relative XML path. It
 * sets the run parameters and registers six local search operators under fixed names. It then logs
 * the result and the elapsed time.
 */
package jvrp.metaheuristics.ma;

import java.io.IOException;

import jvrp.core.Algorithm;
import jvrp.core.Operator;
import jvrp.core.Problem;
import jvrp.core.SolutionSet;
import jvrp.operators.localSearch.Eject;
import jvrp.operators.localSearch.InjectAft;
import jvrp.operators.localSearch.Postsert;
import jvrp.operators.localSearch.Presert;
import jvrp.operators.localSearch.TwoOptCustomers;
import jvrp.operators.localSearch.TwoPoint;
import jvrp.util.Constants;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MA_main {
	
	private static final Logger LOG = LoggerFactory.getLogger(MA_main.class.getName());
	
	public static void main(String[] args) throws JMException, SecurityException,
				IOException, ClassNotFoundException {
        Algorithm algorithm;

        Operator twoPoint;
        Operator twoOpt;
        Operator presert;
        Operator postsert;
        
        Operator eject;
        Operator inject;

        Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow; 
        
        // MA replaces this value with the configured thread count.
        int populationSize = 4;
        // Passed as "generation", so at most 5 generations run, and the progress log counts up to
        // 500.
        int maxIteration = 5;
        
        double epsilon_ = 0.1;
        
        // Resolved against the working directory, so the program must be started where this
        // relative path exists.
        String directory = "../DATA/benchmark/vrptw/solomon_100/R110.xml";
        
        Problem problem = new Problem(directory, solutionType_);
        
        algorithm = new MA(problem);

		twoPoint = new TwoPoint(null);
		twoOpt = new TwoOptCustomers(null);
		presert = new Presert(null);
		postsert = new Postsert(null);
        
		eject = new Eject(null);
		inject = new InjectAft(null);
		
		algorithm.setInputParameter("populationSize", populationSize);
		algorithm.setInputParameter("generation", maxIteration);
		// Read as minutes, so this effectively disables the time limit and only the generation
		// count ends the run.
		algorithm.setInputParameter("maxRunningTime", Double.MAX_VALUE);
		algorithm.setInputParameter("epsilon", epsilon_);
		
		 // Add the operators to the algorithm
        algorithm.addOperator("twoPoint",twoPoint);
        algorithm.addOperator("twoOpt",twoOpt);
        algorithm.addOperator("presert",presert);
        algorithm.addOperator("postsert",postsert);
        
        algorithm.addOperator("eject",eject);
        algorithm.addOperator("inject",inject);
		
        long initTime = System.currentTimeMillis();
        // The returned set holds a single solution, which is why only index 0 is logged.
        SolutionSet population  = algorithm.execute();
        long estimatedTime = System.currentTimeMillis() - initTime;        
        
        LOG.debug(algorithm.toString());
        LOG.debug(population.get(0).toString());
        // Elapsed milliseconds divided by 1000.0 to print seconds with a fraction.
        LOG.debug("Total execution time: {}s", estimatedTime/1000.0);
	}

}
