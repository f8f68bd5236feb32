package jvrp.operators.localSearchPair;

import com.graphhopper.util.StopWatch;

import java.util.HashMap;

import jvrp.core.Operator;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindow;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.solutionType.PickupDeliverySolutionType;
import jvrp.util.JMException;
import jvrp.util.TimeWindowUtils;

/**
 * Base for operators that evaluate, apply and undo a move on a pair of customer IDs. evaluate
 * fills the saving fields below, and callers read them through the getters. evaluateInfo and
 * moveInfo time and count each call for toString.
 */
public abstract class LocalSearchPair extends Operator {

	private StopWatch stopWatchEvaluate; // evaluate whether to move or not
	private StopWatch stopWatchMove;
	
	private int countEvaluate;
	private int countMove;

	/*
	 * the savings of the last evaluated move
	 */
	protected double distSaving = Double.MAX_VALUE;
	protected int numVehicleSaving = 0;
	protected double waitingTimeSaving = 0.0;
	protected double delayTimeSaving = 0.0;
	protected double penaltyTWSaving = 0.0;
	protected double[] penaltyLoadSaving; // store the saving for each dim
	protected double timeSaving = 0.0;
	protected int numCustomerSaving = 0;
	
	private TimeWindowUtils twUtils = new TimeWindowUtils();

	/**
	 * Constructor
	 *
	 * @param parameters Parameters
	 */
	public LocalSearchPair(HashMap<String, Object> parameters) {
		super(parameters);
		this.name = "LocalSearchPair";

		// Initialize the stopWatch
		this.stopWatchEvaluate = new StopWatch();
		this.stopWatchMove = new StopWatch();

		this.countEvaluate = 0;
		this.countMove = 0;
	}

	@Override
	public Object execute(Object object) throws JMException {
		return null;
	}
	
	/*
	 abstract functions
	 */

	/**
	 * abstract function
	 * to show whether we should move or not
	 * 
	 * @param solu   current solution
	 * @param cIDs   customer IDs
	 * @return       true or false
	 */
	public abstract boolean evaluate(Solution solu, int[] cIDs);

	/**
	 * abstract function
	 *
	 * @param solu   current solution
	 * @param cIDs   cIDs
	 */
	public abstract void move(Solution solu, int[] cIDs);

	/**
	 * abstract function
	 * to reverse the operator
	 *
	 * @param solu   current solution
	 * @param cIDs   customer IDs
	 */
	public abstract void reverse(Solution solu, int[] cIDs);

	/**
	 * calculate the evaluation info
	 *
	 * @return true or false
	 */
	public boolean evaluateInfo(Solution solu, int[] IDs) {
		// Every call is timed and counted, whether or not the move is accepted.
		stopWatchEvaluate.start();
		boolean flag = evaluate(solu, IDs);
		stopWatchEvaluate.stop();
		countEvaluate++;
		return flag;
	}

	/**
	 * calculate the move info
	 */
	public void moveInfo(Solution solu, int[] IDs) {
		stopWatchMove.start();
		move(solu, IDs);
		stopWatchMove.stop();
		countMove++;
	}
	
	/**
	 * check whether cIDs[1] can be reached after cIDs[0] before its last due time
	 */
	protected boolean preConditionTimeWindow(Solution solu, int[] cIDs) {
		// the pickup delivery problem skips this check
		
		if (solu.getProblem().getSolutionType().getClass() == PickupDeliverySolutionType.class) {
			// Pickup delivery solution types always pass this check, so their feasibility is left
			// to the operators themselves.
			return true;
		}
		
		int cID1 = cIDs[0];
		int cID2 = cIDs[1];
		// A negative cIDs[1] has no arrival to check and is treated as feasible.
		if (cID2<0) return true;
		
		int rID = solu.getInfo(cID1).getrID();
		
		// When cID1 is on no route (rID < 0), arrival is the leave time plus travel time, e.g.
		// leave 100 plus travel 15 gives 115.
		double arriveTime2 = (((TimeWindowInfo)solu.getInfo(cID1)).getLeaveTime() + solu.getProblem().getTime(cID1, cID2));
		
		if (rID >= 0) {
			double leaveTime = ((TimeWindowInfo)solu.getInfo(cID1)).getLeaveTime();
			Route route = solu.getRoute(rID);
			// On a route, the arrival computed by twUtils for that route's vehicle replaces the
			// plain sum.
			twUtils.calculate(solu.getProblem(), route.getVehicle().getId(), leaveTime, cID1, cID2);
			arriveTime2 = twUtils.getArriveTime();
		}
		
		TimeWindow[] tw = ((TimeWindowNode) solu.getProblem().getNode(cID2)).getTimeWindow();
		
		// Only the last window's due time is compared. An arrival before the earliest start or in
		// a gap between windows still passes, e.g. windows [10,20] and [40,50] accept 30 but
		// reject 55.
		return arriveTime2 <= tw[tw.length-1].getDueTime();
	}
	
	//getter
	public double getDistSaving() {
		return distSaving;
	}

	public int getNumVehicleSaving() {
		return numVehicleSaving;
	}

	public double getWaitingTimeSaving() {
		return waitingTimeSaving;
	}

	public double getDelayTimeSaving() {
		return delayTimeSaving;
	}

	public double getPenaltyTWSaving() {
		return penaltyTWSaving;
	}

	public double[] getPenaltyLoadSaving() {
		return penaltyLoadSaving;
	}

	public double getTimeSaving() {
		return timeSaving;
	}

	public int getNumCustomerSaving() {
		return numCustomerSaving;
	}

	@Override
	public String toString() {
		return String.format("%s (Eval, Move, Exec) \t= (%d, %.1fs)\t(%d, %.1fs)\t(%d, %.1fs)\n", 
				this.name, 
				this.countEvaluate, this.stopWatchEvaluate.getSeconds(),
				this.countMove, this.stopWatchMove.getSeconds(), 
				this.count, this.stopwatch.getSeconds());
	}
}
