/*
 * Queues one ReduceVehicle.execute call per group and runs the batch on the inherited thread pool.
 * startEvaluator must be called first, because it stores the shared reduceVehicle and creates the
 * pool.
 */
package jvrp.util.parallel;

import java.util.List;
import java.util.concurrent.ExecutionException;

import jvrp.core.Solution;
import jvrp.metaheuristics.cma.Group;
import jvrp.metaheuristics.cma.ReduceVehicle;

/**
 * Runs the queued ReduceVehicle tasks on a pool of numThread threads.
 */
public class MultithreadedReduceVehicle extends MultithreadedEvaluator implements IParallelReduceVehicle {

    private ReduceVehicle reduceVehicle;

    public MultithreadedReduceVehicle(int numThread) {
        super(numThread);
    }

    @Override
    public void startEvaluator(ReduceVehicle reduceVehicle) {
        this.reduceVehicle = reduceVehicle;
        start();
    }

    @Override
    public void addTaskForEvaluation(int taskID, Group group, int currPriority, double epsilon) {
        // The lambda reads reduceVehicle only when the pool runs it, so each task uses the
        // instance last passed to startEvaluator.
        tasks.add(() -> reduceVehicle.execute(taskID, group, currPriority, epsilon));
    }

    @Override
    public List<Solution> parallelEvaluation() {
        try {
            return runTasks();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
