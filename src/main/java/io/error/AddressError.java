package io.error;

import jvrp.core.Address;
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

        // the job needs an address with a valid lat and lon
        Address address = node.getAddress();
        // X is checked as latitude and Y as longitude. The limits are inclusive.
        if (address == null || Math.abs(address.getX()) > 90 || Math.abs(address.getY()) > 180) {
            LOG.warn("JobID {}: Address invalid", node.getJobId());
            flag = false;
        }

        return flag;
    }

    @Override
    public boolean checkProblem(Problem problem) {

        for (int cID : problem.getNodes().keySet()) {
            if (checkNode(problem.getNode(cID))) {
                continue;
            }

            // a missing address has no id: the job stands for it
            Address address = problem.getNode(cID).getAddress();
            String addressID = address == null ? problem.getNode(cID).getJobId() : address.getId();
            // An address shared by several jobs is listed only once.
            if (!invalidNodeList.contains(addressID)) {
                invalidNodeList.add(addressID);
            }
        }

        // The list is not cleared here, so ids from earlier calls also make this true.
        return !invalidNodeList.isEmpty();
    }
}
