/*
 * Tests whether customer cIDs[0] (i) can be inserted directly before customer cIDs[1] (u) in u's
 * route, between u's predecessor t and u, and applies that insertion. evaluate runs its checks in
 * order: vehicle match, load propagation, capacity, added distance against the maximum route
 * length, then time windows. It leaves its results in the inherited saving fields and the
 * tentative Info map dict. move must follow a successful evaluate with the same arguments, and
 * execute chains the two.
 */
package jvrp.operators.localSearch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jvrp.core.Info;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.Constants;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectBef extends LocalSearch {
	private static final Logger LOG = LoggerFactory.getLogger(InjectBef.class.getName());
	
	/**
	 * Route totals computed by evaluate and written by move; u_newLoad is allocated once and
	 * reused, so its length is fixed by the first evaluation's load dimension.
	 */
	private double u_newDist;
	private double[] u_newLoad;
	private double u_timeSaving;
	
	public InjectBef(HashMap<String, Object> parameters) {
		super(parameters);
		
		name = "InjectBefore";
	}
	
	/**
	 * Rejects self-insertion, then asks the problem whether i may be served by the vehicle type of
	 * u's route.
	 */
	protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
		int i = cIDs[0];
		int u = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		int u_rID = u_aux.getrID();
		Route u_route = solu.getRoute(u_rID);
		if(u == i) return false;
		
		//vehicle type
		String u_VehID = u_route.getVehicle().getId();
		return solu.getProblem().matchVehicle(i, u_VehID);
	}

	
	//pickup delivery check
	protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
		return true;
	}
	
	//load check
	protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
		// Only the two pickup-delivery problem types need load propagation; for any other type the
		// check passes without creating dict.
		if(solu.getProblem().getProblemType().getClass() != CVRPPD.class &&
				solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) return true;
		
		int i = cIDs[0];
		int u = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		Route u_route = solu.getRoute(u_rID);
		int t = solu.getPrevCustomer(u);
		Problem prob = solu.getProblem();
		
		if(u == i) return false;
		
		//update route(not include u)
		if(dict == null) dict = new HashMap<Integer, Info>();
		List<Integer> nodes = null;
		
		//first_depot:t points to u
		int fID = u_route.first();
		int loadLen = prob.getLoadLen();
		double[] depotDelivery = new double[loadLen];
		for(int l = 0; l < loadLen; l++) {
			// Undoes the first node's own pickup and delivery to get the load leaving the start
			// depot; e.g. stored load 6, delivery 2, pickup 1 gives 7. When i is served from the
			// depot, i's delivery is added to that load.
			depotDelivery[l] = solu.getInfo(fID).getLoad()[l] + prob.getNode(fID).getDelivery()[l] - 
					prob.getNode(fID).getPickup()[l];
			//pickup_first
			if(prob.getNode(i).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) 
				depotDelivery[l] += prob.getNode(i).getDelivery()[l];
		}
		// Re-propagates loads over the customers ahead of u so their dict copies carry the extra
		// depot load; with u_pos 0 the list is empty and only the depot load is checked.
		nodes = u_route.getCustomerList().subList(0, u_pos);
		if(!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, u_route.getVehicle().getStartID(), nodes))
			return false;
		
		//update route(include u)
		if(u_pos != 0) depotDelivery = new double[loadLen];
		//insert (t, i)
		nodes = Arrays.asList(i);
		if(!updatePickupDeliveryInfo(solu, u_rID, depotDelivery, t, nodes)) return false;
		nodes = u_route.getCustomerList().subList(u_pos, u_route.numOfCustomers());
		if(!updatePickupDeliveryInfo(solu, u_rID, new double[loadLen], i, nodes)) return false;
		
		return true;
	}
	
	//tw check
	protected boolean evaluateTW(Solution solu, int[] cIDs) {
		if(solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) return true;
		
		int i = cIDs[0];
		int u = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		Route u_route = solu.getRoute(u_rID);
		int t = solu.getPrevCustomer(u);
		
		if(u == i) return false;
		
		// Early exit when i cannot be reached from t before i's last due time.
		if(!preConditionTimeWindow(solu, new int[] {t, i})) return false;
		
		// updateTimeWindowInfo adds into these fields, so they must be zeroed first.
		waitingTimeSaving = 0;
		delayTimeSaving = 0;
		timeSaving = 0;
		if(dict == null) dict = new HashMap<Integer, Info>();
		List<Integer> nodes = null;
		
		//insert (t, i)
		nodes = Arrays.asList(i);
		if(!updateTimeWindowInfo(solu, u_rID, t, nodes, false)) return false;
		
		//others
		nodes = u_route.getCustomerList().subList(u_pos, u_route.numOfCustomers());
		// Propagation from i through u and onward may stop early once a leave time matches the
		// stored one.
		if(!updateTimeWindowInfo(solu, u_rID, i, nodes, false)) return false;
		
		//end point
		if(!checkEndDepotTW(solu, u_route.last(), u_route.getVehicle().getEndID())) return false;
		
		int u_lID = u_route.last();
		// Change in the route's arrival time at its end depot, using the last customer's leave
		// time from dict when present.
		u_timeSaving = updateTime(solu, u_rID, u_lID);
		timeSaving = u_timeSaving;
		
		return true;
	}
	
	public boolean evaluate(Solution solu, int[] cIDs) {
		int i = cIDs[0];
		int u = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		int u_rID = u_aux.getrID();
		Route u_route = solu.getRoute(u_rID);
		int t = solu.getPrevCustomer(u);
		Problem prob = solu.getProblem();
		
		// Reset so a rejected insertion reports zero customer and vehicle savings.
		numCustomerSaving = 0;
		numVehicleSaving = 0;
		
		if(u == i) return false;
		
		//vehicle type
		if(!evaluateAllowVehicle(solu, cIDs)) return false;
		
		//pickup delivery sequence
		if(!evaluatePickupDeliverySequence(solu, cIDs)) return false;
		
		//load constraint
		dict = null;
		// dict was cleared just before, so this check and evaluateTW start from an empty tentative
		// map instead of reusing entries from an earlier evaluation.
		if(!evaluatePickupDelivery(solu, cIDs)) return false;
		
		int loadLen = prob.getLoadLen();
		if(u_newLoad == null) u_newLoad = new double[loadLen];
		for(int l = 0; l < loadLen; l++) {
			// Adds i's pickup to the route load, and also subtracts its delivery when Utils
			// returns more than one entry for i; e.g. load 12, pickup 3, delivery 2 gives 15, or
			// 13.
			u_newLoad[l] = u_route.getObjectives().getLoad()[l] + prob.getNode(i).getPickup()[l];
			if(Utils.getPickupDelivery(prob, i).size() > 1) 
				u_newLoad[l] -= prob.getNode(i).getDelivery()[l];
		}
		penaltyLoadSaving = new double[loadLen];
		// The factor 1.0 means any load above capacity rejects the insertion.
		double ls = 1.0;
		for(int l = 0; l < loadLen; l++) {
			if(u_newLoad[l] > ls * u_route.getVehicle().getCapacity()[l]) return false;
		}
		
		//distance saving
		double u_changedDist = prob.getDistance(t, i) + prob.getDistance(i, u) - prob.getDistance(t, u);
		// Added length of replacing edge t–u with t–i and i–u; e.g. t–i 4, i–u 8, t–u 10 gives +2,
		// which move adds to the totals.
		distSaving = u_changedDist;
		u_newDist = u_route.getObjectives().getDistance() + distSaving;
		if(u_newDist > prob.getMaxRouteLength()) return false;
		
		//time window constraint
		boolean flag = true;
		if(solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class)
			flag = evaluateTW(solu, cIDs);
		// A feasible insertion puts one more customer on a route.
		if(flag) numCustomerSaving = 1;
		
		return flag;
	}
	
	protected void movePickupDelivery(Solution solu, int[] cIDs) {
		if(solu.getProblem().getProblemType().getClass() != CVRPPD.class &&
				solu.getProblem().getProblemType().getClass() != CVRPPDTW.class) return;
		
		setPickupDeliveryInfo(solu);
	}
	
	protected void moveTW(Solution solu, int[] cIDs) {
		if(solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class) return;
		
		int u = cIDs[1];
		Info u_aux = solu.getInfo(u);
		int u_rID = u_aux.getrID();
		Route u_route = solu.getRoute(u_rID);
		
		// Commits the tentative time-window Info entries before the deltas are added.
		setTimeWindowInfo(solu);
	
		TimeWindowObjectives uRouteObjs = (TimeWindowObjectives) u_route.getObjectives();
		// The same deltas go into both the route's and the solution's objectives so their totals
		// stay in step.
		uRouteObjs.addWaitingTime(waitingTimeSaving);
		uRouteObjs.addDelayTime(delayTimeSaving);
		uRouteObjs.addTime(timeSaving);
		TimeWindowObjectives soluObjs = (TimeWindowObjectives) solu.getObjectives();
		soluObjs.addWaitingTime(waitingTimeSaving);
		soluObjs.addDelayTime(delayTimeSaving);
		soluObjs.addTime(timeSaving);
	}
	
	public void move(Solution solu, int[] cIDs) {
		int i = cIDs[0];
		int u = cIDs[1];
		Info u_aux = solu.getInfo(u);
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		Route u_route = solu.getRoute(u_rID);
		
		//update sub_route (not include u)
		movePickupDelivery(solu, cIDs);
		
		//update sub_route (include u)
		if(solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class)
			moveTW(solu, cIDs);
		// Shifts u and each later customer one place right; this runs before i enters the list, so
		// i is not shifted.
		for(int idx = u_pos; idx < u_route.numOfCustomers(); idx++) {
			int cID = u_route.getCustomer(idx);
			solu.getInfo(cID).addPos(1);
		}
		
		//update i
		solu.getInfo(i).setrID(u_rID);
		solu.getInfo(i).setPos(u_pos);
		
		//update u route
		solu.getObjectives().addDistance(distSaving);
		// The delta is taken against the route's old load, so it must precede setLoad below.
		solu.getObjectives().addLoad(Utils.arraySub(u_newLoad, u_route.getObjectives().getLoad()), true);
		// Only u's route list changes; i's route id and position were set just above.
		u_route.getCustomerList().add(u_pos, i);
		u_route.getObjectives().setDistance(u_newDist);
		u_route.getObjectives().setLoad(u_newLoad);
	}
	
	public Object execute(Object obj) {
		Object[] paras = (Object[])obj;
		Solution solu = (Solution) paras[0];
		int[] cIDs = (int[]) paras[1];
		// A wrong argument count is only logged; evaluation still runs, and true is returned
		// whether or not the move was applied.
		if(cIDs.length != 2) LOG.error("Must have 2 customers in LocalSearch {}", name);
		
		if(evaluate(solu, cIDs)) {
			move(solu, cIDs);
		}
		
		return true;
	}
}
