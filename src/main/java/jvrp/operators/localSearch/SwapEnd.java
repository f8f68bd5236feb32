/*
 * Evaluates and applies an exchange of route tails between two different routes. The customers
 * after u move behind i, the customers after i move behind u, and the two vehicles trade end
 * depots. execute calls evaluate and, only if it passes, move. evaluate runs the vehicle,
 * pickup-delivery order, pickup-delivery load, capacity, route-length and (for time-window
 * solutions) time-window checks, and stores the new distances, loads and time changes in fields.
 * move and its helpers read those fields, so move must directly follow a successful evaluate on
 * the same solution and customer pair.
 */
package jvrp.operators.localSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jvrp.core.Info;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Description: To swap the end of routes:
 * u: (0, ..., u, v, ...) -> (0, ..., u, i, ...)
 * i: (0, ..., i, j, ...) -> (0, ..., i, v, ...)
 * u          v              u          i
 * i          j              i          v
 *         
 * Note: u, v may be in the same route
 *       i, j may be in the same route
 *       u, v may be (depot, u)
 *       Both depots must not be empty
 *                            
 */
public class SwapEnd extends LocalSearch
{
	/**
	 * Used by execute to report a customer array of the wrong length.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SwapEnd.class.getName());
	
	/**
	 * Distances of the two routes after the swap, set by evaluate as each route's current distance
	 * plus its change and written to the route objectives by move.
	 */
	private double u_newDist;
	private double i_newDist;
	/**
	 * Per-dimension loads after the swap, allocated on first use with the problem's load length
	 * and overwritten by each evaluate; move passes these same arrays to setValues.
	 */
	private double u_newLoad[];
	private double i_newLoad[];
	
	/**
	 * Waiting and delay changes for u's route, computed in evaluateTW and added to its objectives
	 * by moveTW; the i fields below hold the matching values for i's route.
	 */
	private double u_waitingTimeSaving;
	private double u_delayTimeSaving;
	
	private double i_waitingTimeSaving;
	private double i_delayTimeSaving;
	
	private double u_penaltyTWSaving;
	private double i_penaltyTWSaving;
	
	private double u_penaltyLoadSaving[];
	private double i_penaltyLoadSaving[];
	
