/*
 * Moves customer cIDs[0] to just after cIDs[1] while keeping a pickup-delivery request together.
 * When the customer has no partner or both customers share a route, evaluate delegates to
 * Postsert; otherwise it checks reachability, really ejects the pair and scores its re-insertion
 * with InjectAftPair, summing both savings. The flags evaluate sets tell move and reverse what was
 * applied, so evaluate must run first on the same cIDs, then move or reverse, as execute does.
 */
package jvrp.operators.localSearchPair;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearch.Postsert;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostsertPair extends LocalSearchPair {
	private static final Logger LOG = LoggerFactory.getLogger(PostsertPair.class.getName());
	
	private final Postsert postsert;
	
	private final EjectPair ejectPair;
	private final InjectAftPair injectAftPair;
	
	/**
	 * Set only after the time window check passes; reverse undoes the ejection only then.
	 */
	private boolean preCond;
	/**
	 * Result of ejectPair.evaluate, or of postsert.evaluate on the basic path; when true on the
	 * pair path, the pair has already been ejected.
	 */
	private boolean flag1;
	private boolean flag2;
	
	/**
	 * When true, evaluate left the solution unchanged, move goes to Postsert, and reverse does
	 * nothing.
	 */
	private boolean useBasicOperator;

	/**
	 * Constructor
	 */
	public PostsertPair(HashMap<String, Object> parameters) {
		super(parameters);
		this.name = "PostsertPair";
		
		this.postsert = new Postsert(null);
		
		this.ejectPair = new EjectPair(null);
		this.injectAftPair = new InjectAftPair(null);
	}

	@Override
	public boolean evaluate(Solution solu, int[] cIDs) {
		// cIDs := {v1, v2}
		// delete {v1} customer and insert it into the after of {v2} customer
		
		int cID1 = cIDs[0];
		int cID2 = cIDs[1];
		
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
			this.useBasicOperator = true;
			this.flag1 = this.postsert.evaluate(solu, cIDs);
			
			this.distSaving = this.postsert.getDistSaving();
			this.numVehicleSaving = this.postsert.getNumVehicleSaving();
			this.numCustomerSaving = this.postsert.getNumCustomerSaving();
			this.waitingTimeSaving = this.postsert.getWaitingTimeSaving();
			this.delayTimeSaving = this.postsert.getDelayTimeSaving();
			this.penaltyTWSaving = this.postsert.getPenaltyTWSaving();
			//for the penalty load saving
			this.penaltyLoadSaving = this.postsert.getPenaltyLoadSaving();
			this.timeSaving = this.postsert.getTimeSaving();
			
			return this.flag1;	
		}
		
		// time window feasibility precondition
		if (!preConditionTimeWindow(solu, new int[]{cID2, cID1})) return false;
		// Called with cID2 first, so this checks that cID1 can be reached after cID2 before its
		// last due time; a false result returns before anything is changed.
		this.preCond = true;
		//get pickup delivery pairs for an request
		int[] pdIDs = new int[] {pdIDs1.get(0), pdIDs1.get(1)};
		this.flag1 = this.ejectPair.evaluate(solu, pdIDs);
		if (flag1) {
			// The ejection is applied inside evaluate so that InjectAftPair scores the insertion
			// against a solution without the pair.
			this.ejectPair.move(solu, pdIDs);
			this.flag2 = this.injectAftPair.evaluate(solu, cIDs);
			if (this.flag2) {
				// Savings add up, e.g. an ejection saving 30 distance and an injection saving -12
				// give 18.
				this.distSaving = this.ejectPair.getDistSaving() + this.injectAftPair.getDistSaving();
				this.numVehicleSaving = this.ejectPair.getNumVehicleSaving() + this.injectAftPair.getNumVehicleSaving();
				this.numCustomerSaving = this.ejectPair.getNumCustomerSaving() + this.injectAftPair.getNumCustomerSaving();
				this.waitingTimeSaving = this.ejectPair.getWaitingTimeSaving() + this.injectAftPair.getWaitingTimeSaving();
				this.delayTimeSaving = this.ejectPair.getDelayTimeSaving() + this.injectAftPair.getDelayTimeSaving();
				this.penaltyTWSaving = this.ejectPair.getPenaltyTWSaving() + this.injectAftPair.getPenaltyTWSaving();
				
				int loadLen = solu.getProblem().getLoadLen();
				// Allocated with one slot per load dimension and reused on later calls.
				if (this.penaltyLoadSaving == null) this.penaltyLoadSaving = new double[loadLen];
				for (int l = 0; l < loadLen; l++) {
					this.penaltyLoadSaving[l] = this.ejectPair.getPenaltyLoadSaving()[l] + this.injectAftPair.getPenaltyLoadSaving()[l];
				}
				
				this.timeSaving = this.ejectPair.getTimeSaving() + this.injectAftPair.getTimeSaving();
			}
			return this.flag2;
		}
		return false;
	}

	@Override
	public void move(Solution solu, int[] cIDs) {
		if (this.useBasicOperator) {
			this.postsert.move(solu, cIDs);
		} else {
			if (this.flag2) {
				// Only the injection remains, since evaluate already applied the ejection.
				this.injectAftPair.move(solu, cIDs);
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
			LOG.error("Must have 2 customers in LocalSearch " + name);
		}

		if (evaluate(solu, cIDs)) {
			this.move(solu, cIDs);
		} else {
			// Undoes what evaluate applied, so a rejected move leaves the solution as it was;
			// execute returns true either way.
			this.reverse(solu, cIDs);
		}
		return true;
	}

	@Override
	public void reverse(Solution solu, int[] cIDs) {
		if (this.useBasicOperator) return;
		// first reverse injectAft, then reverse eject
		if (this.preCond) {
			// Undo runs opposite to the order of application: injection side first, then the
			// ejected pair, which is rebuilt from cIDs[0].
			if (this.flag1) {
				this.injectAftPair.reverse(solu, cIDs);
			}
			List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cIDs[0]);
			int[] pdIDs = new int[] {pdIDs1.get(0), pdIDs1.get(1)};
			this.ejectPair.reverse(solu, pdIDs);
		}
	}
}
