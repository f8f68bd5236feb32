/*
 * Connects AnnealingThread to the shared pool of MultithreadedEvaluator: startEvaluator stores the
 * annealer and creates the pool, each added task becomes a queued callable, and parallelEvaluation
 * runs the queue, waits for it and empties it.
 */
package jvrp.util.parallel;

import java.util.List;
import java.util.concurrent.ExecutionException;

import jvrp.core.Solution;

/**
 * Runs the queued AnnealingThread tasks on a pool of numThread threads.
 */
public class MultithreadedAnnealing extends MultithreadedEvaluator implements IParallelAnnealing {

    private AnnealingThread annealing;

    public MultithreadedAnnealing(int numThread) {
        super(numThread);
    }

    @Override
    public void startEvaluator(AnnealingThread annealing) {
        this.annealing = annealing;
        start();
    }

    @Override
    public void addTaskForEvaluation(int taskID, Solution solu, int currPriority, double epsilon, boolean recursive) {
        tasks.add(() -> annealing.execute(taskID, solu, currPriority, epsilon, recursive));
    }

    @Override
    public List<Solution> parallelEvaluation() {
        try {
            return runTasks();
        } catch (ExecutionException e) {
            // A failure inside any task reaches the caller unchecked, with that task's own
            // exception as the cause.
            throw new RuntimeException(e.getCause());
        }
    }
}
