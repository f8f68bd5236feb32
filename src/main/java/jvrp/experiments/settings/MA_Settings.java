/*
 * Configures an MA algorithm with four input parameters drawn from fields: population size,
 * generation count, epsilon and a maximum running time. The map form of configure overwrites only
 * the fields whose keys are present, then calls configure(), so overrides persist on the object
 * and carry into later calls.
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.ma.MA;
import jvrp.util.JMException;

public class MA_Settings extends Settings {

    private String solutionType_ = "TimeWindow"; 
    private int populationSize = 4;
    private int generation = 5;
    private double epsilon = 0.1;
    /**
     * Defaults to the largest double when no running-time limit is supplied.
     */
    private double maxRunningTime = Double.MAX_VALUE;

	/**
	 * Constructor
	 * Creates MA settings for the problem loaded from the given directory
	 */
	public MA_Settings(String directory) {
		super(directory);
		// Replaces any problem the parent constructor stored with one read again from the same
		// directory.
		problem = new Problem(directory);
	} // MA_Settings

	/**
	 * Constructor
	 * Creates MA settings for a given problem
	 * @param problem The problem to solve
	 */
	public MA_Settings(Problem problem) {
	  super(problem);
	} // MA_Settings
	
	@Override
	public Algorithm configure() throws JMException {
		Algorithm algorithm;
		algorithm = new MA(problem);
        algorithm.setInputParameter("populationSize", populationSize);
        algorithm.setInputParameter("generation", generation);
        algorithm.setInputParameter("epsilon", epsilon);
        algorithm.setInputParameter("maxRunningTime", maxRunningTime);
		return algorithm;
	} // configure

	@Override
	public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		if (settings != null) {
            // Values are cast, not converted: populationSize must be an Integer, so a Long 4 would
            // throw ClassCastException.
            if (settings.containsKey("populationSize")) {
                populationSize = ((Integer) settings.get("populationSize"));
            }
            if (settings.containsKey("generation")) {
                generation = ((Integer) settings.get("generation"));
            }
            if (settings.containsKey("epsilon")) {
                epsilon = ((Double) settings.get("epsilon"));
            }
            if (settings.containsKey("maxRunningTime")) {
                maxRunningTime = ((Double) settings.get("maxRunningTime"));
            }
            // Read even when the key is absent, setting the front file to null.
            this.paretoFrontFile = (String) settings.get("paretoFrontFile_");
		} 
		return configure();

	}//configure

} // MA_Settings
