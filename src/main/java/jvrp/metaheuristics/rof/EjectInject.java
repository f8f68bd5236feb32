/*
 * Improves a vehicle-routing solution by repeated ruin and repair: each of maxStuck rounds ejects
 * half of the customers of the given priority, then runs an uphill pass, a reinsertion, a downhill
 * pass and another reinsertion on the same Solution object. The uphill pass may accept moves that
 * worsen cost within epsilon of the best cost, and the downhill pass repeats improving moves until
 * cost stops falling. Every stage calls update, so bestSolu always holds a copy of the best
 * solution seen. execute must be given the "currPriority" and "solution" input parameters, and it
 * calls initial itself before anything else.
 */
package jvrp.metaheuristics.rof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.operators.localSearchPair.TwoOptCustomersPair;
import jvrp.operators.localSearchPair.TwoPointPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EjectInject module tries to perturb the incumbent solution and tries to find 
 * a better solution. The perturbation procedure consists of removing a number 
 * of customers and then reinserting them to the routes.
 * The way to remove the customer include {@link #ejectCustomers}
 * The way to reinsert the customers include {@link #injectCustomers}
 */
public class EjectInject extends Algorithm {
	private static final Logger LOG = LoggerFactory.getLogger(EjectInject.class.getName());

	/**
	 * Fraction of customers ejected per round: with 25 customers, (int)(25 * 0.5) gives 12.
	 */
	private final double ruinProb = 0.5;
	private int maxStuck = 20;
	/**
	 * Uphill tolerance: a worsening move is allowed only while the new cost stays below (1 +
	 * epsilon) times the best cost.
	 */
	private double epsilon = 0.1;
	private Fleet fleet;

	// Defines the way to eject customers
	private final int ejectOption = 1;
	/**
	 * Fixed at 2, so injectCustomers always uses best insertion.
	 */
	private final int injectOption = 2;

	private final LocalSearchPair presertPair = new PresertPair(null);
	private final LocalSearchPair postsertPair = new PostsertPair(null);
	private final LocalSearchPair twoOptPair = new TwoOptCustomersPair(null);
	private final LocalSearchPair twoPointPair = new TwoPointPair(null);

	private final int numOperators = 3;
	private Solution bestSolu;
	private Comparator soluComparator;

	public EjectInject(Problem problem) {
		super(problem);
		name = "EjectInject";
	}

	/**
	 * The overrides must be an Integer for maxStuck and a Double for epsilon; any other type makes
	 * the cast throw ClassCastException.
	 */
	public void initial() {
		fleet = new Fleet(problem);

		if (inputParameters.containsKey("maxStuck")) {
			maxStuck = ((Integer) inputParameters.get("maxStuck")).intValue();
		}
		if (inputParameters.containsKey("epsilon")) {
			epsilon = ((Double) inputParameters.get("epsilon")).doubleValue();
		}

		soluComparator = new SolutionComparator();
	}

	/**
	 * Replaces the best only when the comparator returns exactly -1, and stores a copy so later
	 * changes to the seed do not alter it.
	 */
	public void update(Solution soluSeed) {
		int flag = soluComparator.compare(soluSeed, bestSolu);
		if (flag == -1) {
			bestSolu = new Solution(soluSeed);
		}
	}
	
	/**
	 * The index is reduced modulo numOperators, so 4 gives 1 and selects twoOptPair.
	 */
	private LocalSearchPair findLocalSearchPair(int os) {
		LocalSearchPair ls = null;
		
		switch (os % numOperators) {
		case 0:
			ls = presertPair;
			break;
		case 1:
			ls = twoOptPair;
			break;
		case 2:
			ls = twoPointPair;
			break;
		case 3:
			ls = postsertPair;
			break;
		}
		return ls;
	}

	/**
	 * Pairs cID1 with each of its neighbours, skipping itself and any pair where either customer
	 * reports position -1. An improving move is applied at once and returns true when firstMove is
	 * set. Otherwise, in uphill mode, the smallest worsening move that stays under the epsilon
	 * bound is remembered and applied once the loop ends. Example: best 1000, epsilon 0.1, cost
	 * 1050: the bound is 1100, so savings of 40 and 20 both pass, a saving of 60 does not, and the
	 * 20 is applied.
	 */
	private boolean localSearchPairProcess(Solution solu, int os, int cID1, boolean uphill, boolean firstMove) throws JMException {
		int cID2_lm = -1;
		double minSaving_lm = Double.MAX_VALUE;
		LocalSearchPair ls = findLocalSearchPair(os);
		
		
		List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);
		for (int k = 0; k < searchSpace.size(); k++) {
			int cID2 = searchSpace.get(k).intValue();
			if (cID1 == cID2)
				continue;
			if ((solu.getInfo(cID1).getPos() != -1) && (solu.getInfo(cID2).getPos() != -1)) {
				int[] cIDs = { cID1, cID2 };
				
				if (ls.evaluateInfo(solu, cIDs)) {
					int flag = CompareLocalSearchPair.compare(ls, solu);
					if (flag == -1) {
						ls.moveInfo(solu, cIDs);
						update(solu);
						if (firstMove) {
							return true;
						}
					} else if (uphill) {
						double cost = Utils.getCost(solu);
						double costSaving = Utils.getCost(ls, solu);
						double bestCost = Utils.getCost(bestSolu);

						// Check if acceptable
						if (costSaving > 0.001 && (cost + costSaving) < ((1 + epsilon) * bestCost)) {
							if (costSaving < minSaving_lm) {
								minSaving_lm = costSaving;
								cID2_lm = cID2;
							}
						}
					}
				}
				// Called for every examined pair, whether or not evaluateInfo succeeded.
				ls.reverse(solu, cIDs);
			}
		}
		if (uphill && (cID2_lm != -1)) {
			int[] cIDs = { cID1, cID2_lm };
			ls.executeInfo(new Object[] { solu, cIDs });
		}
		return false;
	}

	/**
	 * The customer list is built once before the passes. Each of the maxStuck × numOperators
	 * passes runs every listed customer through one operator and then reinserts ejected customers,
	 * so 20 × 3 gives 60 passes.
	 */
	protected void uphill(Solution solu, int currPriority) throws JMException {
		boolean uphill = true;
		List<Integer> customerIds = new ArrayList<Integer>();
		
		for (Route route : solu.getRouteList()) {
			for (Integer cID : route.getCustomerList()) {
				customerIds.add(cID);
			}
		}
		
		for (int i = 0; i < maxStuck; i++) {
			for (int j = 0; j < numOperators; j++) {
				for (int k = 0; k < customerIds.size(); k++) {
					int cID1 = customerIds.get(k).intValue();
					localSearchPairProcess(solu, j, cID1, uphill, true);
				}
				injectCustomers(solu, currPriority);
			}
		}
	}

	/**
	 * Each operator repeats full passes until a pass fails to lower cost by more than 0.001. For
	 * example, going from 500 to 499.9995 ends that operator's loop.
	 */
	protected void downhill(Solution solu, int currPriority) throws JMException {
		boolean uphill = false;
		List<Integer> customerIds = new ArrayList<Integer>();

		for (Route route : solu.getRouteList()) {
			for (Integer cID : route.getCustomerList()) {
				customerIds.add(cID);
			}
		}

		for (int j = 0; j < numOperators; j++) {
			int count = 0;
			double start, end;
			do {
				start = Utils.getCost(solu);
				for (int k = 0; k < customerIds.size(); k++) {
					int cID1 = customerIds.get(k).intValue();
					localSearchPairProcess(solu, j, cID1, uphill, true);
				}
				injectCustomers(solu, currPriority);
				end = Utils.getCost(solu);
				LOG.debug("Downhill: operator = {}, count = {}, diff = {}", j, count++, end - start);
			} while (end < (start - 0.001));
		}
		update(solu);
	}

	/**
	 * Reports customer count, route count and distance for the current and best solutions.
	 */
	private String debugInfo(Solution solu) {
		if (bestSolu == null) {
			return "Null bestSolution\n";
		} else {
			return String.format("(#C #R Dist) solu = (%d, %d, %.2f), best = (%d, %d, %.2f)",
					solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance(),
					bestSolu.numOfCustomers(), bestSolu.numOfRoutes(), bestSolu.getObjectives().getDistance());
		}
	}

	/**
	 * Joins the string forms of all four pair operators, logs the result at debug level and
	 * returns it.
	 */
	public String algorithmInfo() {
		String str = presertPair.toString() + postsertPair.toString() + twoPointPair.toString() + twoOptPair.toString();
		LOG.debug(str);
		return str;
	}

	/**
	 * Removes customers from the active set of the incumbent solution according to
	 * the ejectOption
	 * 
	 * @param solu
	 * @param currPriority
	 */
	protected void ejectCustomers(Solution solu, int currPriority) {
		// Truncating cast: a solution with one customer gives an ejection size of 0.
		int ejectSize = (int) (solu.numOfCustomers() * ruinProb);
		switch (ejectOption) {
		case 1:
			fleet.ejectCustomerRandom(solu, ejectSize, currPriority);
			break;
		case 2:
			fleet.ejectCustomerCost(solu, ejectSize, currPriority);
			break;
		}
		update(solu);
	}

	/**
	 * Reinserts the customers into the routes of the incumbent solution according
	 * to injectOption
	 * 
	 * @param solu
	 * @param currPriority
	 */
	protected void injectCustomers(Solution solu, int currPriority) {
		// Only customers chosen by Utils for the current priority are offered for reinsertion.
		List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
		switch (injectOption) {
		case 1:
			fleet.injectCustomerFirst(solu, candidate);
			break;
		case 2:
			fleet.injectCustomerBest(solu, candidate);
			break;
		case 3:
			fleet.injectCustomerRegret(solu, candidate);
			break;
		}
		update(solu);
	}

	/**
	 * Executes the eject/inject algorithm. The stages are: ejection, uphill, inject, downhill and inject. 
	 * The procedure starts with a given solution and repeats the stages 
	 * maxStuck times, keeping the best solution found.
	 * 
	 * @return A solution set with only one solution.
	 * @throws JMException
	 */
	@Override
	public SolutionSet execute() throws JMException, ClassNotFoundException {
		initial();

		int currPriority = ((Integer) getInputParameter("currPriority")).intValue();
		Solution solu = (Solution) getInputParameter("solution");
		update(solu);
		// Stages work in place on solu, so each round starts from the previous round's result and
		// not from bestSolu.
		for (int i = 0; i < maxStuck; i++) {
			double start = Utils.getCost(solu);
			ejectCustomers(solu, currPriority);
			uphill(solu, currPriority);
			injectCustomers(solu, currPriority);
			downhill(solu, currPriority);
			injectCustomers(solu, currPriority);
			double end = Utils.getCost(solu);
			LOG.debug("ejectInject: start = {}, end = {}, diff = {}", start, end, end - start);
			LOG.debug("ejectInject result: {}", debugInfo(solu));
		}

		SolutionSet solus = new SolutionSet(1);
		// Returns the best copy kept by update, which may differ from the final state of solu.
		solus.add(bestSolu);
		fleet.algorithmInfo();
		algorithmInfo();
		return solus;
	}
}
