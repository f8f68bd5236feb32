/*
 * Flags time windows whose ready time falls after their due time. checkNode inspects every window
 * of one node and logs each bad one. checkProblem runs checkNode over every node of a Problem and
 * records each failing job ID once in the inherited list.
 */
package io.error;

import io.util.Utils;

import jvrp.core.Node;
import jvrp.core.Problem;
import jvrp.encodings.node.TimeWindow;
import jvrp.encodings.node.TimeWindowNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWindowError extends Error {

    private static final Logger LOG = LoggerFactory.getLogger(TimeWindowError.class.getName());

    public TimeWindowError() {
        super("TimeWindow Exception");
    }

    public boolean checkNode(Node node) {
        boolean flag = true;

        // The cast assumes every node passed in is a TimeWindowNode, and any other Node type
        // throws ClassCastException.
        TimeWindowNode twNode = (TimeWindowNode) node;
        for (TimeWindow tw : twNode.getTimeWindow()) {
            if (tw.getReadyTime() > tw.getDueTime()) {
                LOG.warn("JobID {}: Time window invalid (ready, due) = ({}, {})", 
                        twNode.getJobId(),
                        Utils.convertDate(tw.getReadyTime()), Utils.convertDate(tw.getDueTime()));

                // The loop keeps going, so every bad window of the node is logged, not only the
                // first.
                flag = false;
            }
        }

        return flag;

    }

    @Override
    public boolean checkProblem(Problem problem) {

        for (int cID : problem.getNodes().keySet()) {
            if (checkNode(problem.getNode(cID))) {
                continue;
            }

            String jobID = problem.getNode(cID).getJobId();
            // A job ID is added only once, even when several node IDs share it.
            if (!invalidNodeList.contains(jobID)) {
                invalidNodeList.add(jobID);
            }
        }

        // True means at least one invalid job has been recorded, including jobs from earlier
        // calls.
        return !invalidNodeList.isEmpty();
    }

}
