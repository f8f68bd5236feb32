/*
 * Base for runnable algorithms. A subclass implements execute over the shared problem and reads
 * its settings from a parameter map and its operators from an operator map, both keyed by name.
 * Putting under an existing name replaces the previous value, and looking up an absent name
 * returns null.
 */
package jvrp.core;

import java.util.HashMap;
import java.util.Map;

import jvrp.util.JMException;

/**
 * Base of the algorithms: the problem, a name, the input parameters and the
 * operators, both by name.
 */
public abstract class Algorithm {
    protected Problem problem;
    protected String name;
    /**
     * Preprocess may add entries here after configure, copying in its own map in dvrp mode 3.
     */
    protected HashMap<String, Object> inputParameters = new HashMap<>();
    private final Map<String, Operator> operators = new HashMap<>();

    public Algorithm(Problem problem) {
        this.problem = problem;
    }

    public abstract SolutionSet execute() throws JMException, ClassNotFoundException;

    public void setInputParameter(String name, Object value) {
        inputParameters.put(name, value);
    }

    public Object getInputParameter(String name) {
        return inputParameters.get(name);
    }

    public void addOperator(String name, Operator operator) {
        operators.put(name, operator);
    }

    public Operator getOperator(String name) {
        return operators.get(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Prints only the parameter and operator names, not their values.
        return String.format("%s %s %s", name, inputParameters.keySet(), operators.keySet());
    }
}
