/*
 * Reverses the customer order of one route and swaps its vehicle's start and end depot IDs, so the
 * vehicle drives the same path backwards. evaluate checks the reversal against pickup-delivery
 * loads, the maximum route length and time windows without changing the route. It leaves the
 * deltas and the working dict in inherited fields. move then adds those deltas to the route and
 * solution objectives and rewrites customer positions, so it must follow a successful evaluate on
 * the same route; execute chains the two for a route ID.
 */
package jvrp.operators.localSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.JMException;
import jvrp.util.mapService.Euclidean;

public class ReverseRoute extends LocalSearch{
	/**
	 * Length of the reversed path; set only when the map service is not Euclidean.
	 */
	private double newDist;
	
	public ReverseRoute(HashMap<String,Object> parameters){
		super(parameters);
		this.name = "ReverseRoute";
	}

	@Override
	protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
		return true;
	}

	@Override
	protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
		return true;
	}
	
	@Override
	protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
		if(solu.getProblem().getProblemType().getClass()!=CVRPPD.class && 
				solu.getProblem().getProblemType().getClass()!=CVRPPDTW.class){
			return true;
		}
		
		int rID = cIDs[0],fID;
		Route route = solu.getRoute(rID);
		if (dict == null)dict = new HashMap<>();
		Problem prob = solu.getProblem();
		fID=route.first();
		int l,loadLen = prob.getLoadLen();
		// Depot-side load, derived per load dimension from the first customer: its recorded load
		// plus its delivery minus its pickup; e.g. load 10, delivery 4, pickup 1 gives 13.
		double[] depotDelivery = new double[loadLen];
		for(l=0; l<loadLen; l++)
			depotDelivery[l] = solu.getInfo(fID).getLoad()[l] + prob.getNode(fID).getDelivery()[l] - prob.getNode(fID).getPickup()[l];
		int dID = route.getVehicle().getStartID();
		List<Integer> reversedNodes = new ArrayList<Integer>(route.getCustomerList());
		Collections.reverse(reversedNodes);
		return this.updatePickupDeliveryInfo(solu, rID, depotDelivery, dID, reversedNodes);
	}

	@Override
	protected boolean evaluateTW(Solution solu, int[] cIDs) {
		if(solu.getProblem().getSolutionType().getClass()!=TimeWindowSolutionType.class){
			return true;
		}
		int rID = cIDs[0];
		Route route = solu.getRoute(rID);
		List<Integer> nodes = new ArrayList<Integer>(route.getCustomerList());
		Collections.reverse(nodes);
		this.waitingTimeSaving = 0.0;
		this.delayTimeSaving = 0.0;
		this.timeSaving  = 0.0;
		if (dict == null)dict = new HashMap<>();
		// After move the vehicle starts at the old end depot, so the reversed sequence is timed
		// from there.
		int dID = route.getVehicle().getEndID();
		if(!updateTimeWindowInfo(solu,rID,dID,nodes,true))
			return false;
		// The first customer becomes the last stop, so its arrival at the old start depot must fit
		// that depot's window. timeSaving then replaces the leg from the first customer to the end
		// depot with the leg to the start depot.
		if(!checkEndDepotTW(solu,route.first(),route.getVehicle().getStartID()))
			return false;

		// the reversed route ends at the start depot
		this.timeSaving  = updateTime(solu,rID,route.first()) + solu.getProblem().getTime(route.first(),route.getVehicle().getStartID())
				- solu.getProblem().getTime(route.first(),dID);
		return true;	}

	@Override
	public boolean evaluate(Solution solu, int[] cIDs) {
		int rID = cIDs[0];
		Route route = solu.getRoute(rID);
		Problem prob = solu.getProblem();
		this.numCustomerSaving = 0;
		this.numVehicleSaving = 0;
		
		if(!evaluateAllowVehicle(solu, cIDs))
			return false;
		if(!evaluatePickupDeliverySequence(solu, cIDs))
			return false;
		
		// With Euclidean distances each edge is equally long in both directions, so the reversed
		// path keeps its length and distSaving stays 0.
		this.distSaving = 0;
		// Cleared so that evaluatePickupDelivery creates a fresh dict, which evaluateTW then
		// reuses.
		this.dict = null;
		if(!this.evaluatePickupDelivery(solu, cIDs))
			return false;
		// for non-Euclidean map services, recompute the length of the reversed route
		if(prob.getMapService().getClass()!=Euclidean.class){
			double oldDist = route.getObjectives().getDistance();
			int sdID = route.getVehicle().getStartID();
			int edID = route.getVehicle().getEndID();
			// Walks the new order: old end depot to the last customer, back through each adjacent
			// pair, then first customer to the old start depot; customers a,b,c give E-c, c-b,
			// b-a, a-S.
			newDist = prob.getDistance(edID, route.last());
			for(int idx=route.numOfCustomers()-1;idx>=1;--idx){
				int cID1 = route.getCustomer(idx),cID2 = route.getCustomer(idx-1);
				this.newDist += prob.getDistance(cID1, cID2);;
			}
			this.newDist += prob.getDistance(route.first(), sdID);
			if(this.newDist > prob.getMaxRouteLength())
				return false;
			// New minus old, so a longer reversed path gives a positive value, which move adds to
			// both distance objectives.
			this.distSaving = this.newDist - oldDist;
		}
		
		boolean flag = true;
		if(solu.getProblem().getSolutionType().getClass()==TimeWindowSolutionType.class){
			flag = evaluateTW(solu,cIDs);
		}
							
		return flag;



	}

	@Override
	protected void movePickupDelivery(Solution solu, int[] cIDs) {
		if(solu.getProblem().getProblemType().getClass()!=CVRPPD.class && 
				solu.getProblem().getProblemType().getClass()!=CVRPPDTW.class){
			return;
		}
		this.setPickupDeliveryInfo(solu);
	}
	
	@Override
	protected void moveTW(Solution solu, int[] cIDs) {
		
		if(solu.getProblem().getSolutionType().getClass()!=TimeWindowSolutionType.class){
			return;
		}
		int rID = cIDs[0];
		Route route = solu.getRoute(rID);
		this.setTimeWindowInfo(solu);
		TimeWindowObjectives routeObjs;
		routeObjs = (TimeWindowObjectives)route.getObjectives();
		routeObjs.addWaitingTime(this.waitingTimeSaving);
		routeObjs.addDelayTime(this.delayTimeSaving);
		routeObjs.addTime(this.timeSaving);
		routeObjs = (TimeWindowObjectives)solu.getObjectives();
		routeObjs.addWaitingTime(this.waitingTimeSaving);
		routeObjs.addDelayTime(this.delayTimeSaving);
		routeObjs.addTime(this.timeSaving);
	}	

	@Override
	public void move(Solution solu, int[] cIDs) {
		int idx,rID = cIDs[0],cID1,cID2,sdID,edID;
		Route route = solu.getRoute(rID);
		movePickupDelivery(solu,cIDs);
		if(solu.getProblem().getSolutionType().getClass()==TimeWindowSolutionType.class){
			moveTW(solu,cIDs);
		}
		sdID = route.getVehicle().getStartID();
		edID = route.getVehicle().getEndID();
		route.getVehicle().setStartID(edID);
		route.getVehicle().setEndID(sdID);
		route.getObjectives().addDistance(this.distSaving);
		// Each customer takes its mirrored index n-1-idx; with five customers 0↔4 and 1↔3 swap and
		// index 2 keeps its position.
		for(idx=0;idx<route.numOfCustomers()/2;++idx){
			cID1 = route.getCustomer(idx);
			cID2 = route.getCustomer(route.numOfCustomers()-1-idx);
			solu.getInfo(cID1).setPos(route.numOfCustomers()-1-idx);
			solu.getInfo(cID2).setPos(idx);
		}
		
		// The list is reversed only after the positions are written, and those positions match the
		// reversed order.
		Collections.reverse(route.getCustomerList());
		solu.getObjectives().addDistance(this.distSaving);
	}

	@Override
	public Object execute(Object object) throws JMException {
		Object[] paras = (Object[])object;
		Solution solu = (Solution)paras[0];
		int rID = (int)paras[1];
		// execute returns true whether or not the reversal was applied.
		if(evaluate(solu,new int[]{rID}))
			this.move(solu, new int[]{rID});
		return true;

	}

}
