/*
 * Configures a CW algorithm for a problem: three weights and a neighbor-search flag are passed as
 * input parameters, and two local-search operators are registered under fixed names.
 */
package jvrp.experiments.settings;

import jvrp.core.Algorithm;
import jvrp.core.Operator;
import jvrp.core.Problem;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.clarkeWright.CW;
import jvrp.operators.localSearch.ConcatenateCustomers;
import jvrp.operators.localSearch.ReverseRouteCustomers;
import jvrp.util.JMException;

public class CW_Settings extends Settings {

    private String solutionType = "TimeWindow"; 
    private double weight1 = 0.2;
    private double weight2 = 0.6;
    /**
     * Derived as the remainder so the three weights sum to 1; with 0.2 and 0.6 it comes to about
     * 0.2. It depends on weight1 and weight2 being initialised first, which their declaration
     * order ensures.
     */
    private double weight3 = 1-weight1-weight2;
    private boolean findNewNeighbor = false;

	public CW_Settings(String directory) {
		super(directory);
		problem = new Problem(directory);
	} // CW_Settings

	public CW_Settings(Problem problem) {
	  super(problem);
	} // CW_Settings
	
	@Override
	public Algorithm configure() throws JMException {
        Algorithm algorithm;
        algorithm = new CW(problem);
        // New operator instances are created on every configure call, so each returned algorithm
        // gets its own.
        Operator concatenate = new ConcatenateCustomers(null);
        Operator reverseRoute = new ReverseRouteCustomers(null);
        algorithm.setInputParameter("weight1", weight1);
        algorithm.setInputParameter("weight2", weight2);
        algorithm.setInputParameter("weight3", weight3);
        algorithm.setInputParameter("findNewNeighbor", findNewNeighbor);
        algorithm.addOperator("concatenate", concatenate);
        algorithm.addOperator("reverseRoute", reverseRoute);
        return algorithm;
	} // configure

} // CW_Settings
