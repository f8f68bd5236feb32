/*
 * Shared base for local-search moves over two customers: subclasses implement evaluate, which
 * checks a move and records its effect, and move, which applies it. Evaluation builds tentative
 * copies of the Info of affected customers in dict, propagating loads and time-window values along
 * a route. Applying a move copies those entries back into the solution. The saving fields are
 * written by evaluate and read by move and by callers through the getters, so they describe only
 * the last evaluated move. evaluateInfo and moveInfo add timing and counters that toString
 * reports.
 */
package jvrp.operators.localSearch;

import com.graphhopper.util.StopWatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvrp.core.Info;
import jvrp.core.Operator;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.encodings.info.PickupDeliveryInfo;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindow;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.encodings.solutionType.PickupDeliverySolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.util.JMException;
import jvrp.util.PenaltyTimeWindowUtils;
import jvrp.util.TimeWindowUtils;

/**
 * 局部搜索，必须同时指定两个节点
 */
public abstract class LocalSearch extends Operator {
	//统计信息
	private StopWatch stopWatchEvaluate, stopWatchMove;
	/**
	 * Number of calls made through evaluateInfo and moveInfo.
	 */
	private int countEvaluate, countMove;
	
	//属性
	protected double distSaving = Double.MAX_VALUE;
	protected int numVehicleSaving = 0;
	protected double waitingTimeSaving = 0.0;
	protected double delayTimeSaving = 0.0;
	protected double penaltyTWSaving = 0.0;
	protected double[] penaltyLoadSaving;
	protected double timeSaving = 0.0;
	protected int numCustomerSaving = 0;
	
	/**
	 * Tentative Info copies keyed by customer id; the helpers below prefer these entries over the
	 * solution's own values.
	 */
	protected Map<Integer, Info> dict;
	private TimeWindowUtils twUtils = new TimeWindowUtils();
	private PenaltyTimeWindowUtils ptwUtils = new PenaltyTimeWindowUtils();
		
	public LocalSearch(HashMap<String, Object> parameters) {
		super(parameters);
		
		//default
		name = "Local Search";
		
		//统计
		stopWatchEvaluate = new StopWatch();
		stopWatchMove = new StopWatch();
		countEvaluate = 0;
		countMove = 0;
		
	}

	//检查两个节点所对应的车辆是否可以相互匹配
	protected abstract boolean evaluateAllowVehicle(Solution solu, int[] cIDs);
	
