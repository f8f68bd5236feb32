/*
 * Queues one SaveCost.execute call per group and runs the batch on the inherited thread pool.
 * startEvaluator must be called first, because it stores the shared saveCost and creates the pool.
 */
package jvrp.util.parallel;

import java.util.List;
import java.util.concurrent.ExecutionException;

import jvrp.core.Solution;
import jvrp.metaheuristics.cma.Group;
import jvrp.metaheuristics.cma.SaveCost;
import jvrp.util.JMException;

/**
 * Runs the queued SaveCost tasks on a pool of numThread threads.
 */
public class MultithreadedSaveCost extends MultithreadedEvaluator implements IParallelSaveCost {

    private SaveCost saveCost;

    public MultithreadedSaveCost(int numThread) {
        super(numThread);
    }

    @Override
    public void startEvaluator(SaveCost saveCost) {
        this.saveCost = saveCost;
        start();
    }

    @Override
    public void addTaskForEvaluation(int taskID, Group group, int currPriority, double epsilon) {
        tasks.add(() -> saveCost.execute(taskID, group, currPriority, epsilon));
    }

    @Override
    public List<Solution> parallelEvaluation() throws JMException {
        try {
            return runTasks();
        } catch (ExecutionException e) {
            // A JMException thrown inside a task is rethrown as itself, so callers can catch the
            // checked type; any other cause is wrapped in an unchecked RuntimeException.
            if (e.getCause() instanceof JMException)
                throw (JMException) e.getCause();
            throw new RuntimeException(e.getCause());
        }
    }
}
