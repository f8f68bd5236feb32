/*
 * Builds a time-window routing solution one customer priority level at a time, from lowest to
 * highest. For each level it adds routes, then repeats for a set number of generations: copies of
 * the current best are shrunk by emptying random routes, then ruined by ejecting about a tenth of
 * their customers. The copies are repaired by annealing, and the next generation restarts from the
 * best. After the priority loop, clustered save-cost passes at the highest priority refine the
 * result. The field bestSolu is the state shared by every phase: each phase offers its candidates
 * to update(), and execute reads the winner back from it.
 */
package jvrp.metaheuristics.fma;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.metaheuristics.cma.Cluster;
import jvrp.metaheuristics.cma.Group;
import jvrp.metaheuristics.cma.SaveCost;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.PseudoRandom;
import jvrp.util.Utils;
import jvrp.util.comparators.SolutionComparator;
import jvrp.util.parallel.AnnealingThread;
import jvrp.util.parallel.IParallelAnnealing;
import jvrp.util.parallel.IParallelSaveCost;
import jvrp.util.parallel.MultithreadedAnnealing;
import jvrp.util.parallel.MultithreadedSaveCost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FMA extends Algorithm
{
	private final static Logger LOG = LoggerFactory.getLogger(FMA.class.getName());
	
	private final int injectOption = 2; // Note: 1: first, 2: best, 3: regret
	private final int ejectOption = 1; // Note: 1: random, 2: cost
	
	/**
	 * Fraction of customers ejected per ruin; the int cast truncates, so 100 customers eject 10,
	 * while 9 customers eject 0.
	 */
	private final double ruinProb = 0.1;
	private Solution bestSolu;
	private final Comparator soluComparator = new SolutionComparator();
	
	public FMA(Problem problem)
	{
		super(problem);
		name = "FMA";
	}
	
	/**
	 * Replaces the best only when the comparator returns exactly -1, so ties and any other
	 * negative value keep the current best.
	 */
	private void update(Solution soluSeed)
	{
		int flag = soluComparator.compare(soluSeed, bestSolu);
		if (flag == -1)
		{
			bestSolu = new Solution(soluSeed);
		}
	} // update
	
	/**
	 * Collects each distinct customer priority once and sorts them ascending, so execute handles
	 * the lowest priority first; with no customers the list is empty and execute skips both the
	 * priority loop and the save-cost phase.
	 */
	public List<Integer> getPriorityList() throws ClassNotFoundException,
	JMException
	{
		List<Integer> priorityList = new ArrayList<Integer>();
		
		List<Integer> customerIDs = problem.getCustomers();
		for (int cID : customerIDs)
		{
			int priority = problem.getNode(cID).getPriority();
			if (priorityList.contains(priority) == false)
			{
				priorityList.add(priority);
			}
		}
		
		Collections.sort(priorityList, new Comparator<Integer>()
		{
			public int compare(Integer lhs, Integer rhs)
			{
				return lhs < rhs ? -1 : (lhs > rhs) ? 1 : 0;
			}
		});
		
		return priorityList;
	} // getPriorityList
	
	/**
	 * Picks a random route, ejects its customers one by one, reinjects the candidates, and records
	 * the result. It loops only while no customer is lost and the route count has changed, and
	 * stops at one route.
	 */
	private void reduceVehicle(Fleet fleet, Solution solu, int currPriority)
	{
		while (solu.numOfRoutes() > 1)
		{
			int numRoutes = solu.numOfRoutes();
			int numCustomers = solu.numOfCustomers();
			int rID = PseudoRandom.randInt(0, solu.numOfRoutes() - 1);
			LocalSearchPair eject = new EjectPair(null);
			// The customer list is copied because ejecting customers changes the route while it is
			// being iterated.
			List<Integer> ejectPool = new ArrayList<Integer>(solu.getRoute(rID)
					.getCustomerList());
			for (int cID : ejectPool)
			{
				if (solu.getInfo(cID).getrID() == -1) // auxiliary route, don't remove customer
				{
					continue;
				}
				int[] cIDs = new int[] { cID };
				if (eject.evaluate(solu, cIDs) == true)
				{
					eject.move(solu, cIDs);
				} else
				{
					eject.reverse(solu, cIDs);
				}
			} // end for eject customers
			injectCustomers(fleet, solu, currPriority);
			update(solu);
			// Example: 10 routes and 100 customers becoming 9 routes and 100 customers loops
			// again; 99 customers, or 10 routes and 100 customers, stops.
			if (solu.numOfCustomers() < numCustomers
					|| (solu.numOfCustomers() == numCustomers && solu.numOfRoutes() == numRoutes))
			{
				break;
			}
		}
	} // reduceVehicle
	
	/**
	 * After ejecting, routes are added back until the count reaches its pre-ejection value, so
	 * ruin removes customers but never the vehicles themselves.
	 */
	private void ejectCustomers(Fleet fleet, Solution solu, int currPriority)
	{
		int numRoutes = solu.numOfRoutes();
		int ejectSize = (int) (solu.numOfCustomers() * ruinProb);
		switch (ejectOption)
		{
			case 1:
				fleet.ejectCustomerRandom(solu, ejectSize, currPriority);
				break;
			case 2:
				fleet.ejectCustomerCost(solu, ejectSize, currPriority);
				break;
			default:
				break;
		}
		while (solu.numOfRoutes() < numRoutes)
		{
			fleet.addRoutes(solu, currPriority);
		}
		update(solu);
	} // ejectCustomers
	
	/**
	 * Customers are ordered with sort option 1, then inserted with the strategy fixed by
	 * injectOption, which is best insertion here.
	 */
	private void injectCustomers(Fleet fleet, Solution solu, int currPriority)
	{
		int insertOption = 1;
		List<Integer> candidate = Utils.candidateInjectCustomers(solu,
				currPriority);
		List<Integer> custIDs = fleet.sortInjectCustomers(candidate,
				insertOption);
		
		switch (injectOption)
		{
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
	} // injectCustomers
	
	/**
	 * Anneals each population member, with task index i matching its position, then keeps the
	 * lowest by comparator. Because only -1 moves the index, the earliest member wins ties. The
	 * set must be non-empty, since get(bIdx) reads index 0.
	 */
	protected Solution parallelRepair(SolutionSet soluset, int currPriority,
			double epsilon)
	{
		boolean useParallel = true;
		List<Solution> bestSoluList = null;
		
		if (useParallel == true)
		{
			AnnealingThread soluAnnealing = new AnnealingThread();
			// The pool size comes from the problem configuration, the same thread count
			// findClusters uses.
			int numThread = problem.getConfiguration().getNumThread();
			IParallelAnnealing ipr = new MultithreadedAnnealing(numThread);
			ipr.startEvaluator(soluAnnealing);
			
			for (int i = 0; i < soluset.size(); i++)
			{
				ipr.addTaskForEvaluation(i, soluset.get(i), currPriority,
						epsilon, false);
			} // for
			
			bestSoluList = ipr.parallelEvaluation();
			ipr.stopEvaluator();
		} // if parallell
		else
		{
			AnnealingThread soluAnnealing = new AnnealingThread();
			bestSoluList = new ArrayList<Solution>();
			for (int i = 0; i < soluset.size(); i++)
			{
				Solution bs = soluAnnealing.execute(i, soluset.get(i), currPriority,
						epsilon, false);
				bestSoluList.add(bs);
			} // for
		}
		
		int bIdx = 0;
		for (int i = 0; i < bestSoluList.size(); i++)
		{
			int flag = soluComparator.compare(bestSoluList.get(i),
					bestSoluList.get(bIdx));
			if (flag == -1)
			{
				bIdx = i;
			}
		} // for i
		
		Solution solu = bestSoluList.get(bIdx);
		update(solu);
		return solu;
	} // parallelRepair
	
	private String debugInfo(Solution solu)
	{
		if (bestSolu == null)
		{
			return "Null bestSolution\n";
		}
		
		// Labels are customer count, route count and total distance, for the candidate and for the
		// best.
		return String.format("solu(#C NV TD)  = (%d, %d, %.2f), "+
		"best(#C NV TD)  = (%d, %d, %.2f)",
				solu.numOfCustomers(), 
	            solu.numOfRoutes(), 
	            solu.getObjectives().getDistance(),
	            bestSolu.numOfCustomers(), 
	            bestSolu.numOfRoutes(), 
	            bestSolu.getObjectives().getDistance());
	} // debugInfo
	
	/**
	 * Builds one cluster per thread index until the total group count reaches numThread. Example:
	 * with 4 threads, a first cluster of 3 groups and a second of 2 give 5, so it stops with 2
	 * clusters.
	 */
	protected List<Cluster> findClusters(int numThread, Solution solu)
	{
		// find_clusters
		List<Cluster> clusters = new ArrayList<Cluster>();
		int soluSize = 0;
		for (int j = 0; j < numThread; j++)
		{
			Cluster cluster = new Cluster(solu, j, numThread);
			cluster.generateCluster();
			clusters.add(cluster);
			
			soluSize += cluster.getNumGroup();
			if (soluSize >= numThread)
			{
				break;
			}
		}
		return clusters;
	} // end findClusters
	
	/**
	 * Every group across all clusters gets a unique running task index. After evaluation, each
	 * cluster binds its groups back into a full solution, which is offered to update().
	 */
	protected void parallelSaveCost(List<Cluster> clusters, int currPriority,
			double epsilon) throws JMException
	{
		boolean useParallel = true;
		if (useParallel)
		{
			SaveCost saveCost = new SaveCost();
			int numThread = problem.getConfiguration().getNumThread();
			IParallelSaveCost ipsc = new MultithreadedSaveCost(numThread);
			ipsc.startEvaluator(saveCost);
			
			int idx = 0;
			for (Cluster cluster : clusters)
			{
				for (Group group : cluster.getGroups())
				{
					ipsc.addTaskForEvaluation(idx++, group, currPriority,
							epsilon);
				}
			} // end foreach
			
			ipsc.parallelEvaluation();
			ipsc.stopEvaluator();
		} // if
		else
		{
			SaveCost saveCost = new SaveCost();
			
			int idx = 0;
			for (Cluster cluster : clusters)
			{
				for (Group group : cluster.getGroups())
				{
					saveCost.execute(idx++, group, currPriority, epsilon);
				}
			} // end for
		}
		
		for (Cluster cluster : clusters)
		{
			Solution soluSeed = cluster.bindSolution();
			update(soluSeed);
		}
	} // end parallelSaveCost
	
	/**
	 * The parameter casts require boxed Integer and Double values; a missing key fails on
	 * unboxing.
	 */
	@Override
	public SolutionSet execute() throws JMException, ClassNotFoundException
	{
		long initTime = System.currentTimeMillis();
		int populationSize = (Integer) inputParameters.get("populationSize");
		int generation = (Integer) inputParameters.get("generation");
		double epsilon = (Double) inputParameters.get("epsilon");
		double maxRunningTime = (Double) inputParameters.get("maxRunningTime");
		
		// init
		Fleet fleet = new Fleet(problem);
		List<Integer> priorityList = getPriorityList();
		Solution solu = new Solution(problem);
		fleet.initialAuxiliary(solu);
		
		// main_loop
		for (int currPriority : priorityList)
		{
			fleet.addRoutes(solu, currPriority);
			update(solu);
			
			// pre_loop
			for (int i = 0; i < generation; i++)
			{
				SolutionSet soluset = new SolutionSet(populationSize);
				for (int j = 0; j < populationSize; j++)
				{
					// Each member starts from its own copy of the current best, so ruin and repair
					// never touch solu.
					Solution pSolu = new Solution(solu);
					reduceVehicle(fleet, pSolu, currPriority);
					ejectCustomers(fleet, pSolu, currPriority);
					soluset.add(pSolu);
				}
				
				// for_all_pops
				Solution optSolu = parallelRepair(soluset, currPriority, epsilon);
				fleet.addRoutes(optSolu, currPriority);
				update(optSolu);
				// solu now refers to the same object as bestSolu, so the addRoutes call for the
				// next priority changes bestSolu directly.
				solu = bestSolu;
				
				LOG.debug("   Iter = {}, {}", i, debugInfo(solu));
			}
			
			// post_loop
			double estimatedTime = (double) (System.currentTimeMillis() - initTime) / (1000 * 60);
			if (estimatedTime > maxRunningTime)
			{
				LOG.debug(String.format("Break loop %.2f is larger than %.2f minutes",
						estimatedTime, maxRunningTime));
				break;
			}
		}
		
		// post_0
		if (priorityList.size() > 0)
		{
			// post_1
			for (int i = 0; i < generation; i++)
			{
				List<Cluster> clusters = findClusters(
						problem.getConfiguration().getNumThread(), solu);
				// Save-cost runs at the last, and therefore highest, priority from the sorted
				// list.
				parallelSaveCost(clusters, priorityList.get(priorityList.size() - 1), epsilon);
				solu = bestSolu;
			}
		}
		
		// post_2
		solu.validate();
		Utils.getRelativeTime(solu);
		SolutionSet solus = new SolutionSet(1);
		solus.add(solu);
		return solus;
	}
}
