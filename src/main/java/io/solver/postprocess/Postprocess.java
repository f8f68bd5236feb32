/*
 * Finishes every solution of the algorithm's population in place before writing it. When the
 * time-window constraint is off, each solution is re-evaluated with a time-window solution type so
 * that time infos and objectives exist. Then the first customer's waiting time is removed from
 * each route. Finally, the whole population is written to the output file as JSON with the
 * algorithm name, run time and invalid job IDs.
 */
package io.solver.postprocess;

import io.input.command.Command;
import io.output.WriteSolutionJson;

import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Postprocess {

    private static final Logger LOG = LoggerFactory.getLogger(Postprocess.class.getName());
    private final Command cmd;
    private final Algorithm algorithm;
    private final SolutionSet population;

    public Postprocess(Command cmd, Algorithm algorithm, SolutionSet population) {
        this.cmd = cmd;
        this.algorithm = algorithm;
        this.population = population;
    }

    /**
     * Delays each route's start so the vehicle reaches its first customer with no wait. For
     * example, arrival 8.0, wait 1.5 and route time 10 become arrival 9.5, wait 0 and route time
     * 8.5.
     */
    private void shiftFirstCustomerTime(Solution solu) {
        // The solution totals are rebuilt as sums of the shifted route values, replacing whatever
        // totals evaluation set.
        double shiftTotalWaitingTime = 0;
        double shiftTotalTime = 0;
        for (Route route : solu.getRouteList()) {
            // Before shift
            double RouteWaitingTime = ((TimeWindowObjectives) route.getObjectives()).getWaitingTime();
            double RouteTime = ((TimeWindowObjectives) route.getObjectives()).getTime();
            // The casts assume the solution was evaluated with time-window types, which execute
            // ensures before calling.
            TimeWindowInfo twInfo = (TimeWindowInfo) solu.getInfo(route.first());
            double firstCustomerWaitingTime = twInfo.getWaitTime();
            double arriveTime = twInfo.getArriveTime() + twInfo.getWaitTime();
            twInfo.setArriveTime(arriveTime);
            twInfo.setWaitTime(0);
            double shiftRouteWaitingTime = RouteWaitingTime - firstCustomerWaitingTime;
            double shiftRouteTime = RouteTime - firstCustomerWaitingTime;
            // After shift
            ((TimeWindowObjectives) route.getObjectives()).setWaitingTime(shiftRouteWaitingTime);
            ((TimeWindowObjectives) route.getObjectives()).setTime(shiftRouteTime);
            shiftTotalWaitingTime += shiftRouteWaitingTime;
            shiftTotalTime += shiftRouteTime;
        }
        ((TimeWindowObjectives) solu.getObjectives()).setWaitingTime(shiftTotalWaitingTime);
        ((TimeWindowObjectives) solu.getObjectives()).setTime(shiftTotalTime);
    }

    public void execute(List<String> invalidNodes, double estimatedTime) {
        LOG.debug(algorithm.toString());
        for (int i = 0; i < population.size(); i++) {
            // Solutions that were already evaluated with time windows skip this re-evaluation.
            if (!cmd.getParseConstraints().isTimeWindow()) {
                // the writer reads time-window infos and objectives: evaluate the routes with time windows
                population.get(i).getProblem().setSolutionType(new TimeWindowSolutionType());
                population.get(i).getProblem().evaluate(population.get(i));
                Utils.getRelativeTime(population.get(i));
            }
            // Try shift first customer time
            shiftFirstCustomerTime(population.get(i));
            LOG.debug(population.get(i).toString());
        }
        // Writing happens once, after every solution has been shifted.
        WriteSolutionJson writeSolutionJson = new WriteSolutionJson(cmd.getOutputFile(), population, cmd.getSetting());
        writeSolutionJson.write(algorithm.getName(), estimatedTime, invalidNodes);
    }
}
