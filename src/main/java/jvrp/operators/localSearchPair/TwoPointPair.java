package jvrp.operators.localSearchPair;

import java.util.HashMap;

import jvrp.core.Solution;
import jvrp.operators.localSearch.TwoPoint;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoPointPair extends LocalSearchPair {
	private static final Logger LOG = LoggerFactory.getLogger(TwoPointPair.class.getName());
	
	private final TwoPoint twoPoint;

	/**
	 * Constructor
	 */
	public TwoPointPair(HashMap<String, Object> parameters) {
		super(parameters);
		this.name = "TwoPointPair";
		this.twoPoint = new TwoPoint(null);
	}

	@Override
	public boolean evaluate(Solution solu, int[] cIDs) {
		// cIDs := {u, i}
		// exchange customers u and i; a pickup delivery pair must not be split over two routes
		if (solu.getInfo(cIDs[0]).getrID() != solu.getInfo(cIDs[1]).getrID()
				&& (Utils.getPickupDelivery(solu.getProblem(), cIDs[0]).size() > 1
						|| Utils.getPickupDelivery(solu.getProblem(), cIDs[1]).size() > 1)) {
			return false;
		}
		boolean flag = this.twoPoint.evaluate(solu, cIDs);
		if (flag) {
			this.distSaving = this.twoPoint.getDistSaving();
			this.numVehicleSaving = this.twoPoint.getNumVehicleSaving();
			this.numCustomerSaving = this.twoPoint.getNumCustomerSaving();
			this.waitingTimeSaving = this.twoPoint.getWaitingTimeSaving();
			this.delayTimeSaving = this.twoPoint.getDelayTimeSaving();
			this.penaltyTWSaving = this.twoPoint.getPenaltyTWSaving();
			//for the penalty load saving
			this.penaltyLoadSaving = this.twoPoint.getPenaltyLoadSaving();
			this.timeSaving = this.twoPoint.getTimeSaving();
		}
		return flag;
	}

	@Override
	public void move(Solution solu, int[] cIDs) {
		this.twoPoint.move(solu, cIDs);
	}

	@Override
	public Object execute(Object obj) {
		Object[] paras = (Object[]) obj;
		Solution solu = (Solution) paras[0];
		int[] cIDs = (int[]) paras[1];
		// must have exactly two customer IDs
		if (cIDs.length != 2) {
			LOG.error("Must have 2 customers in LocalSearch " + name);
		}

		if (evaluate(solu, cIDs)) {
			this.move(solu, cIDs);
		}
		return true;
	}

	@Override
	public void reverse(Solution solu, int[] cIDs) {
		// evaluate does not change the solution, nothing to reverse
	}
}
