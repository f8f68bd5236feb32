/*
 * Configures a DVRPNN algorithm with a starting Solution as its only input parameter and an
 * EjectPair operator registered as ejectPair. configure(HashMap) stores a supplied solution in a
 * field before delegating, so it also applies to later configure() calls.
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.dvrpnn.DVRPNN;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.JMException;

public class DVRPNN_Settings extends Settings {

    private String solutionType = "TimeWindow"; 
    private Solution solu = null;

	public DVRPNN_Settings(String directory) {
		super(directory);
		problem = new Problem(directory);
	} // DVRPNN_Settings

	public DVRPNN_Settings(Problem problem) {
	  super(problem);
	} // DVRPNN_Settings
	
	@Override
	public Algorithm configure() throws JMException {
        Algorithm algorithm;
        algorithm = new DVRPNN(problem);
        // A new EjectPair is created on each call, so each returned algorithm gets its own
        // operator.
        LocalSearchPair ejectPair = new EjectPair(null);
        algorithm.setInputParameter("solution", solu);
        algorithm.addOperator("ejectPair", ejectPair);
        return algorithm;
	} // configure

	@Override
	public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		if (settings != null) {
            // Without this key the previous solution, initially null, is passed on.
            if (settings.containsKey("solution")) {
                solu = (Solution) settings.get("solution");
            }
            this.paretoFrontFile = (String) settings.get("paretoFrontFile_");
		} 
		return configure();

	}//configure
} // DVRPNN_Settings
