package jvrp.util.parallel;

import java.util.List;

import jvrp.core.Solution;
import jvrp.metaheuristics.cma.Group;
import jvrp.metaheuristics.cma.SaveCost;
import jvrp.util.JMException;

/**
 * Runs SaveCost.execute for a set of groups in parallel.
 */
public interface IParallelSaveCost {

    void startEvaluator(SaveCost saveCost);

    void addTaskForEvaluation(int taskID, Group group, int currPriority, double epsilon);

    /**
     * Runs the queued tasks and waits for them.
     *
     * @return the result of each task, in the order they were added
     * @throws JMException if a task throws it
     */
    List<Solution> parallelEvaluation() throws JMException;

    void stopEvaluator();
}
