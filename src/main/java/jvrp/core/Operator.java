/*
 * Base for operators. A subclass implements execute, and executeInfo wraps it to time the call on
 * a stopwatch and then count it. A call that throws leaves count unchanged.
 */
package jvrp.core;

import com.graphhopper.util.StopWatch;

import java.util.HashMap;

import jvrp.util.JMException;

/**
 * Base of the operators, with their execution statistics.
 */
public abstract class Operator {
    protected String name;
    protected int count;
    protected StopWatch stopwatch;

    /**
     * The parameters map is not read here; subclasses set name themselves.
     */
    public Operator(HashMap<String, Object> parameters) {
        this.count = 0;
        this.stopwatch = new StopWatch();
    }

    public abstract Object execute(Object object) throws JMException;

    public Object executeInfo(Object object) throws JMException {
        stopwatch.start();
        Object result = execute(object);
        stopwatch.stop();
        count++;
        return result;
    }

    public String getName() {
        return name;
    }
}
