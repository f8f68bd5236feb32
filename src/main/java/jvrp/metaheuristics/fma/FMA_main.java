/*
 * Runs FMA once on a benchmark time-window instance read from a path relative to the working
 * directory. It sets a population of 4, 5 generations and epsilon 0.1, registers six local-search
 * operators, then logs the algorithm, the first solution in the result and the elapsed seconds.
 */
package jvrp.metaheuristics.fma;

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

public class FMA_main {
    private static final Logger LOG = LoggerFactory.getLogger(FMA_main.class.getName());
	
	public static void main(String[] args) throws JMException, SecurityException, IOException,
			ClassNotFoundException {
		// Default configuration of FMA
		
		Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow;
		int populationSize = 4;
		int maxIteration = 5;
		double epsilon_ = 0.1;
			
		String directory = "../DATA/benchmark/vrptw/solomon_100/R110.xml";
		Problem problem	= new Problem(directory, solutionType_);		
		
		Algorithm algorithm = new FMA(problem);
		
		Operator twoPoint = new TwoPoint(null);
		Operator twoOpt = new TwoOptCustomers(null);		
		Operator presert = new Presert(null);
		Operator postsert = new Postsert(null);		
		Operator eject = new Eject(null);
		Operator inject = new InjectAft(null);		
		
		algorithm.setInputParameter("populationSize", populationSize);
		// maxIteration is stored under the key "generation", which execute reads as its generation
		// count.
		algorithm.setInputParameter("generation", maxIteration);
		// Double.MAX_VALUE means the minutes check in execute never breaks.
		algorithm.setInputParameter("maxRunningTime", Double.MAX_VALUE);
		// Boxed as Double, matching the cast in execute.
		algorithm.setInputParameter("epsilon", epsilon_);
		
		algorithm.addOperator("twoPoint", twoPoint);
		algorithm.addOperator("twoOpt", twoOpt);
		algorithm.addOperator("presert", presert);
		algorithm.addOperator("postsert", postsert);
		algorithm.addOperator("eject", eject);
		algorithm.addOperator("inject", inject);
		
		SolutionSet population;
		long initTime	= System.currentTimeMillis();		
		population = algorithm.execute();
		// Measured in milliseconds and logged in seconds by dividing by 1000.0.
		long estimatedTime	= System.currentTimeMillis() - initTime;
		
		LOG.debug(algorithm.toString());
		LOG.debug(population.get(0).toString());
		LOG.debug("Total execution time: {}s", estimatedTime / 1000.0);
	} // main
}
