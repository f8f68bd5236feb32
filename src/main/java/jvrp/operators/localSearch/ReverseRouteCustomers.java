/*
 * Reverses the customer order of one route while the vehicle keeps its start and end depots, so
 * both depot legs change. evaluate first rejects routes that hold both ends of a pickup-delivery
 * pair. It then checks loads, the maximum route length and time windows, leaving the deltas and
 * the working dict in inherited fields. move adds those deltas to the route and solution
 * objectives and rewrites customer positions. execute runs move for a route ID only when evaluate
 * succeeds.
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

public class ReverseRouteCustomers extends LocalSearch{
	private double newDist;
	
	public ReverseRouteCustomers(HashMap<String,Object> parameters){
		super(parameters);
		this.name = "ReverseRoute";
	}

	@Override
	protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
		return true;
	}

	@Override
	protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
		if(solu.getProblem().getProblemType().getClass()!=CVRPPD.class && 
				solu.getProblem().getProblemType().getClass()!=CVRPPDTW.class){
			return true;
		}

		Problem prob = solu.getProblem();
		int rID = cIDs[0];
		Route route = solu.getRoute(rID);
		// The live customer list is only read here, not changed.
		List<Integer> nodes = route.getCustomerList();
		// A customer whose pickupAt or deliveryTo names another customer on this route blocks the
		// move, because reversing puts that pair in the opposite order. A value of -1 means no
		// partner, and a self-reference is ignored.
		for(int cID:nodes){
			int pickupAt = prob.getNode(cID).getPickupAt();
			int deliveryTo =  prob.getNode(cID).getDeliveryTo();
			if(pickupAt>-1 || deliveryTo>-1){	
				if(pickupAt>-1 && pickupAt!=cID && nodes.contains(pickupAt))
					return false;
				if(deliveryTo>-1 && deliveryTo!=cID && nodes.contains(deliveryTo))
					return false;
			}
		}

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
		// Load per dimension at the depot side, taken from the first customer's recorded load plus
		// its delivery minus its pickup.
		double[] depotDelivery = new double[loadLen];
		for(l=0; l<loadLen; l++)
			depotDelivery[l] = solu.getInfo(fID).getLoad()[l] + prob.getNode(fID).getDelivery()[l] - prob.getNode(fID).getPickup()[l];
		// The reversed sequence still leaves from the vehicle's own start depot.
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
		// Times the reversed customers from the unchanged start depot. The first customer, now
		// last, is then checked against the end depot's window.
		int dID = route.getVehicle().getStartID();
		if(!updateTimeWindowInfo(solu,rID,dID,nodes,true))
			return false;
		if(!checkEndDepotTW(solu,route.first(),route.getVehicle().getEndID()))
			return false;

		// The depots stay in place, so no depot leg is exchanged and timeSaving is just what
		// updateTime returns.
		this.timeSaving  = updateTime(solu,rID,route.first());
		return true;	
	}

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
		
		// distSaving stays 0 only for a Euclidean map with one shared depot, where reversal keeps
		// every edge length.
		this.distSaving = 0;
		// Reset so evaluatePickupDelivery starts a new dict, which evaluateTW later reuses.
		this.dict = null;
		if(!this.evaluatePickupDelivery(solu, cIDs))
			return false;
		// for non-Euclidean map services or different start and end depots, recompute the length of the reversed route
		if(prob.getMapService().getClass()!=Euclidean.class || route.getVehicle().getStartID()!=route.getVehicle().getEndID()){
			double oldDist = route.getObjectives().getDistance();
			int sdID = route.getVehicle().getStartID();
			int edID = route.getVehicle().getEndID();
			// With start S, end E and customers a,b, the old path is S-a, a-b, b-E and the new one
			// S-b, b-a, a-E. So even Euclidean lengths change when S and E differ.
			this.newDist = prob.getDistance(sdID, route.last());
			for(int idx=route.numOfCustomers()-1;idx>=1;--idx){
				int cID1 = route.getCustomer(idx),cID2 = route.getCustomer(idx-1);
				this.newDist += prob.getDistance(cID1, cID2);;
			}
			this.newDist += prob.getDistance(route.first(), edID);
			// A reversal longer than the maximum route length is rejected; distSaving is still 0
			// at that point.
			if(this.newDist > prob.getMaxRouteLength())
				return false;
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
		int idx,rID = cIDs[0],cID1,cID2;
		Route route = solu.getRoute(rID);
		this.movePickupDelivery(solu,cIDs);
		if(solu.getProblem().getSolutionType().getClass()==TimeWindowSolutionType.class){
			this.moveTW(solu,cIDs);
		}
		// distSaving is new minus old length, so adding it turns the stored distance into the
		// reversed length.
		route.getObjectives().addDistance(this.distSaving);
		// Each customer at idx trades positions with the one at n-1-idx. With four customers 0↔3
		// and 1↔2 swap; with an odd count the middle one stays.
		for(idx=0;idx<route.numOfCustomers()/2;++idx){
			cID1 = route.getCustomer(idx);
			cID2 = route.getCustomer(route.numOfCustomers()-1-idx);
			solu.getInfo(cID1).setPos(route.numOfCustomers()-1-idx);
			solu.getInfo(cID2).setPos(idx);
		}
		
		// The route's own list is reversed after the positions are set, and matches the indices
		// just written.
		Collections.reverse(route.getCustomerList());
		solu.getObjectives().addDistance(this.distSaving);
	}

	@Override
	public Object execute(Object object) throws JMException {
		Object[] paras = (Object[])object;
		Solution solu = (Solution)paras[0];
		int rID = (int)paras[1];
		// execute returns true whether or not the move was applied.
		if(evaluate(solu,new int[]{rID}))
			this.move(solu, new int[]{rID});
		return true;

	}

}
