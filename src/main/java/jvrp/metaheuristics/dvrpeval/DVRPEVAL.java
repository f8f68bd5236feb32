/*
 * Evaluates one caller-supplied routing solution without searching. execute first builds a fresh
 * Fleet from the problem, then reads the "solution" input parameter. If that parameter is present,
 * it prepares the solution's auxiliary data from the fleet, evaluates it with the problem,
 * validates it and records its time through Utils. Either way it returns a one-slot SolutionSet
 * built around that parameter.
 */
package jvrp.metaheuristics.dvrpeval;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a basic dynamic vrp solver that only evaluates the input
 * solution
 */
public class DVRPEVAL extends Algorithm {

    private static final Logger LOG = LoggerFactory.getLogger(DVRPEVAL.class.getName());
    private Fleet fleet;

    public DVRPEVAL(Problem problem) {
        super(problem);
        name = "DVRP-evaluate";
    }

    public void initialize() throws ClassNotFoundException, JMException {
        fleet = new Fleet(problem);
    }

    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException {
        // The fleet is rebuilt on every run, so each evaluation starts from a new Fleet.
        initialize();

        Solution solu = (Solution) getInputParameter("solution");

        if (solu == null) {
            LOG.error("The input solution is empty");
        } else {
            fleet.initialAuxiliary(solu);
            problem.evaluate(solu);
            solu.validate();
            Utils.getRelativeTime(solu);
        }

        // Return a solutionSet holding the evaluated solution.
        SolutionSet solus = new SolutionSet(1);
        solus.add(solu);

        return solus;
    }
} // end DVRPEVAL
