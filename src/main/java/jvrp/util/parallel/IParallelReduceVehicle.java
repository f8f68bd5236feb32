package jvrp.util.parallel;

import java.util.List;

import jvrp.core.Solution;
import jvrp.metaheuristics.cma.Group;
import jvrp.metaheuristics.cma.ReduceVehicle;

/**
 * Runs ReduceVehicle.execute for a set of groups in parallel.
 */
public interface IParallelReduceVehicle {

    void startEvaluator(ReduceVehicle reduceVehicle);

    void addTaskForEvaluation(int taskID, Group group, int currPriority, double epsilon);

    /**
     * Runs the queued tasks and waits for them.
     *
     * @return the result of each task, in the order they were added
     */
    List<Solution> parallelEvaluation();

    void stopEvaluator();
}
