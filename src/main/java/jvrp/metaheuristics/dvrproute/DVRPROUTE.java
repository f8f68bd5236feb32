/*
 * Re-plans a routing problem while keeping each routed customer on its current vehicle: execute
 * narrows every such customer's allowed vehicle ids to the id of the vehicle now serving it, then
 * passes all input parameters to an ROF_Settings configuration and returns what that run produces.
 */
package jvrp.metaheuristics.dvrproute;

import java.util.Arrays;
import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.experiments.settings.ROF_Settings;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a basic dynamic vrp solver that fixes each customer of the
 * input solution to its current vehicle and then re-optimizes
 */
public class DVRPROUTE extends Algorithm {

    private static final Logger LOG = LoggerFactory.getLogger(DVRPROUTE.class.getName());

    public DVRPROUTE(Problem problem) {
        super(problem);
        name = "DVRP-Route";
    }

    /**
     * Joins the node's allowed vehicle ids for logging, each followed by ", ", so ids A and B give
     * "A, B, ".
     */
    private String showAllowedVehicles(int cID) {
        String avStr = "";
        for (String av : problem.getNode(cID).getAllowVehID()) {
            avStr += av + ", ";
        }
        return avStr;
    }

    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException {

        Solution solu = (Solution) getInputParameter("solution");

        if (solu == null) {
            LOG.error("The input solution is empty");
        } else {

            for (int i = 0; i < solu.numOfRoutes(); i++) {
                Route route = solu.getRoute(i);
                String vehId = route.getVehicle().getId();
                for (int cID : route.getCustomerList()) {
                    LOG.debug("Old allowVehs:" + showAllowedVehicles(cID));
                    // This edits the shared Problem node itself, so the ROF run below and any
                    // later user of this Problem sees only this vehicle as allowed.
                    problem.getNode(cID).setAllowVehID(Arrays.asList(vehId));
                    LOG.debug("New allowVehs:" + showAllowedVehicles(cID));
                }
            }
        }

        HashMap algorithmParas = inputParameters;
        Algorithm algorithm = null;
        SolutionSet solus = null;

        try {
            algorithm = new ROF_Settings(problem).configure(algorithmParas);
            solus = algorithm.execute();

        } catch (IllegalArgumentException ex) {
            LOG.error("optimization error", ex);
        } catch (IllegalAccessException ex) {
            LOG.error("optimization error", ex);
        }

        // Null when configuring or running ROF threw one of the two caught exceptions.
        return solus;
    }
} // end DVRPROUTE
