package jvrp.experiments;

import java.util.HashMap;
import java.util.Properties;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.util.JMException;

/**
 * Base class for the settings used to configure an algorithm
 */
public abstract class Settings {

    /**
	 * Defines the problem to solve
	 */
	protected Problem problem;

    protected String directory;

    protected String paretoFrontFile;

    public Settings() {} // Settings

	public Settings(Problem problem) {
        this.problem = problem;
    } // Settings

    public Settings(String directory) {
        this.directory = directory;
    }

    public abstract Algorithm configure() throws JMException;

    public Algorithm configure(Properties configuration) throws JMException {
        return null;
    } // configure

    public Algorithm configure(HashMap settings) throws JMException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
        if (settings != null) {
            paretoFrontFile = (String) settings.get("paretoFrontFile_");
        }
        return configure();
    } // configure

    /**
     * Setter of the problem to solve
     * 
     * @param problem Instance
     */
    void setProblem(Problem problem) {
        this.problem = problem;
    }
    
    /**
     * Getter of the problem to solve.
     * 
     * @return the problem
     */
    Problem getProblem() {
        return problem;
    }
} // Settings
