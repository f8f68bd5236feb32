/*
 * An abstract customer-injection operator that wraps the subclass hooks evaluate and move with
 * timing and counting. Callers are expected to use evaluateInfo and moveInfo: each starts its own
 * stopwatch, delegates to the abstract method, stops the watch and bumps a counter. toString then
 * reports those figures next to the operator-wide count and stopwatch inherited from Operator.
 */
package jvrp.operators.injectCustomer;

import com.graphhopper.util.StopWatch;

import java.util.HashMap;

import jvrp.core.Operator;
import jvrp.core.Solution;
import jvrp.util.JMException;


/**
 * This class represents the InjectCustomer.
 */
public abstract class InjectCustomer extends Operator {

    // record the time of evaluate and move
    private StopWatch stopWatchEvaluate;
    private StopWatch stopWatchMove;

    /**
     * Only evaluateInfo and moveInfo increment these, so direct calls to evaluate or move are
     * neither counted nor timed.
     */
    private int countEvaluate;
    private int countMove;

    /**
     * Nothing in this class assigns cost, so getCost returns 0.0 unless a subclass stores a value
     * here.
     */
    protected double cost;

    /**
     * Constructor
     *
     * @param parameters parameters
     */
    public InjectCustomer(HashMap<String, Object> parameters) {
        super(parameters);
        name = "InjectCustomer";

        stopWatchEvaluate = new StopWatch();
        stopWatchMove = new StopWatch();

        countEvaluate = 0;
        countMove = 0;
    }

    /**
     * Execute the Operator
     *
     * @param object An object containing the solution to apply the operator
     * @return null
     */
    @Override
    public Object execute(Object object) throws JMException {

        // Deliberately inert; injection work goes through evaluateInfo and moveInfo rather than
        // through execute.
        return null;
    }


    public abstract boolean evaluate(Solution solu, int cID1);
    public abstract void move(Solution solu, int cID1);

    public boolean evaluateInfo(Solution solu, int cID1) {
        stopWatchEvaluate.start();
        boolean flag = evaluate(solu, cID1);
        stopWatchEvaluate.stop();

        // The counter is bumped after the stopwatch stops, so the count covers completed
        // evaluations only.
        countEvaluate++;
        return flag;
    }

    public void moveInfo(Solution solu, int cID1) {

        stopWatchMove.start();
        move(solu, cID1);
        stopWatchMove.stop();

        countMove++;
    }

    public double getCost() {
        return cost;
    }

    @Override
    public String toString() {
        // Produces three (count, seconds) pairs separated by tabs, for example "Name (Eval, Move,
        // Exec) \t= (12, 0.3s)\t(4, 0.1s)\t(0, 0.0s)"; the third pair comes from the inherited
        // count and stopwatch.
        return String.format("%s (Eval, Move, Exec) " + "\t= " +
                                   "(%d, %.1fs)" + "\t" + "(%d, %.1fs)" + "\t" + "(%d, %.1fs)" + "\n",
                                   name,
                                   countEvaluate, stopWatchEvaluate.getSeconds(),
                                   countMove, stopWatchMove.getSeconds(),
                                   this.count, this.stopwatch.getSeconds()
                                  );
    }
}
