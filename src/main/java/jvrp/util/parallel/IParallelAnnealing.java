package jvrp.util.parallel;

import java.util.List;

import jvrp.core.Solution;

/**
 * Runs AnnealingThread.execute for a set of solutions in parallel.
 */
public interface IParallelAnnealing {

    /**
     * Must run before any task is added or run.
     */
    void startEvaluator(AnnealingThread annealing);

    /**
     * Only queues the task; parallelEvaluation runs it.
     */
    void addTaskForEvaluation(int taskID, Solution solu, int currPriority, double epsilon, boolean recursive);

    /**
     * Runs the queued tasks and waits for them.
     *
     * @return the result of each task, in the order they were added
     */
    List<Solution> parallelEvaluation();

    void stopEvaluator();
}
