/*
 * Configures a DVRPEVAL algorithm with one input parameter, a Solution that defaults to null and
 * can be supplied through the settings map under the key solution; the map also sets the Pareto
 * front file.
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.dvrpeval.DVRPEVAL;
import jvrp.util.JMException;

public class DVRPEVAL_Settings extends Settings {

    private String solutionType = "TimeWindow"; 
    /**
     * Stays null until a map with a solution key is passed, and is then kept for later configure()
     * calls.
     */
    private Solution solu = null;

	public DVRPEVAL_Settings(String directory) {
		super(directory);
		problem = new Problem(directory);
	} // DVRPEVAL_Settings

	public DVRPEVAL_Settings(Problem problem) {
	  super(problem);
	} // DVRPEVAL_Settings
	
	@Override
	public Algorithm configure() throws JMException {
        Algorithm algorithm;
        algorithm = new DVRPEVAL(problem);
        algorithm.setInputParameter("solution", solu);
        return algorithm;
	} // configure

	@Override
	public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		if (settings != null) {
            if (settings.containsKey("solution")) {
                solu = (Solution) settings.get("solution");
            }
            // Read even when the key is absent, which sets the front file to null.
            this.paretoFrontFile = (String) settings.get("paretoFrontFile_");
		} 
		return configure();

	}//configure
} // DVRPEVAL_Settings