	/**
	 * Travel-time changes of the two routes from evaluateTW; moveTW adds each to its route's
	 * objectives.
	 */
	private double u_timeSaving;
	private double i_timeSaving;
	
	
	/**
	 * Passes the parameter map to LocalSearch and sets the name used in the log message of
	 * execute.
	 */
	public SwapEnd(HashMap<String, Object> parameters)
	{
		super(parameters);
		name = "SwapEnd";
	}
	
	
	/**
	 * Accepts the move only when matchVehicle allows every customer after u on i's vehicle and
	 * every customer after i on u's vehicle. Pairs in the same route, and pairs where both u and i
	 * are last, are rejected first. An empty tail on one side makes its loop do nothing.
	 */
	@Override
	protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs)
	{
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		int v = solu.getPrevCustomer(i);
		int j = solu.getNextCustomer(i);
		int x = solu.getPrevCustomer(u);
		int y = solu.getNextCustomer(u);
		
		Problem prob = solu.getProblem();
		
		if(u_rID == i_rID) // ERROR
			return false;
		
		if(i_pos == (i_route.numOfCustomers()-1) && 
				u_pos == (u_route.numOfCustomers()-1))
			return false;
		
		// Check vehicle
		String i_VehID = solu.getRoute(i_rID).getVehicle().getId();
		for(int idx = u_pos+1; idx < u_route.numOfCustomers(); idx++)
		{
			int cID = u_route.getCustomer(idx);
			if(!solu.getProblem().matchVehicle(cID, i_VehID))
				return false;
		}
		
		String u_VehID = solu.getRoute(u_rID).getVehicle().getId();
		for(int idx = i_pos+1; idx < i_route.numOfCustomers(); idx++)
		{
			int cID = i_route.getCustomer(idx);
			if(!solu.getProblem().matchVehicle(cID, u_VehID))
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * For pickup-and-delivery problem types only, rejects the move when a moved customer's pickup
	 * or delivery partner is not itself among the moved customers; other types pass. Both tails
	 * are pooled into one list, so a partner in either tail satisfies the check, and only values
	 * above -1 are treated as partner ids.
	 */
	@Override
	protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs)
	{
		if((solu.getProblem().getProblemType().getClass() != CVRPPD.class) && 
			(solu.getProblem().getProblemType().getClass() != CVRPPDTW.class))
			return true;
		
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		int v = solu.getPrevCustomer(i);
		int j = solu.getNextCustomer(i);
		int x = solu.getPrevCustomer(u);
		int y = solu.getNextCustomer(u);
		
		Problem prob = solu.getProblem();
		
		if(u_rID == i_rID) // ERROR
			return false;
		
		if(i_pos == (i_route.numOfCustomers()-1) &&
				u_pos == (u_route.numOfCustomers()-1))
			return false;
		
		
		// The pickup and delivery partners of every moved customer
		// must be moved along with it
		List<Integer> nodes = new ArrayList<>();
		for(int idx = u_pos+1; idx < u_route.numOfCustomers(); idx++)
		{
			nodes.add(u_route.getCustomer(idx));
		}
		for(int idx = i_pos+1; idx < i_route.numOfCustomers(); idx++)
		{
			nodes.add(i_route.getCustomer(idx));
		}

		for(int cID : nodes)
		{
			int pickupAt = prob.getNode(cID).getPickupAt();
			int deliveryTo = prob.getNode(cID).getDeliveryTo();
			if(pickupAt > -1 || deliveryTo > -1) 
			{
				if(pickupAt > -1)
				{
					if(!nodes.contains(pickupAt))
						return false;
				}
				if(deliveryTo > -1)
				{
					if(!nodes.contains(deliveryTo))
						return false;
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * For pickup-and-delivery types, checks both new routes segment by segment through
	 * updatePickupDeliveryInfo and fails at the first failing segment. It first derives each
	 * vehicle's starting load: the load stored in the first customer's info, plus that customer's
	 * delivery, minus its pickup. Deliveries of the leaving tail are then subtracted and those of
	 * the arriving tail added. Example with one dimension: load 8 at a first customer delivering 3
	 * and picking up 1 gives 10; a leaving tail delivering 4 and an arriving one delivering 6 give
	 * 12.
	 */
	@Override
	protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs)
	{
		if((solu.getProblem().getProblemType().getClass() != CVRPPD.class) && 
			(solu.getProblem().getProblemType().getClass() != CVRPPDTW.class))
			return true;
		
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		int v = solu.getPrevCustomer(i);
		int j = solu.getNextCustomer(i);
		int x = solu.getPrevCustomer(u);
		int y = solu.getNextCustomer(u);
		
		Problem prob = solu.getProblem();
		
		if(u_rID == i_rID) // ERROR
			return false;
		
		if(i_pos == (i_route.numOfCustomers()-1) &&
				u_pos == (u_route.numOfCustomers()-1))
			return false;
		
		
		// evaluate nulls dict before calling this method, so a new map is created here for each
		// evaluation.
		if(dict == null)
			dict = new HashMap<>();
		
		// Construct: depot -> [ol=before u] 
		// and depot -> [ol=before i]
		// depot -> u 
		int fID = u_route.first();
		int loadLen = prob.getLoadLen();
		double[] u_depotDelivery = new double[loadLen];
		double[] i_depotDelivery = new double[loadLen];
		for(int l = 0; l < loadLen; l++)
		{
			u_depotDelivery[l] = solu.getInfo(fID).getLoad()[l];
			u_depotDelivery[l] += prob.getNode(fID).getDelivery()[l];
			u_depotDelivery[l] -= prob.getNode(fID).getPickup()[l];
		}
		
		fID = i_route.first();
		for(int l = 0; l < loadLen; l++)
		{
			i_depotDelivery[l] = solu.getInfo(fID).getLoad()[l];
			i_depotDelivery[l] += prob.getNode(fID).getDelivery()[l];
			i_depotDelivery[l] -= prob.getNode(fID).getPickup()[l];
		}
		for(int idx = u_pos+1; idx < u_route.numOfCustomers(); idx++)
		{
			int cID = u_route.getCustomer(idx);
			for(int l = 0; l < loadLen; l++)
			{
				u_depotDelivery[l] -= prob.getNode(cID).getDelivery()[l];
				i_depotDelivery[l] += prob.getNode(cID).getDelivery()[l];
			}
		}
		for(int idx = i_pos+1; idx < i_route.numOfCustomers(); idx++)
		{
			int cID = i_route.getCustomer(idx);
			for(int l = 0; l < loadLen; l++)
			{
				i_depotDelivery[l] -= prob.getNode(cID).getDelivery()[l];
				u_depotDelivery[l] += prob.getNode(cID).getDelivery()[l];
			}
		}
		
		// depot -> u [new_u_route]	// depot is replaced
		List<Integer> nodes = u_route.getCustomerList().subList(0, u_pos+1);
		// The new u route's prefix, up to and including u, starts from the vehicle's start depot
		// with the adjusted starting load.
		if(!updatePickupDeliveryInfo(solu, u_rID, u_depotDelivery, u_route.getVehicle().getStartID(), nodes))
			return false;
		
		// u -> i_end [new_u_route]	// depot is u
		// If u_pos is not the start, delivery is zero
		if(u_pos != 0) u_depotDelivery = new double[loadLen];
		nodes = i_route.getCustomerList().subList(i_pos+1, i_route.numOfCustomers());
		// i's old tail is checked with u as its starting node, after the prefix, so the segments
		// follow the order the new route visits them.
		if(!updatePickupDeliveryInfo(solu, u_rID, u_depotDelivery, u, nodes))
			return false;
		
		// depot -> i [new_i_route]	// depot is replaced
		nodes = i_route.getCustomerList().subList(0, i_pos+1);
		if(!updatePickupDeliveryInfo(solu, i_rID, i_depotDelivery, 
										i_route.getVehicle().getStartID(), nodes))
			return false;
		
		// i -> u_end [new_i_route]	// depot is i
		// If i_pos is not the start, delivery is zero
		if(i_pos != 0) i_depotDelivery = new double[loadLen];
		nodes = u_route.getCustomerList().subList(u_pos+1, u_route.numOfCustomers());
		if(!updatePickupDeliveryInfo(solu, i_rID, i_depotDelivery, i, nodes))
			return false;
		
		return true;
	}
	
	
	/**
	 * For time-window solutions, checks the two new links and both relocated tails, then derives
	 * per-route and total waiting, delay and time changes. The new links are u to the node after i
	 * and i to the node after u, screened by preConditionTimeWindow before the tail updates. Each
	 * tail is passed to updateTimeWindowInfo behind its new predecessor. checkEndDepotTW then
	 * tests the end depot that travels with that tail, from the new route's last node, which is
	 * the predecessor itself when the tail is empty.
	 */
	@Override
	protected boolean evaluateTW(Solution solu, int[] cIDs)
	{
		if(solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class)
			return true;
		
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		int v = solu.getPrevCustomer(i);
		int j = solu.getNextCustomer(i);
		int x = solu.getPrevCustomer(u);
		int y = solu.getNextCustomer(u);
		
		if(u_rID == i_rID) // ERROR
			return false;
		
		if(i_pos == (i_route.numOfCustomers()-1) &&
				u_pos == (u_route.numOfCustomers()-1))
			return false;
		
		// depot -> u -> i_end   new_u_route
		// depot -> i -> u_end	 new_i_route
		// u and j may be depots
		// i may be one before y  (y != -1)
		// u may be one after v   (x != -1)
		if(!preConditionTimeWindow(solu, new int[]{u, j}))
			return false;
		if(!preConditionTimeWindow(solu, new int[]{i, y}))
			return false;
		
		// Check time-window
		waitingTimeSaving = 0;
		delayTimeSaving = 0;
		timeSaving = 0;
		
		if(dict == null)
			dict = new HashMap<>();
		
		// depot -> u -> i_end   is new_u_route
		List<Integer> nodes = 
				i_route.getCustomerList().subList(i_pos+1, i_route.numOfCustomers());
		if(!updateTimeWindowInfo(solu, u_rID, u, nodes, false))
			return false;
		// the end depot of i's route moves with its end
		if(i_pos < i_route.numOfCustomers()-1)
		{
			if(!checkEndDepotTW(solu, i_route.last(), i_route.getVehicle().getEndID()))
				return false;
		}
		else if(!checkEndDepotTW(solu, u, i_route.getVehicle().getEndID()))
			return false;
		
		u_waitingTimeSaving = waitingTimeSaving;
		u_delayTimeSaving = delayTimeSaving;
		
		// Removes the old waits and delays of u's tail by walking the shorter side of u. Near the
		// start it subtracts the route totals and adds back the prefix; otherwise it subtracts the
		// tail entries directly. Example: with 6 customers, u_pos 1 walks indices 0 and 1, and
		// u_pos 4 walks index 5.
		if(u_pos < u_route.numOfCustomers()/2)
		{
			TimeWindowObjectives uRouteObjs = (TimeWindowObjectives)u_route.getObjectives();
			u_waitingTimeSaving += -uRouteObjs.getWaitingTime();
			u_delayTimeSaving += -uRouteObjs.getDelayTime();
			for(int idx = 0; idx <= u_pos; idx++)
			{
				int cID = u_route.getCustomer(idx);
				TimeWindowInfo twInfo = (TimeWindowInfo)solu.getInfo(cID);
				u_waitingTimeSaving += twInfo.getWaitTime();
				u_delayTimeSaving += twInfo.getDelayTime();
			}
		}
		else
		{
			for(int idx = u_pos+1; idx < u_route.numOfCustomers(); idx++)
			{
				int cID = u_route.getCustomer(idx);
				TimeWindowInfo twInfo = (TimeWindowInfo)solu.getInfo(cID);
				u_waitingTimeSaving -= twInfo.getWaitTime();
				u_delayTimeSaving -= twInfo.getDelayTime();
			}
		}
		
		// Adds the old waits and delays of i's tail into u's figures, with the same shorter-side
		// choice. Because i's figures are later taken as the totals minus u's, these adjustments
		// cancel across the two routes and leave waitingTimeSaving and delayTimeSaving unchanged.
		if(i_pos < i_route.numOfCustomers()/2)
		{
			TimeWindowObjectives iRouteObjs = (TimeWindowObjectives)i_route.getObjectives();
			u_waitingTimeSaving += iRouteObjs.getWaitingTime();
			u_delayTimeSaving += iRouteObjs.getDelayTime();
			for(int idx = 0; idx <= i_pos; idx++)
			{
				int cID = i_route.getCustomer(idx);
				TimeWindowInfo twInfo = (TimeWindowInfo)solu.getInfo(cID);
				u_waitingTimeSaving -= twInfo.getWaitTime();
				u_delayTimeSaving -= twInfo.getDelayTime();
			}
		}
		else
		{
			for(int idx = i_pos+1; idx < i_route.numOfCustomers(); idx++)
			{
				int cID = i_route.getCustomer(idx);
				TimeWindowInfo twInfo = (TimeWindowInfo)solu.getInfo(cID);
				u_waitingTimeSaving += twInfo.getWaitTime();
				u_delayTimeSaving += twInfo.getDelayTime();
			}
		}
		
		// depot -> i -> u_end   is new_i_route
		nodes = u_route.getCustomerList().subList(u_pos+1, u_route.numOfCustomers());
		if(!updateTimeWindowInfo(solu, i_rID, i, nodes, false))
			return false;
		if(u_pos < u_route.numOfCustomers()-1)
		{
			if(!checkEndDepotTW(solu, u_route.last(), u_route.getVehicle().getEndID()))
				return false;
		}
		else if(!checkEndDepotTW(solu, i, u_route.getVehicle().getEndID()))
			return false;
		
		i_waitingTimeSaving = waitingTimeSaving - u_waitingTimeSaving;
		i_delayTimeSaving = delayTimeSaving - u_delayTimeSaving;
		
		// Time: u_pos is the last customer in new_u_route
		int u_lID = i_route.last();
		if(i_route.last() == i) u_lID = u;
		u_timeSaving = updateTime(solu, u_rID, u_lID) + solu.getProblem().getTime(u_lID, i_route.getVehicle().getEndID())
				- solu.getProblem().getTime(u_lID, u_route.getVehicle().getEndID());
		
		// Time: i_pos is the last customer in new_i_route
		int i_lID = u_route.last();
		if(u_route.last() == u) i_lID = i;
		i_timeSaving = updateTime(solu, i_rID, i_lID) + solu.getProblem().getTime(i_lID, u_route.getVehicle().getEndID())
				- solu.getProblem().getTime(i_lID, i_route.getVehicle().getEndID());
		
		timeSaving = u_timeSaving + i_timeSaving;
		if(u_rID == i_rID) timeSaving -= u_timeSaving;
		
		timeSaving = u_timeSaving + i_timeSaving;
		
		return true;
	}
	
	
	/**
	 * Returns false at the first failed check; on success the fields hold everything move applies.
	 * Here v is the node after u and j the node after i, so u to v and i to j are the links the
	 * swap breaks.
	 */
	@Override
	public boolean evaluate(Solution solu, int[] cIDs)
	{
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		int j = solu.getNextCustomer(i);
		int v = solu.getNextCustomer(u);
		
		Problem prob = solu.getProblem();
		
		if(u_rID == i_rID) // ERROR
			return false;
		
		if(i_pos == (i_route.numOfCustomers()-1) &&
				u_pos == (u_route.numOfCustomers()-1))
			return false;
		
		if(!evaluateAllowVehicle(solu, cIDs))
			return false;
		
		if(!evaluatePickupDeliverySequence(solu, cIDs))
				return false;
				
		// Cleared so that the pickup-delivery and time-window steps start from a new map for this
		// move.
		dict = null;
		if(!evaluatePickupDelivery(solu, cIDs))
			return false;
		
		int loadLen = prob.getLoadLen();
		
		// New load of routes u, i
		// -> increase in i_nextLoad must be matched with the serve of u
		
		double u_prevLoad[] = new double[loadLen];
		double u_nextLoad[] = new double[loadLen];
		// Splits u's route load into the part up to and including u and the tail part. It sums
		// pickups (less deliveries for customers whose Utils.getPickupDelivery list has more than
		// one entry) over the shorter side of u, and takes the other part as the route load minus
		// that sum. Example: route load 10 with a prefix sum of 6 gives a tail load of 4.
		if(u_pos < u_route.numOfCustomers()/2)
		{
			for(int l = 0; l < loadLen; l++)
			{
				for(int idx = 0; idx <= u_pos; idx++)
				{
					int cID = u_route.getCustomer(idx);
					u_prevLoad[l] += prob.getNode(cID).getPickup()[l];
					if(Utils.getPickupDelivery(prob, cID).size() > 1)
						u_prevLoad[l] -= prob.getNode(cID).getDelivery()[l];
				}
				u_nextLoad[l] = u_route.getObjectives().getLoad()[l] - u_prevLoad[l];
			}
		}
		else
		{
			for(int l = 0; l < loadLen; l++)
			{
				for(int idx = u_pos+1; idx < u_route.numOfCustomers(); idx++)
				{
					int cID = u_route.getCustomer(idx);
					u_nextLoad[l] += prob.getNode(cID).getPickup()[l];
					if(Utils.getPickupDelivery(prob, cID).size() > 1)
						u_nextLoad[l] -= prob.getNode(cID).getDelivery()[l];
				}
				u_prevLoad[l] = u_route.getObjectives().getLoad()[l] - u_nextLoad[l];
			}
		}
		
		double i_prevLoad[] = new double[loadLen];
		double i_nextLoad[] = new double[loadLen];
		// Same split for i's route.
		if(i_pos < i_route.numOfCustomers()/2)
		{
			for(int l = 0; l < loadLen; l++)
			{
				for(int idx = 0; idx <= i_pos; idx++)
				{
					int cID = i_route.getCustomer(idx);
					i_prevLoad[l] += prob.getNode(cID).getPickup()[l];
					if(Utils.getPickupDelivery(prob, cID).size() > 1)
						i_prevLoad[l] -= prob.getNode(cID).getDelivery()[l];
				}
				i_nextLoad[l] = i_route.getObjectives().getLoad()[l] - i_prevLoad[l];
			}
		}
		else
		{
			for(int l = 0; l < loadLen; l++)
			{
				for(int idx = i_pos+1; idx < i_route.numOfCustomers(); idx++)
				{
					int cID = i_route.getCustomer(idx);
					i_nextLoad[l] += prob.getNode(cID).getPickup()[l];
					if(Utils.getPickupDelivery(prob, cID).size() > 1)
						i_nextLoad[l] -= prob.getNode(cID).getDelivery()[l];
				}
				i_prevLoad[l] = i_route.getObjectives().getLoad()[l] - i_nextLoad[l];
			}
		}
		
		if(u_newLoad == null) u_newLoad = new double[loadLen];
		if(i_newLoad == null) i_newLoad = new double[loadLen];
		
		// Each route loses its own tail load and gains the other's. Example: u route load 10, u
		// tail 4, i tail 7 gives 13; an i route load of 9 gives 9 + 4 - 7 = 6.
		for(int l = 0; l < loadLen; l++)
		{
			u_newLoad[l] = u_route.getObjectives().getLoad()[l] - u_nextLoad[l] + i_nextLoad[l];
			i_newLoad[l] = i_route.getObjectives().getLoad()[l] + u_nextLoad[l] - i_nextLoad[l];
		}
		
		// Check capacity
		penaltyLoadSaving = new double[loadLen];
		u_penaltyLoadSaving = new double[loadLen];
		i_penaltyLoadSaving = new double[loadLen];
		double ls = 1.0;
		for(int l = 0; l < loadLen; l++)
		{
			if((u_newLoad[l] > ls*u_route.getVehicle().getCapacity()[l]) ||
					(i_newLoad[l] > ls*i_route.getVehicle().getCapacity()[l]))
			{
				return false;
			}
		}
		
		// Distance
		double u_prevDist, v_nextDist;
		double i_prevDist, j_nextDist;
		
		// Splits u's route distance around the broken link u to v. u_prevDist runs from the start
		// depot to u, and v_nextDist from v to the end depot. It walks the shorter side and takes
		// the other part by subtraction from the route distance. In the walking tail branch, a
		// last u adds neither tail edges nor a depot leg.
		if(u_pos < u_route.numOfCustomers()/2)
		{
			u_prevDist = prob.getDistance(u_route.getVehicle().getStartID(), u_route.first());
			for(int idx = 0; idx < u_pos; idx++)
			{
				int cID1 = u_route.getCustomer(idx);
				int cID2 = u_route.getCustomer(idx+1);
				u_prevDist += prob.getDistance(cID1, cID2);
			}
			v_nextDist = u_route.getObjectives().getDistance() - prob.getDistance(u, v) - u_prevDist;
		}
		else
		{
			v_nextDist = 0;
			for(int idx = u_pos+1; idx < u_route.numOfCustomers()-1; idx++)
			{
				int cID1 = u_route.getCustomer(idx);
				int cID2 = u_route.getCustomer(idx+1);
				v_nextDist += prob.getDistance(cID1, cID2);
			}
			if(u_route.last() != u)	// depot cannot be the last node
				v_nextDist += prob.getDistance(u_route.last(), u_route.getVehicle().getEndID());
			u_prevDist = u_route.getObjectives().getDistance() - prob.getDistance(u, v) - v_nextDist;
		}
		
		// Same split for i's route around the link i to j.
		if(i_pos < i_route.numOfCustomers()/2)
		{
			i_prevDist = prob.getDistance(i_route.getVehicle().getStartID(), i_route.first());
			for(int idx = 0; idx < i_pos; idx++)
			{
				int cID1 = i_route.getCustomer(idx);
				int cID2 = i_route.getCustomer(idx+1);
				i_prevDist += prob.getDistance(cID1, cID2);
			}
			j_nextDist = i_route.getObjectives().getDistance() - prob.getDistance(i, j) - i_prevDist;
		}
		else
		{
			j_nextDist = 0;
			for(int idx = i_pos+1; idx < i_route.numOfCustomers()-1; idx++)
			{
				int cID1 = i_route.getCustomer(idx);
				int cID2 = i_route.getCustomer(idx+1);
				j_nextDist += prob.getDistance(cID1, cID2);
			}
			if(i_route.last() != i)	// depot cannot be the last node
				j_nextDist += prob.getDistance(i_route.last(), i_route.getVehicle().getEndID());
			i_prevDist = i_route.getObjectives().getDistance() - prob.getDistance(i, j) - j_nextDist;
		}
		
		// Each route trades its broken link and old tail for the new link and the other tail.
		// Example: d(u,j) 4 and j_nextDist 12 against d(u,v) 5 and v_nextDist 20 give -9.
		// distSaving sums both changes, and move adds it to the solution distance.
		double u_changedDist = prob.getDistance(u, j) + j_nextDist 
				- prob.getDistance(u, v) - v_nextDist;
		double i_changedDist = prob.getDistance(i, v) + v_nextDist 
				- prob.getDistance(i, j) - j_nextDist;
		
		u_newDist = u_route.getObjectives().getDistance() + u_changedDist;
		i_newDist = i_route.getObjectives().getDistance() + i_changedDist;
		distSaving = u_changedDist + i_changedDist;
		
		// Check route length
		if((u_newDist > solu.getProblem().getMaxRouteLength()) || 
				(i_newDist > solu.getProblem().getMaxRouteLength()))
		{
			return false;
		}
		
		// Number of customer and vehicle savings
		numVehicleSaving = 0;
		numCustomerSaving = 0;
		
		boolean flag = true;
		// evaluateTW repeats this type check, so the guard here only skips the call.
		if(solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class)
		{
			flag = evaluateTW(solu, cIDs);
		}
		
		return flag;
	}
	
	
	/**
	 * For pickup-and-delivery problem types only, delegates to setPickupDeliveryInfo. move calls
	 * it before the route lists are changed.
	 */
	@Override
	protected void movePickupDelivery(Solution solu, int[] cIDs)
	{
		if((solu.getProblem().getProblemType().getClass() != CVRPPD.class) && 
			(solu.getProblem().getProblemType().getClass() != CVRPPDTW.class))
			return;
		
		setPickupDeliveryInfo(solu);
	}
	
	
	/**
	 * For time-window solutions, calls setTimeWindowInfo, then adds the per-route changes stored
	 * by evaluateTW to each route's objectives and the totals to the solution objectives. It runs
	 * before move splices the lists.
	 */
	@Override
	protected void moveTW(Solution solu, int[] cIDs)
	{
		if(solu.getProblem().getSolutionType().getClass() != TimeWindowSolutionType.class)
			return;
		
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		// New time-window infos
		setTimeWindowInfo(solu);
		
		// Time-window objs
		TimeWindowObjectives uRouteObjs = (TimeWindowObjectives)u_route.getObjectives();
		TimeWindowObjectives iRouteObjs = (TimeWindowObjectives)i_route.getObjectives();
		
		uRouteObjs.addWaitingTime(u_waitingTimeSaving);
		uRouteObjs.addDelayTime(u_delayTimeSaving);
		uRouteObjs.addTime(u_timeSaving);
		
		iRouteObjs.addWaitingTime(i_waitingTimeSaving);
		iRouteObjs.addDelayTime(i_delayTimeSaving);
		iRouteObjs.addTime(i_timeSaving);
		
		// Solution objs
		TimeWindowObjectives soluObjs = (TimeWindowObjectives)solu.getObjectives();
		soluObjs.addWaitingTime(waitingTimeSaving);
		soluObjs.addDelayTime(delayTimeSaving);
		soluObjs.addTime(timeSaving);
	}
	
	
	/**
	 * Applies the swap using the values evaluate stored, so it must follow a successful evaluate
	 * for the same solution and pair.
	 */
	@Override
	public void move(Solution solu, int[] cIDs)
	{
		int u = cIDs[0];
		int i = cIDs[1];
		
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		
		int u_rID = u_aux.getrID();
		int u_pos = u_aux.getPos();
		int i_rID = i_aux.getrID();
		int i_pos = i_aux.getPos();
		
		Route u_route = solu.getRoute(u_rID);
		Route i_route = solu.getRoute(i_rID);
		
		// Pick up and delivery
		movePickupDelivery(solu, cIDs);
		
		// Time-window
		if(solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class)
			moveTW(solu, cIDs);
		
		// ------------ Update info ------------
		// Update customer info
		for(int idx = 0; idx < u_route.numOfCustomers()-u_pos-1; idx++)
		{
			int cID = u_route.getCustomer(u_pos+1+idx);
			solu.getInfo(cID).setrID(i_rID);
			solu.getInfo(cID).setPos(i_pos+1+idx);
		}
		for(int idx = 0; idx < i_route.numOfCustomers()-i_pos-1; idx++)
		{
			int cID = i_route.getCustomer(i_pos+1+idx);
			solu.getInfo(cID).setrID(u_rID);
			solu.getInfo(cID).setPos(u_pos+1+idx);
		}
		
		// The vehicles trade end depots because each tail, with its final leg to the depot, now
		// belongs to the other vehicle.
		int u_endDepot = u_route.getVehicle().getEndID();
		int i_endDepot = i_route.getVehicle().getEndID();
		u_route.getVehicle().setEndID(i_endDepot);
		i_route.getVehicle().setEndID(u_endDepot);
		
		// Solution obj
		solu.getObjectives().addDistance(distSaving);
		
		// Update route
		List<Integer> u_following_cIDs = new ArrayList<Integer>(u_route.getCustomerList().
				subList(u_pos+1, u_route.numOfCustomers()));
		u_route.getCustomerList().subList(u_pos+1, u_route.numOfCustomers()).clear();
		List<Integer> i_following_cIDs = new ArrayList<Integer>(i_route.getCustomerList().
				subList(i_pos+1, i_route.numOfCustomers()));
		i_route.getCustomerList().subList(i_pos+1, i_route.numOfCustomers()).clear();
		
		u_route.getCustomerList().addAll(i_following_cIDs);
		i_route.getCustomerList().addAll(u_following_cIDs);
		
		// Set the new distance and load of both routes
		u_route.getObjectives().setValues(1, u_newDist, u_newLoad);
		i_route.getObjectives().setValues(1, i_newDist, i_newLoad);
		
		// Remove empty vehicles
		// All customers in routes have been updated
		if(u_route.numOfCustomers() == 0)
		{
			solu.removeRoute(u_rID);
			numVehicleSaving = -1;
		}
		if(i_route.numOfCustomers() == 0)
		{
			solu.removeRoute(i_rID);
			numVehicleSaving = -1;
		}
	}
	
	
	/**
	 * Expects an Object[] holding the Solution and a two-element customer array. A wrong length is
	 * only logged, and evaluation still proceeds. The move is applied only when evaluate succeeds,
	 * and the method returns true in either case.
	 */
	@Override
	public Object execute(Object obj)
	{
		Object[] paras = (Object[])obj;
		Solution solu = (Solution)paras[0];
		int[] cIDs = (int[])paras[1];
		if(cIDs.length != 2)
			LOG.error("Must have 2 customers in LocalSearch {}", name);
		if(evaluate(solu, cIDs))
			move(solu, cIDs);
		return true;
	}
}
