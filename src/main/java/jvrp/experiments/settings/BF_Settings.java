/*
 * Builds a BF algorithm for a problem with no input parameters or operators; the map form of
 * configure only records the Pareto front file and then delegates to configure().
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.bf.BF;
import jvrp.util.JMException;

public class BF_Settings extends Settings {

    private String solutionType = "TimeWindow";

    public BF_Settings(String directory) {
        super(directory);
        // Reloads the problem from the directory after the parent constructor runs, replacing any
        // problem it stored.
        problem = new Problem(directory);
    }

    public BF_Settings(Problem problem) {
        super(problem);
    }

    @Override
    public Algorithm configure() throws JMException {
        Algorithm algorithm;
        algorithm = new BF(problem);
        return algorithm;
    }

    @Override
    public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        if (settings != null) {
            // HashMap.get gives null for a missing key, so a map without this key clears any
            // earlier front file.
            paretoFrontFile = (String) settings.get("paretoFrontFile_");
        }
        return configure();
    }
}
