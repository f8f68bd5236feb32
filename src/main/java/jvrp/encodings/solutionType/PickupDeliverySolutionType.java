/*
 * Evaluates and checks solutions to pickup-and-delivery problems. evaluateRoute walks one route,
 * tracks the vehicle load from the depot onward, and records each customer's route, position and
 * load in the solution's Info map, along with the route's distance and final load.
 * evaluateObjective then adds up those per-route results, so each route must be evaluated first.
 * validate runs the vehicle and sequence checks, re-evaluates a copy of the solution, and reports
 * any stored value that differs from the recomputed one by more than 1e-3.
 */
package jvrp.encodings.solutionType;

import java.util.List;
import java.util.Map;

import jvrp.core.Info;
import jvrp.core.Objectives;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionType;
import jvrp.core.Vehicle;
import jvrp.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PickupDeliverySolutionType extends SolutionType {

	private static final Logger LOG = LoggerFactory.getLogger(PickupDeliverySolutionType.class.getName());

	/**
	 * Runs every depot's Info through checkAuxiliary and writes the result back into the
	 * solution's info map under the depot id.
	 */
	@Override
	protected void depotAuxiliary(Solution solu) {
		Map<Integer, Info> info = solu.getInfo();
		List<Integer> depotIDs = solu.getProblem().getDepots();

		for (int i = 0; i < depotIDs.size(); i++) {
			int cID = depotIDs.get(i);
			Info aux = checkAuxiliary(solu.getProblem(), solu.getInfo(cID));
			info.put(cID, aux);
		}
	}

	@Override
	protected boolean evaluateRoute(Solution solu, int rID) {
		boolean flag = true;
		Problem problem = solu.getProblem();
		Route route = solu.getRoute(rID);
		Vehicle veh = route.getVehicle();
		double distance = 0;

		// compute load at depot
		double[] load = new double[veh.getCapacity().length];
		// Goods for customers marked PICKUP_DELIVERY_AT_DEPOT are on board when the vehicle
		// leaves. Two such customers with deliveries 3 and 4 give a starting load of 7.
		for (int j = 0; j < route.numOfCustomers(); j++) {			
			int cID = route.getCustomer(j);			
			if (problem.getNode(cID).getPickupAt() == Constants.PICKUP_DELIVERY_AT_DEPOT) {
				for (int l = 0; l < load.length; l++) {
					load[l] += problem.getNode(cID).getDelivery()[l];
				}
			}
		}
		for (int l = 0; l < load.length; l++) {
			if (load[l] > veh.getCapacity()[l]) {
				flag = false;
				LOG.error("Capacity violate at depot");
			}
		}

		for (int j = 0; j < route.numOfCustomers(); j++) {
			// The first customer is reached from the vehicle's start depot, and each later one
			// from the customer before it.
			int prev = veh.getStartID();
			if (j > 0) {
				prev = route.getCustomer(j - 1);
			}
			int cID = route.getCustomer(j);

			distance += problem.getDistance(prev, cID);
			for (int l = 0; l < load.length; l++) {
				// The load after service is pickup minus delivery added to the load on arrival.
				// From 7, a stop with pickup 2 and delivery 3 leaves 6, which is then checked
				// against capacity.
				load[l] += problem.getNode(cID).getPickup()[l] - problem.getNode(cID).getDelivery()[l];
				if (load[l] > veh.getCapacity()[l]) {
					flag = false;
					LOG.error("Capacity violate Route {} Customer {}", rID, cID);
				}
			}

			Info aux = checkAuxiliary(problem, solu.getInfo(cID));
			// The stored load is the load after serving this customer, and pos is its index j
			// within the route.
			aux.setValues(rID, j, load);
			solu.setInfo(cID, aux);
		}

		// last travel to the end depot
		if (route.numOfCustomers() > 0) {
			distance += problem.getDistance(route.last(), veh.getEndID());
		} else {
			distance += problem.getDistance(veh.getStartID(), veh.getEndID());
		}

		Objectives obj = checkObjective(solu.getProblem(), route.getObjectives());
		obj.setDistance(distance);
		obj.setLoad(load);
		route.setObjectives(obj);

		return flag;
	}

	/**
	 * The vehicle count is the number of routes, including empty routes. Load and distance are
	 * sums of the per-route objectives that evaluateRoute left in place.
	 */
	@Override
	protected void evaluateObjective(Solution solu) {
		int loadLen = solu.getProblem().getLoadLen();
		double distance = 0.;
		double[] load = new double[loadLen];

		for (int i = 0; i < solu.numOfRoutes(); i++) {
			Route route = solu.getRoute(i);
			for (int l = 0; l < load.length; l++) {
				load[l] += route.getObjectives().getLoad()[l];
			}
			distance += route.getObjectives().getDistance();
		}

		Objectives obj = checkObjective(solu.getProblem(), solu.getObjectives());
		obj.setValues(solu.numOfRoutes(), distance, load);

		solu.setObjectives(obj);
	}

	/**
	 * Always returns true; capacity is checked in evaluateRoute instead.
	 */
	@Override
	public boolean evaluateConstraints(Solution solu) {
		return true;
	}

	@Override
	public boolean validate(Solution solu) {
		boolean flag = true;
		// The sequence check runs before the && so it executes even when the allowed-vehicle check
		// fails, and both sets of errors are logged.
		flag = validateAllowVehicle(solu);
		flag = validatePickupDeliverySequence(solu) && flag;
		if (!flag) {
			return false;
		}

		// Evaluation runs on a copy so that the values recomputed here can be compared against
		// those stored in solu.
		Solution tmpSolu = new Solution(solu);
		flag = evaluate(tmpSolu);
		if (!flag) {
			return false;
		}

		for (int i = 0; i < solu.numOfRoutes(); i++) {
			Route route = solu.getRoute(i);
			for (int j = 0; j < route.numOfCustomers(); j++) {
				int cID = route.getCustomer(j);
				Info aux1 = solu.getInfo(cID);
				Info aux2 = tmpSolu.getInfo(cID);

				// A customer's route index and position must match exactly, while loads and
				// distances may differ by up to 1e-3.
				if (aux1.getrID() != aux2.getrID() || aux1.getPos() != aux2.getPos()) {
					flag = false;
					LOG.error(String.format("Route %d Customer %d auxiliary NOT match: (%d, %d) != (%d, %d)",
							i, cID, aux1.getrID(), aux1.getPos(), aux2.getrID(), aux2.getPos()));
				}

				int loadLen = solu.getProblem().getLoadLen();
				for (int l = 0; l < loadLen; l++) {
					if (Math.abs(aux1.getLoad()[l] - aux2.getLoad()[l]) > 1e-3) {
						flag = false;
						LOG.error(String.format("Route %d Customer %d load NOT match: %.2f != %.2f",
								i, cID, aux1.getLoad()[l], aux2.getLoad()[l]));
					}
				}
			}

			Objectives obj1 = route.getObjectives();
			Objectives obj2 = tmpSolu.getRoute(i).getObjectives();

			int objLoadLen = obj1.getLoad().length;
			for (int l = 0; l < objLoadLen; l++) {
				if (Math.abs(obj1.getLoad()[l] - obj2.getLoad()[l]) > 1e-3) {
					flag = false;
					LOG.error(String.format("Route %d load NOT match: %.2f != %.2f", i, obj1.getLoad()[l], obj2.getLoad()[l]));
				}
			}

			if (Math.abs(obj1.getDistance() - obj2.getDistance()) > 1e-3) {
				flag = false;
				LOG.error(String.format("Route %d distance NOT match: %.2f != %.2f", i, obj1.getDistance(), obj2.getDistance()));
			}
		}

		Objectives obj1 = solu.getObjectives();
		Objectives obj2 = tmpSolu.getObjectives();

		// The vehicle counts are ints, so any difference at all exceeds the 1e-3 tolerance.
		if (Math.abs(obj1.getNumOfVehicles() - obj2.getNumOfVehicles()) > 1e-3) {
			flag = false;
			LOG.error(String.format("Solution numVehs NOT match: %d != %d", obj1.getNumOfVehicles(), obj2.getNumOfVehicles()));
		}

		int soluObjLoadLen = obj1.getLoad().length;
		for (int l = 0; l < soluObjLoadLen; l++) {
			if (Math.abs(obj1.getLoad()[l] - obj2.getLoad()[l]) > 1e-3) {
				flag = false;
				LOG.error(String.format("Solution load NOT match: %.2f != %.2f", obj1.getLoad()[l], obj2.getLoad()[l]));
			}
		}

		if (Math.abs(obj1.getDistance() - obj2.getDistance()) > 1e-3) {
			flag = false;
			LOG.error(String.format("Solution distance NOT match: %.2f != %.2f", obj1.getDistance(), obj2.getDistance()));
		}

		return flag;
	}
}
