package jvrp.operators.localSearchPair;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearch.Presert;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves cIDs[0] to just before cIDs[1]. If cIDs[0] has a pickup delivery partner and the two
 * customers are on different routes, the whole pair is ejected and then injected before cIDs[1].
 */
public class PresertPair extends LocalSearchPair {
	private static final Logger LOG = LoggerFactory.getLogger(PresertPair.class.getName());
	
	private final Presert presert;		// basic operator to move a customer into route
	
	private final EjectPair ejectPair;
	private final InjectBefPair injectBefPair;
	
	private boolean preCond; 			// whether the time window precondition held
	private boolean flag1;
	private boolean flag2;
	
	private boolean useBasicOperator;	// only use the basic operator

	/**
	 * Constructor
	 */
	public PresertPair(HashMap<String, Object> parameters) {
		super(parameters);
		this.name = "PresetPair";
		
		this.presert = new Presert(null);
		
		// initialize
		this.ejectPair = new EjectPair(null);
		this.injectBefPair = new InjectBefPair(null);
	}

	@Override
	public boolean evaluate(Solution solu, int[] cIDs) {
		// cIDs := {v1, v2}
		// delete {v1} customer and insert it into the before of {v2} customer
		
		int cID1 = cIDs[0];
		int cID2 = cIDs[1];
		
		// move and reverse act on these flags, so they are reset on every evaluate and must come
		// from the call on the same cIDs.
		this.preCond = false;
		this.flag1 = false;
		this.flag2 = false;
		this.useBasicOperator = false;
		
		int rID1 = solu.getInfo(cID1).getrID();
		int rID2 = solu.getInfo(cID2).getrID();
		
		// check whether have pickup delivery customers
		List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cID1);
		
		// if cID1 has no pickup delivery partner or both are in the same route, can use the src operator
		if (pdIDs1.size() == 1 || rID1 == rID2) {
			// A single customer, or a move within one route, needs no pair handling and is
			// delegated to presert.
			this.useBasicOperator = true;
			this.flag1 = this.presert.evaluate(solu, cIDs);
			
			this.distSaving = this.presert.getDistSaving();
			this.numVehicleSaving = this.presert.getNumVehicleSaving();
			this.numCustomerSaving = this.presert.getNumCustomerSaving();
			this.waitingTimeSaving = this.presert.getWaitingTimeSaving();
			this.delayTimeSaving = this.presert.getDelayTimeSaving();
			this.penaltyTWSaving = this.presert.getPenaltyTWSaving();
			//for the penalty load saving
			this.penaltyLoadSaving = this.presert.getPenaltyLoadSaving();
			this.timeSaving = this.presert.getTimeSaving();
			
			return this.flag1;	
		}
		// time window feasibility precondition
		// ...............O......*....V1..V2...........O
		//                cID2Prev   arriveTime   arriveTime2
		int cID2Prev = solu.getPrevCustomer(cID2);
		if (!preConditionTimeWindow(solu, new int[]{cID2Prev, cID1})) return false;
		this.preCond = true;
		//get pickup delivery pairs for an request
		int[] pdIDs = new int[] {pdIDs1.get(0), pdIDs1.get(1)};
		// Only pairs passing the time window precondition reach the eject, and reverse relies on
		// preCond to know this.
		this.flag1 = this.ejectPair.evaluate(solu, pdIDs);
		if (flag1) {
			// The eject is applied to solu during evaluate. After evaluate returns, solu stays
			// changed until move or reverse is called.
			this.ejectPair.move(solu, pdIDs);
			this.flag2 = this.injectBefPair.evaluate(solu, cIDs);
			if (this.flag2) {
				// The total saving is the eject saving plus the inject saving, both measured in
				// sequence on the changing solution.
				this.distSaving = this.ejectPair.getDistSaving() + this.injectBefPair.getDistSaving();
				this.numVehicleSaving = this.ejectPair.getNumVehicleSaving() + this.injectBefPair.getNumVehicleSaving();
				this.numCustomerSaving = this.ejectPair.getNumCustomerSaving() + this.injectBefPair.getNumCustomerSaving();
				this.waitingTimeSaving = this.ejectPair.getWaitingTimeSaving() + this.injectBefPair.getWaitingTimeSaving();
				this.delayTimeSaving = this.ejectPair.getDelayTimeSaving() + this.injectBefPair.getDelayTimeSaving();
				this.penaltyTWSaving = this.ejectPair.getPenaltyTWSaving() + this.injectBefPair.getPenaltyTWSaving();
				
				//for the penalty load saving
				int loadLen = solu.getProblem().getLoadLen();
				// The array is sized to the problem's load dimensions and reused on later calls.
				if (this.penaltyLoadSaving == null) this.penaltyLoadSaving = new double[loadLen];
				for (int l = 0; l < loadLen; l++) {
					this.penaltyLoadSaving[l] = this.ejectPair.getPenaltyLoadSaving()[l] + this.injectBefPair.getPenaltyLoadSaving()[l];
				}
				
				this.timeSaving = this.ejectPair.getTimeSaving() + this.injectBefPair.getTimeSaving();
			}	
			return this.flag2;
		}
		return false;
	}

	@Override
	public void move(Solution solu, int[] cIDs) {
		if (this.useBasicOperator) {
			this.presert.move(solu, cIDs);
		} else {
			if (this.flag2) {
				// The eject was already applied in evaluate, so only the inject remains.
				this.injectBefPair.move(solu, cIDs);
			}
		}
	}

	@Override
	public Object execute(Object obj) {
		Object[] paras = (Object[]) obj;
		Solution solu = (Solution) paras[0];
		int[] cIDs = (int[]) paras[1];
		// must have exactly two customer IDs
		if (cIDs.length != 2) {
			// The error is only logged and execution continues.
			LOG.error("Must have 2 customers in LocalSearch " + name);
		}
	
		if (evaluate(solu, cIDs)) {
			this.move(solu, cIDs);
		} else {
			// A rejected move still has to undo the eject done inside evaluate.
			this.reverse(solu, cIDs);
		}
		return true;
	}

	@Override
	public void reverse(Solution solu, int[] cIDs) {
		// The basic path made no eject, so there is nothing to undo.
		if (this.useBasicOperator) return;
		// first reverse injectBef, then reverse eject
		if (this.preCond) {
			if (this.flag1) {
				// Steps are undone in the reverse order of how they were applied: inject first,
				// then eject.
				this.injectBefPair.reverse(solu, cIDs);
			}
			List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cIDs[0]);
			// The pair IDs are rebuilt from cIDs[0] in the same way as in evaluate.
			int[] pdIDs = new int[] {pdIDs1.get(0), pdIDs1.get(1)};
			this.ejectPair.reverse(solu, pdIDs);
		}
	}
}
