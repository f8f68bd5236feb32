/*
 * Configures a CMA algorithm whose population size, generation count, epsilon and maximum running
 * time come from fields. configure(HashMap) overwrites the fields for the keys present and then
 * delegates to configure(), so those overrides stay on this object and carry into later calls.
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.cma.CMA;
import jvrp.util.JMException;

public class CMA_Settings extends Settings {

    private String solutionType_ = "TimeWindow"; 
    private int populationSize = 4;
    private int generation = 5;
    private double epsilon = 0.1;
    /**
     * The largest double is the default when no running-time limit is supplied.
     */
    private double maxRunningTime = Double.MAX_VALUE;

	/**
	 * Constructor
	 * Creates CMA settings for the problem loaded from the given directory
	 */
	public CMA_Settings(String directory) {
		super(directory);
		// Overrides any problem the parent constructor stored by loading it again from the
		// directory.
		problem = new Problem(directory);
	} // CMA_Settings

	/**
	 * Constructor
	 * Creates CMA settings for a given problem
	 * @param problem The problem to solve
	 */
	public CMA_Settings(Problem problem) {
	  super(problem);
	} // CMA_Settings
	

	@Override
	public Algorithm configure() throws JMException {
		Algorithm algorithm;
		algorithm = new CMA(problem);
		algorithm.setInputParameter("populationSize", populationSize);
		algorithm.setInputParameter("generation", generation);
		algorithm.setInputParameter("epsilon", epsilon);
		algorithm.setInputParameter("maxRunningTime", maxRunningTime);
		return algorithm;
	} // configure

	@Override
	public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		if (settings != null) {
      // Absent keys keep their current value; present ones must hold the exact boxed type being
      // cast, so a Double 10.0 under generation throws ClassCastException.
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
      // Assigned even when the key is absent, which sets the front file to null.
      this.paretoFrontFile = (String) settings.get("paretoFrontFile_");
		} 
		return configure();

	}//configure
} // CMA_Settings
