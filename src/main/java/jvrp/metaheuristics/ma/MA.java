/*
 * Solves a prioritized vehicle routing problem by iterated perturbation and annealing. It builds
 * one starting solution by adding routes once per customer priority level. Each generation then
 * copies the current solution into a population, and perturbs each copy either by cutting routes
 * and ejecting customers or by neighbour pair moves kept within an epsilon of the best cost. It
 * anneals the population on worker threads and continues from the best result. The shared field
 * bestSolu collects every improvement through update, and the loop stops after the configured
 * generations or the time limit.
 */
package jvrp.metaheuristics.ma;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.PseudoRandom;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;
import jvrp.util.parallel.AnnealingThread;
import jvrp.util.parallel.IParallelAnnealing;
import jvrp.util.parallel.MultithreadedAnnealing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MA extends Algorithm {

	private static final Logger LOG = LoggerFactory.getLogger(MA.class.getName());

	/**
	 * Selects the best-insertion branch in injectCustomers; ejectOption 1 selects random ejection
	 * in ejectCustomers.
	 */
	private final int injectOption = 2;

	private final int ejectOption = 1;

	/**
	 * Fraction of placed customers that ejectCustomers removes, e.g. 100 customers gives 10.
	 */
	private final double ruinProb = 0.1;

	/**
	 * Best solution seen so far; perturb reads its cost as the epsilon reference, and execute
	 * restarts each generation from a copy of it.
	 */
	private Solution bestSolu;

	private final Comparator soluComparator = new SolutionComparator();

	private boolean improvedFlag = false;

	public MA(Problem problem_) {
		super(problem_);

		this.name = "MA";
	}

	/**
	 * Replaces the best only when the comparator returns exactly -1, so ties keep the earlier
	 * solution; the stored value is built with the copy constructor.
	 */
	private void update(Solution soluSeed) {
		int flag = soluComparator.compare(soluSeed, bestSolu);
		if (flag == -1) {
			improvedFlag = true;
			bestSolu = new Solution(soluSeed);
		}
	}

	/**
	 * Collects each distinct customer priority once and sorts ascending, e.g. priorities 2, 1, 2
	 * give [1, 2].
	 */
	public List<Integer> getPriorityList() throws ClassNotFoundException, JMException {
		List<Integer> priorityList = new ArrayList<>();
		List<Integer> customerIDs = problem.getCustomers();
		for (int cID : customerIDs) {
			int priority = problem.getNode(cID).getPriority();
			if (!priorityList.contains(priority)) {
				priorityList.add(priority);
			}
		}
		Collections.sort(priorityList, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return (lhs < rhs) ? -1 : ((lhs > rhs) ? 1 : 0);
			}
		});

		return priorityList;
	}

	/**
	 * Loops while more than one route remains, emptying one random route per pass and reinserting
	 * its customers; it continues only if the pass changed the route count without losing
	 * customers.
	 */
	private void reduceVehicle(Fleet fleet, Solution solu, int currPriority) {
		// eliminate random customers and reinsert them
		while (solu.numOfRoutes() > 1) {
			int numRoutes = solu.numOfRoutes();
			int numCustomers = solu.numOfCustomers();
			// select a random route
			int rID = PseudoRandom.randInt(0, solu.numOfRoutes() - 1);
			LocalSearchPair eject = new EjectPair(null);
			// Iterates over a copy because ejection changes the route's own customer list.
			List<Integer> ejectPool = new ArrayList<>(solu.getRoute(rID).getCustomerList());

			for (int cID : ejectPool) {
				// An rID of -1 marks a customer that is not on any route, so there is nothing to
				// eject.
				if (solu.getInfo(cID).getrID() == -1) {
					continue;
				}
				int[] cIDs = { cID };
				if (eject.evaluate(solu, cIDs)) {
					eject.move(solu, cIDs);
				} else {
					// Undoes whatever evaluate set up when the ejection is rejected.
					eject.reverse(solu, cIDs);
				}
			}
			// inject
			injectCustomers(fleet, solu, currPriority);

			update(solu);

			// Stops when reinsertion left customers unplaced, or when nothing changed, since
			// another pass would not shrink the fleet.
			if (solu.numOfCustomers() < numCustomers
					|| (solu.numOfCustomers() == numCustomers && solu.numOfRoutes() == numRoutes)) {
				break;
			}
		}
	}

	/**
	 * Eject number of customers
	 * 
	 * @param fleet
	 * @param solu
	 * @param currPriority
	 */
	private void ejectCustomers(Fleet fleet, Solution solu, int currPriority) {
		int numRoutes = solu.numOfRoutes();

		// Truncated, so 95 customers give 9, and fewer than 10 customers give 0.
		int ejectSize = (int) (solu.numOfCustomers() * ruinProb);
		// eject customers
		switch (ejectOption) {
		case 1:
			fleet.ejectCustomerRandom(solu, ejectSize, currPriority);
			break;
		case 2:
			fleet.ejectCustomerCost(solu, ejectSize, currPriority);
			break;
		default:
			break;
		}
		// restore the original number of routes
		while (solu.numOfRoutes() < numRoutes) {
			fleet.addRoutes(solu, currPriority);
		}

		update(solu);
	}

	/**
	 * Inject customers
	 * 
	 * @param fleet
	 * @param solu
	 * @param currPriority
	 */
	private void injectCustomers(Fleet fleet, Solution solu, int currPriority) {
		/*
		 * inject customers option
		 */
		int insertOption = 1;
		// Customers for the current priority are collected and ordered with sort option 1 before
		// insertion.
		List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
		List<Integer> custIDs = fleet.sortInjectCustomers(candidate, insertOption);
		switch (injectOption) {
		case 1:
			fleet.injectCustomerFirst(solu, custIDs);
			break;
		case 2:
			fleet.injectCustomerBest(solu, custIDs);
			break;
		case 3:
			fleet.injectCustomerRegret(solu, custIDs);
			break;
		default:
			break;
		}
	}

	/**
	 * Picks a random subset of placed customers, each with a 0.5 chance. For each one it tries
	 * relocation pairs with its neighbours, applies the first one the comparator ranks better, and
	 * otherwise applies the cheapest pair whose resulting cost stays within (1 + epsilon) of the
	 * best cost.
	 */
	private void perturb(Solution solu, double epsilon) throws JMException {
		Problem prob = solu.getProblem();
		LocalSearchPair ls = new PresertPair(null);

		int numCustomers = solu.numOfCustomers();
		// For 100 customers this is min(30, 20) = 20.
		int size = Math.min(30, numCustomers / 5);

		List<Integer> candidate = new ArrayList<>();
		for (int cID : prob.getCustomers()) {
			if (solu.getInfo(cID).getrID() == -1) {
				continue;
			}
			if (PseudoRandom.randDouble() < 0.5) {
				candidate.add(cID);
			}
			// Checked after adding, so up to size + 1 customers are collected, e.g. 21.
			if (candidate.size() > size) {
				break;
			}
		}
		for (int cID1 : candidate) {
			int cID2_lm = -1;
			double minSaving_lm = Double.MAX_VALUE;

			List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);
			for (int k = 0; k < searchSpace.size(); k++) {
				int cID2 = searchSpace.get(k);
				if (cID1 != cID2 && solu.getInfo(cID1).getPos() != -1
						&& solu.getInfo(cID2).getPos() != -1) {
					int[] cIDs = { cID1, cID2 };
					if (ls.evaluate(solu, cIDs)) {
						// A result of -1 means the pair improves the solution, so it is applied at
						// once; the break skips reverse for that pair.
						int flag = CompareLocalSearchPair.compare(ls, solu);
						if (flag == -1) {
							// first improvement
							ls.move(solu, cIDs);
							update(solu);
							break;
						}
						double cost = Utils.getCost(solu);
						double costSaving = Utils.getCost(ls, solu);
						double bestCost = Utils.getCost(bestSolu);
						// best
						if (cost + costSaving < (1 + epsilon) * bestCost && costSaving < minSaving_lm) {
							minSaving_lm = costSaving;
							cID2_lm = cID2;
						}
					}
					// Every evaluated pair that was not moved is reverted before the next
					// neighbour is tried.
					ls.reverse(solu, cIDs);
				}
			}
			// apply the best move within the epsilon threshold
			if (cID2_lm != -1) {
				int[] cIDs = { cID1, cID2_lm };
				ls.execute(new Object[] { solu, cIDs });
			}
		}
	}

	/**
	 * Anneals every solution of the set and returns the best result
	 * 
	 * @return
	 */
	protected Solution parallelAnnealing(SolutionSet soluset, int currPriority, double epsilon) {
		boolean useParallel = true;
		List<Solution> bestSoluList = null;
		if (useParallel) {
			AnnealingThread soluAnnealing = new AnnealingThread();

			int numThread = problem.getConfiguration().getNumThread();

			IParallelAnnealing ipa = new MultithreadedAnnealing(numThread);

			ipa.startEvaluator(soluAnnealing);

			for (int i = 0; i < soluset.size(); i++) {
				// The loop index serves as the task id, and every solution of the set becomes one
				// task.
				ipa.addTaskForEvaluation(i, soluset.get(i), currPriority, epsilon, false);
			}
			bestSoluList = ipa.parallelEvaluation();
			// task has been finished
			ipa.stopEvaluator();
		} else {
			AnnealingThread soluAnnealing = new AnnealingThread();

			bestSoluList = new ArrayList<>();
			for (int i = 0; i < soluset.size(); i++) {
				Solution bs = soluAnnealing.execute(i, soluset.get(i), currPriority, epsilon, false);
				bestSoluList.add(bs);
			}
		}
		// Scans for the lowest by comparator; only a result of -1 moves the index, so the earliest
		// of equal results wins.
		int bIdx = 0;
		for (int i = 0; i < bestSoluList.size(); i++) {
			int flag = soluComparator.compare(bestSoluList.get(i), bestSoluList.get(bIdx));
			if (flag == -1) {
				bIdx = i;
			}
		}
		Solution solu = bestSoluList.get(bIdx);
		update(solu);

		return solu;
	}

	private void debugInfo(int iter, int startStep, int endStep, int step, Solution solu) {
		if (bestSolu == null) {
			LOG.info("Null bestSolution");
		} else {
			// With 5 generations, endStep is 500 and step is 100, so after the first generation
			// this prints Step 100/500.
			LOG.info(String.format("Step %d/%d, Best(#C,#V,Dist)=(%d, %d, %.2f)", startStep + iter * step, endStep,
					solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance()));
		}
	}

	private boolean checkTermination(long initTime, double maxRunningTime) {
		// Elapsed milliseconds converted to minutes, so maxRunningTime is in minutes.
		double estimatedTime = (System.currentTimeMillis() - initTime) / 60000.0;

		if (estimatedTime > maxRunningTime) {
			LOG.info("Break loop {} is larger than {} minutes\n", estimatedTime, maxRunningTime);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public SolutionSet execute() throws JMException, ClassNotFoundException {
		long initTime = System.currentTimeMillis();

		int populationSize = (int) this.inputParameters.get("populationSize");
		int generation = (int) this.inputParameters.get("generation");
		double epsilon = (double) this.inputParameters.get("epsilon");
		double maxRunningTime = (double) this.inputParameters.get("maxRunningTime");

		// The population size from the input parameters is replaced by the configured thread
		// count.
		populationSize = problem.getConfiguration().getNumThread();

		Fleet fleet = new Fleet(problem);

		List<Integer> priorityList = getPriorityList();

		Solution solu = new Solution(problem);

		fleet.initialAuxiliary(solu);

		int startStep = 0;
		int endStep = generation * 100;
		int step = (endStep - startStep) / generation;

		// Routes are added once per priority, in ascending order.
		for (int currPriority : priorityList) {
			// add routes
			fleet.addRoutes(solu, currPriority);
			update(solu);
		}

		// The list is ascending, so this is the highest priority; an empty priority list would
		// make this index -1.
		int currPriority = priorityList.get(priorityList.size() - 1);
		for (int i = 0; i < generation; i++) {
			SolutionSet soluset = new SolutionSet(populationSize);
			// build the perturbed population
			for (int j = 0; j < populationSize; j++) {
				Solution pSolu = new Solution(solu);
				// Each copy gets route reduction with ejection or pair perturbation with equal
				// chance.
				if (PseudoRandom.randDouble() < 0.5) {
					reduceVehicle(fleet, pSolu, currPriority);
					ejectCustomers(fleet, pSolu, currPriority);
				} else {
					perturb(pSolu, epsilon);
				}
				soluset.add(pSolu);
			}

			improvedFlag = false;
			// parallel update
			Solution optSolu = parallelAnnealing(soluset, currPriority, epsilon);
			// Routes are added to the annealed result before it is compared with the best, and the
			// next generation starts from a copy of the best.
			fleet.addRoutes(optSolu, currPriority);
			update(optSolu);
			solu = new Solution(bestSolu);

			debugInfo(i + 1, startStep, endStep, step, bestSolu);

			if (checkTermination(initTime, maxRunningTime)) {
				break;
			}
		}

		// Validates only the returned solution, which is a copy of the best when at least one
		// generation ran.
		solu.validate();

		Utils.getRelativeTime(solu);

		SolutionSet solus = new SolutionSet(1);
		solus.add(solu);

		return solus;
	}
}
