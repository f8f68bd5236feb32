package jvrp.util.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jvrp.core.Solution;
import jvrp.metaheuristics.cma.Group;
import jvrp.metaheuristics.cma.SaveCost;
import jvrp.util.JMException;

/**
 * Runs the queued SaveCost tasks on a pool of numThread threads.
 */
public class MultithreadedSaveCost implements IParallelSaveCost {

    private final int numThread;
    private ExecutorService executor;
    private SaveCost saveCost;
    private final List<Callable<Solution>> tasks = new ArrayList<Callable<Solution>>();

    public MultithreadedSaveCost(int numThread) {
        this.numThread = numThread;
    }

    @Override
    public void startEvaluator(SaveCost saveCost) {
        this.saveCost = saveCost;
        executor = Executors.newFixedThreadPool(numThread);
    }

    @Override
    public void addTaskForEvaluation(int taskID, Group group, int currPriority, double epsilon) {
        tasks.add(() -> saveCost.execute(taskID, group, currPriority, epsilon));
    }

    @Override
    public List<Solution> parallelEvaluation() throws JMException {
        List<Solution> results = new ArrayList<Solution>();
        try {
            for (Future<Solution> future: executor.invokeAll(tasks)) {
                results.add(future.get());
            }
        } catch (ExecutionException e) {
            if (e.getCause() instanceof JMException)
                throw (JMException) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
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