	//检查取货-送货顺序
	protected abstract boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs);
	
	//检查负载约束
	protected abstract boolean evaluatePickupDelivery(Solution solu, int[] cIDs);
	
	//检查时间窗约束
	protected abstract boolean evaluateTW(Solution solu, int[] cIDs);
	
	//典型的三步骤:eval, move, info
	public abstract boolean evaluate(Solution solu, int[] cIDs);
	
	//更新Pickup_Delivery相关信息
	protected abstract void movePickupDelivery(Solution solu, int[] cIDs);
	
	//更新TimeWindow相关信息
	protected abstract void moveTW(Solution solu, int[] cIDs);
	
	//典型的三步骤：eval(only), move, info
	public abstract void move(Solution solu, int[] cIDs);
	
	//更新信息
	public boolean evaluateInfo(Solution solu, int[] IDs) {
		// Times only the evaluate call; the counter grows whether or not the move is feasible.
		stopWatchEvaluate.start();
		boolean flag = evaluate(solu, IDs);
		stopWatchEvaluate.stop();
		countEvaluate++;
		return flag;
	}
	
	//更新信息
	public void moveInfo(Solution solu, int[] IDs) {
		stopWatchMove.start();
		move(solu, IDs);
		stopWatchMove.stop();
		countMove++;
	}
	
	public Object execute(Object object) throws JMException {
		// Base execute does nothing and returns null.
		return null;
	}
	
	//检查从cID1出发到达cID2的时间是否不晚于cID2最后时间窗的截止时间
	protected boolean preConditionTimeWindow(Solution solu, int[] cIDs) {
		int cID1 = cIDs[0];
		int cID2 = cIDs[1];
		// A negative second id skips the check.
		if(cID2 < 0) return true;
		
		int rID = solu.getInfo(cID1).getrID();
		// Default arrival is stored leave time plus travel time; if cID1 has a route, the
		// vehicle-specific arrival from twUtils replaces it. cID1's value is read from the
		// solution, not dict.
		double arriveTime2 = ((TimeWindowInfo)solu.getInfo(cID1)).getLeaveTime() + 
				solu.getProblem().getTime(cID1, cID2);
		if(rID >= 0) {
			double leaveTime = ((TimeWindowInfo)solu.getInfo(cID1)).getLeaveTime();
			Route route = solu.getRoute(rID);
			twUtils.calculate(solu.getProblem(), route.getVehicle().getId(), leaveTime, cID1, cID2);
			arriveTime2 = twUtils.getArriveTime();
		}
		
		TimeWindow[] tw = ((TimeWindowNode)solu.getProblem().getNode(cID2)).getTimeWindow();
		// Only the last window's due time is compared.
		return arriveTime2 <= tw[tw.length - 1].getDueTime();
	}
	
	//创建dict
	protected boolean updatePickupDeliveryInfo(Solution solu, int rID, double[] depotDelivery,
			int i, List<Integer> nodes) {
		Problem prob = solu.getProblem();
		double[] capacity = solu.getRoute(rID).getVehicle().getCapacity();
		double[] totalDelivery = new double[depotDelivery.length];
		
		for(int l = 0; l < totalDelivery.length; l++) {
			// Starting load is depotDelivery for a depot, checked against capacity, or otherwise
			// i's load, preferring its dict copy.
			if(prob.isDepot(i)) {
				totalDelivery[l] = depotDelivery[l];
				if(totalDelivery[l] > capacity[l]) return false;
			} else {
				totalDelivery[l] = solu.getInfo(i).getLoad()[l];
				if(dict.containsKey(i)) totalDelivery[l] = dict.get(i).getLoad()[l];
			}
		}
		
		for(int idx = 0; idx < nodes.size(); idx++) {
			int cID2 = nodes.get(idx);
			for(int l = 0; l < totalDelivery.length; l++) {
				// Net change per node is pickup minus delivery; e.g. capacity 10, start 3, pickup
				// 5, delivery 1 gives 7, then pickup 4 gives 11 and fails.
				totalDelivery[l] += prob.getNode(cID2).getPickup()[l] - prob.getNode(cID2).getDelivery()[l];
				//pickup load constraint
				if(totalDelivery[l] > capacity[l]) return false;
			}
			// A copy of the solution's Info is made on first touch, so the solution stays
			// unchanged until the move is applied; its class follows the solution type.
			if(!dict.containsKey(cID2)) {
				Info info = null;
				if(prob.getSolutionType().getClass() == PickupDeliverySolutionType.class)
					info = new PickupDeliveryInfo(solu.getInfo(cID2));
				else if(prob.getSolutionType().getClass() == TimeWindowSolutionType.class)
					info = new TimeWindowInfo(solu.getInfo(cID2));
				
				dict.put(cID2, info);
			}
			dict.get(cID2).setLoad(totalDelivery);
		}
		
		return true;
	}

	//创建dict
	protected boolean updateTimeWindowInfo(Solution solu, int rID, int i, 
			List<Integer> nodes, boolean reverse) {
		Problem prob = solu.getProblem();
		// Preferring the dict entry lets a node updated earlier in the same evaluation chain
		// correctly.
		double lt = ((TimeWindowInfo)solu.getInfo(i)).getLeaveTime();
		if(dict.containsKey(i)) lt = ((TimeWindowInfo)dict.get(i)).getLeaveTime();
		
		for(int idx = 0; idx < nodes.size(); idx++) {
			int cID1 = i;
			// The first node follows i; each later node follows the previous list entry.
			if(idx > 0) cID1 = nodes.get(idx - 1);
			int cID2 = nodes.get(idx);
			
			TimeWindowNode nodeTW = (TimeWindowNode)prob.getNode(cID2);
			TimeWindowInfo twInfo2 = (TimeWindowInfo) solu.getInfo(cID2);
			
			//arrive time
			twUtils.calculate(prob, solu.getRoute(rID).getVehicle().getId(), lt, cID1, cID2);
			double at = twUtils.getArriveTime();
			// An arrival twUtils marks invalid rejects the move.
			if(!twUtils.isValid()) return false;
			double wt = twUtils.getWaitingTime();
			double dt = twUtils.getDelayTime();
			lt = twUtils.getLeaveTime();
			
			if(!dict.containsKey(cID2)) {
				dict.put(cID2, new TimeWindowInfo(twInfo2));
			}
			
			((TimeWindowInfo)dict.get(cID2)).setTimeWindowValues(at, wt, dt, lt);
			// New minus stored values, so positive numbers mean more waiting or delay.
			waitingTimeSaving += (wt - twInfo2.getWaitTime());
			delayTimeSaving += (dt - twInfo2.getDelayTime());
			// Once a leave time is within 1e-3 of its stored value, later nodes keep their stored
			// times and propagation stops; reverse forces the full list.
			if(!reverse && Math.abs(lt - twInfo2.getLeaveTime()) < 1e-3) break;
		}
		
		return true;
	}
	
	//检查从最后一个客户到达终点仓库的时间是否满足仓库时间窗
	protected boolean checkEndDepotTW(Solution solu, int lastCustomerID, int endDepotID) {
		Problem prob = solu.getProblem();
		double lt = ((TimeWindowInfo)solu.getInfo(lastCustomerID)).getLeaveTime();
		int rID = solu.getInfo(lastCustomerID).getrID();
		
		if(dict.containsKey(lastCustomerID)) {
			lt = ((TimeWindowInfo)dict.get(lastCustomerID)).getLeaveTime();
			rID = dict.get(lastCustomerID).getrID();
		}
		// Plain travel time is the default; when the last customer has a route, twUtils recomputes
		// arrival for that route's vehicle.
		double at = lt + prob.getTime(lastCustomerID, endDepotID);
		// assume temp solu
		if(rID >= 0) {
			Route route = solu.getRoute(rID);
			twUtils.calculate(solu.getProblem(), route.getVehicle().getId(), lt, lastCustomerID, endDepotID);
			at = twUtils.getArriveTime();
		}
		
		if(rID >= 0) {
			// If the end depot id has no node, the vehicle's actual end id supplies the time
			// windows.
			TimeWindowNode depotTW = (TimeWindowNode)prob.getNode(endDepotID);
			if(depotTW == null) 
				depotTW = (TimeWindowNode)prob.getNode(solu.getRoute(rID).getVehicle().getActualEndID());
			int idx = depotTW.getTimeWindow().length;
			return at <= depotTW.getTimeWindow()[idx - 1].getDueTime();
		}
		
		// A last customer without a route fails the check.
		return false;
	}
	
	//assume: update dict sequensce
	protected double updateTime(Solution solu, int rID, int lastCID) {
		double routeTimeSaving = 0.0;
		
		Route route = solu.getRoute(rID);
		
		if(solu.getProblem().getSolutionType().getClass() == TimeWindowSolutionType.class) {
			double oldTime = ((TimeWindowObjectives)route.getObjectives()).getTime();
			double leaveTime = ((TimeWindowInfo)solu.getInfo(lastCID)).getLeaveTime();
			if(dict.containsKey(lastCID))
				leaveTime = ((TimeWindowInfo)dict.get(lastCID)).getLeaveTime();
			twUtils.calculateForEndDepot(solu.getProblem(), route.getVehicle().getId(), leaveTime, 
					lastCID, route.getVehicle().getEndID());
			double newTime = twUtils.getArriveTime();
			// Positive means the route now reaches its end depot later; e.g. old time 480 and new
			// arrival 495 give 15. Stays 0 for non-time-window solution types.
			routeTimeSaving = newTime - oldTime;
		}
		
		return routeTimeSaving;
	}
	
	//利用PickupDeliveryInfo更新PickupDeliveryInfo
	protected void setPickupDeliveryInfo(Solution solu) {
		// No-op when evaluation built no dict.
		if(dict == null) return;
		
		for(Map.Entry<Integer, Info> entry : dict.entrySet()) {
			int cID = entry.getKey();
			Info info = entry.getValue();
			solu.setInfo(cID, info);
		}
	}
	
	//利用TimeWindowInfo更新TimeWindowInfo
	protected void setTimeWindowInfo(Solution solu) {
		if(dict == null) return;
		
		for(Map.Entry<Integer, Info> entry : dict.entrySet()) {
			int cID = entry.getKey();
			// Every entry must be a TimeWindowInfo, or the cast throws ClassCastException.
			TimeWindowInfo twInfo = (TimeWindowInfo)entry.getValue();
			solu.setInfo(cID, twInfo);
		}
	}
	
	//属性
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
	
	//统计
	public String toString() {
		// The last pair uses the count and stopwatch inherited from Operator.
		return String.format("%s (Eval, Move, Exec) \t= (%d, %.1fs)\t(%d, %.1fs)\t(%d, %.1fs)\n", 
				name, countEvaluate, stopWatchEvaluate.getSeconds(), 
				countMove, stopWatchMove.getSeconds(), 
				count, stopwatch.getSeconds());
	}
}
