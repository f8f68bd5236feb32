/*
 * Configures a DVRPROUTE algorithm from a Solution held in a field plus an EjectPair operator
 * registered as ejectPair, the same setup as DVRPNN with a different algorithm class. The solution
 * is null until configure(HashMap) supplies one under the key solution.
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.dvrproute.DVRPROUTE;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.JMException;

public class DVRPROUTE_Settings extends Settings {

    private String solutionType = "TimeWindow"; 
    private Solution solu = null;

	public DVRPROUTE_Settings(String directory) {
		super(directory);
		problem = new Problem(directory);
	} // DVRPROUTE_Settings

	public DVRPROUTE_Settings(Problem problem) {
	  super(problem);
	} // DVRPROUTE_Settings
	
	@Override
	public Algorithm configure() throws JMException {
        Algorithm algorithm;
        algorithm = new DVRPROUTE(problem);
        LocalSearchPair ejectPair = new EjectPair(null);
        // solu is still null here when configure() is called directly and no map has supplied a
        // solution.
        algorithm.setInputParameter("solution", solu);
        algorithm.addOperator("ejectPair", ejectPair);
        return algorithm;
	} // configure

	@Override
	public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		if (settings != null) {
            if (settings.containsKey("solution")) {
                solu = (Solution) settings.get("solution");
            }
            // Assigned unconditionally, so an absent key resets the front file to null.
            this.paretoFrontFile = (String) settings.get("paretoFrontFile_");
		} 
		return configure();

	}//configure
} // DVRPROUTE_Settings
