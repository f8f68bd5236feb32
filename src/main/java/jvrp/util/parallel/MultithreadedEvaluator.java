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
 * Runs the queued tasks on a pool of numThread threads.
 */
abstract class MultithreadedEvaluator {

    private final int numThread;
    private ExecutorService executor;
    protected final List<Callable<Solution>> tasks = new ArrayList<Callable<Solution>>();

    MultithreadedEvaluator(int numThread) {
        this.numThread = numThread;
    }

    protected void start() {
        executor = Executors.newFixedThreadPool(numThread);
    }

    /**
     * Runs the queued tasks and waits for all of them.
     *
     * @return the result of each task, in the order they were added
     */
    protected List<Solution> runTasks() throws ExecutionException {
        List<Solution> results = new ArrayList<Solution>();
        try {
            for (Future<Solution> future: executor.invokeAll(tasks)) {
                results.add(future.get());
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        tasks.clear();
        return results;
    }

    public void stopEvaluator() {
        executor.shutdown();
    }
}
