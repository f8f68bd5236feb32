package jvrp.util.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jvrp.core.Solution;

/**
 * Runs the queued AnnealingThread tasks on a pool of numThread threads.
 */
public class MultithreadedAnnealing implements IParallelAnnealing {

    private final int numThread;
    private ExecutorService executor;
    private AnnealingThread annealing;
    private final List<Callable<Solution>> tasks = new ArrayList<Callable<Solution>>();

    public MultithreadedAnnealing(int numThread) {
        this.numThread = numThread;
    }

    @Override
    public void startEvaluator(AnnealingThread annealing) {
        this.annealing = annealing;
        executor = Executors.newFixedThreadPool(numThread);
    }

    @Override
    public void addTaskForEvaluation(int taskID, Solution solu, int currPriority, double epsilon, boolean flag) {
        tasks.add(() -> annealing.execute(taskID, solu, currPriority, epsilon, flag));
    }

    @Override
    public List<Solution> parallelEvaluation() {
        List<Solution> results = new ArrayList<Solution>();
        try {
            for (Future<Solution> future: executor.invokeAll(tasks)) {
                results.add(future.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        tasks.clear();
        return results;
    }

    @Override
    public void stopEvaluator() {
        executor.shutdown();
    }
}
