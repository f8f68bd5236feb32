/*
 * Loads a time-window routing instance from an XML file, configures ROF with tuning values and six
 * named local-search operators, runs it once, and logs the algorithm, its single solution and the
 * elapsed time.
 */
package jvrp.metaheuristics.rof;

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

/**
 * Runs the ROF algorithm on a benchmark instance.
 */
public class ROF_main {
	private static final Logger LOG = LoggerFactory.getLogger(ROF_main.class.getName());

	
	public static void main(String[] args) throws JMException, SecurityException, IOException, ClassNotFoundException {
	    Constants.solutionType solutionType_ = Constants.solutionType.TimeWindow;
	    
	    int reduceVehIter_, intensity_, maxStuck_, maxPerturbs_;
	    double epsilon_;

		reduceVehIter_ = 3;
		intensity_ = 20;
		maxStuck_ = 5;
		maxPerturbs_ = 2;
		epsilon_ = 0.1; // deviation from the best incumbent
		String directory;

		directory = "../DATA/benchmark/vrptw/solomon_100/R110.xml";

		/* --- CREATE THE PROBLEM TO SOLVE --- */
		Problem problem = new Problem(directory, solutionType_);

		/* ---- CREATE THE ALGORITHM ---- */
		Algorithm algorithm = new ROF(problem);

		Operator twoPoint = new TwoPoint(null);
		Operator twoOpt = new TwoOptCustomers(null);
		Operator presert = new Presert(null);
		Operator postsert = new Postsert(null);
		Operator eject = new Eject(null);
		Operator inject = new InjectAft(null);

		// These keys must match the ones ROF.initialize reads; a missing key gives null, and
		// unboxing it there throws a NullPointerException.
		algorithm.setInputParameter("reduceVehIter", reduceVehIter_);
		algorithm.setInputParameter("intensity", intensity_);
		algorithm.setInputParameter("maxStuck", maxStuck_);
		algorithm.setInputParameter("maxPerturbs", maxPerturbs_);
		algorithm.setInputParameter("epsilon", epsilon_);
		// True selects RecordToRecord as the cost-saving step; false would select EjectInject.
		algorithm.setInputParameter("useRecordToRecord", true);
		// With no practical limit, elapsed minutes never exceed this, so ROF processes every
		// priority level.
		algorithm.setInputParameter("maxRunningTime", Double.MAX_VALUE);

		algorithm.addOperator("twoPoint", twoPoint);
		algorithm.addOperator("twoOpt", twoOpt);
		algorithm.addOperator("presert", presert);
		algorithm.addOperator("postsert", postsert);
		algorithm.addOperator("eject", eject);
		algorithm.addOperator("inject", inject);

		/* ---- EXECUTE THE ALGORITHM ---- */
		long initTime = System.currentTimeMillis();

		// Execute calls initialize itself, so every parameter above must be set before this call;
		// ROF returns a set holding exactly one solution.
		SolutionSet population = algorithm.execute();

		long estimatedTime = System.currentTimeMillis() - initTime;

		LOG.debug(algorithm.toString());
		LOG.debug(population.get(0).toString());
		// Dividing milliseconds by 1000.0 keeps the fraction, e.g. 2345 ms logs as 2.345s.
		LOG.debug("Total execution time: {}s", estimatedTime / 1000.0);
	}
}
