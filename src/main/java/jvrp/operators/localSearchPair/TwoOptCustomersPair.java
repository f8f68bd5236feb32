/*
 * Adapts the 2-opt customer operator to the pair local-search interface. evaluate delegates to an
 * inner TwoOptCustomers instance and, on success, copies its savings figures into the inherited
 * fields. move applies that instance's move only after evaluate has set the basic-operator flag.
 * execute unpacks a solution and two customer IDs, then runs evaluate followed by move.
 */
package jvrp.operators.localSearchPair;

import java.util.HashMap;

import jvrp.core.Solution;
import jvrp.operators.localSearch.TwoOptCustomers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoOptCustomersPair extends LocalSearchPair {
	private static final Logger LOG = LoggerFactory.getLogger(TwoOptCustomersPair.class.getName());
	
	private final TwoOptCustomers twoOptCustomers;
	
	/**
	 * Set by evaluate, and move acts only when it is true, so move must follow evaluate.
	 */
	private boolean useBasicOperator;

	/**
	 * Constructor
	 */
	public TwoOptCustomersPair(HashMap<String, Object> parameters) {
		super(parameters);
		this.name = "TwoOptCustomersPair";
		// Built with null parameters; evaluation and moves are delegated to it.
		this.twoOptCustomers = new TwoOptCustomers(null);
	}

	@Override
	public boolean evaluate(Solution solu, int[] cIDs) {
		// cIDs := {v1, v2}
		// two opt customers is just 2opt
		
		// here, we can only use the 2opt exchange operator
		this.useBasicOperator = true;
		// Savings are copied only when the inner evaluation succeeds; otherwise the fields keep
		// their earlier values.
		boolean flag=this.twoOptCustomers.evaluate(solu, cIDs);
		if(flag==true) {
		this.distSaving = this.twoOptCustomers.getDistSaving();
		this.numVehicleSaving = this.twoOptCustomers.getNumVehicleSaving();
		this.numCustomerSaving = this.twoOptCustomers.getNumCustomerSaving();
		this.waitingTimeSaving = this.twoOptCustomers.getWaitingTimeSaving();
		this.delayTimeSaving = this.twoOptCustomers.getDelayTimeSaving();
		this.penaltyTWSaving = this.twoOptCustomers.getPenaltyTWSaving();
		//for the penalty load saving
		this.penaltyLoadSaving = this.twoOptCustomers.getPenaltyLoadSaving();
		this.timeSaving = this.twoOptCustomers.getTimeSaving();
		}
		return flag;
	}

	@Override
	public void move(Solution solu, int[] cIDs) {
		if (this.useBasicOperator) {
			this.twoOptCustomers.move(solu, cIDs);
		}
	}

	
	
	@Override
	public Object execute(Object obj) {
		Object[] paras = (Object[]) obj;
		Solution solu = (Solution) paras[0];
		int[] cIDs = (int[]) paras[1];
		// must have exactly two customer IDs
		if (cIDs.length != 2) {
			// A wrong count is only logged, and execution continues with the same array.
			LOG.error("Must have 2 customers in LocalSearch " + name);
		}

		if (evaluate(solu, cIDs)) {
			this.move(solu, cIDs);
		}
		// Returns true whether or not a move was applied.
		return true;
	}

	@Override
	public void reverse(Solution solu, int[] cIDs) {
		// No undo is done: the method returns the same way whatever the flag holds.
		if (this.useBasicOperator) return;
	}
}
