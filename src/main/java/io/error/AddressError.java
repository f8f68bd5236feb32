package io.error;

import jvrp.core.Node;
import jvrp.core.Problem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check whether an address is missing or invalid.
 *
 */
public class AddressError extends Error {

    private static final Logger LOG = LoggerFactory.getLogger(AddressError.class.getName());

    public AddressError() {
        super("Address Error");
    }

    @Override
    public boolean checkNode(Node node) {
        boolean flag = true;

        // TODO: check the lat and lon are valid or have a valid address for
        // geocoding

        return flag;
    }

    @Override
    public boolean checkProblem(Problem problem) {

        for (int cID : problem.getNodes().keySet()) {
            if (checkNode(problem.getNode(cID))) {
                continue;
            }

            String addressID = problem.getNode(cID).getAddress().getId();
            if (!invalidNodeList.contains(addressID)) {
                invalidNodeList.add(addressID);
            }
        }

        return !invalidNodeList.isEmpty();
    }
}
