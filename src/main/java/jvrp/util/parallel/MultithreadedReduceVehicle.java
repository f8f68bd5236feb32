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
import jvrp.metaheuristics.cma.ReduceVehicle;

/**
 * Runs the queued ReduceVehicle tasks on a pool of numThread threads.
 */
public class MultithreadedReduceVehicle implements IParallelReduceVehicle {

    private final int numThread;
    private ExecutorService executor;
    private ReduceVehicle reduceVehicle;
    private final List<Callable<Solution>> tasks = new ArrayList<Callable<Solution>>();

    public MultithreadedReduceVehicle(int numThread) {
        this.numThread = numThread;
    }

    @Override
    public void startEvaluator(ReduceVehicle reduceVehicle) {
        this.reduceVehicle = reduceVehicle;
        executor = Executors.newFixedThreadPool(numThread);
    }

    @Override
    public void addTaskForEvaluation(int taskID, Group group, int currPriority, double epsilon) {
        tasks.add(() -> reduceVehicle.execute(taskID, group, currPriority, epsilon));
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
