package jvrp.util.comparators;

import jvrp.core.Solution;
import jvrp.core.SolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.operators.localSearch.LocalSearch;
import jvrp.util.Constants;
import jvrp.util.Utils;

/**
 * 
 * @see CompareSolution
 * 
 * Compares two local searches, some of this functions are similar with {@link CompareSolution},
 *     but the objective of this functions is the savings of metaheuristic algorithm.
 *     
 *             
 * @see Constants
 * @see SolutionType
 * @see LocalSearch
 *              
 */
public class CompareLocalSearch {

	/**
	 * Compares the penalty between two local searches.
	 * @param ls 
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int comparePenalty(LocalSearch ls, Solution solu) {
		// Only an exact TimeWindowSolutionType counts here. A subclass or any other solution type
		// leaves the penalty saving at 0, so this step ties and the decision moves on to the
		// customer count.
		SolutionType solutionType = solu.getProblem().getSolutionType();	
		double penaltySaving = 0;
		
// Time window or not
		if (solutionType.getClass() == TimeWindowSolutionType.class) {
			penaltySaving = Utils.getOverallConstraintViolation(new double[] { ls.getDelayTimeSaving() });
		}
		
		int flag;
		// Savings within 0.001 of zero count as equal, so floating-point noise cannot decide the
		// order. For example, -0.0005 gives 0 and -0.002 gives -1.
		if (penaltySaving < -0.001) {
			flag = -1;
		} else if (Math.abs(penaltySaving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // comparePenalty

	/**
	 * Compares the number of customers between two local searches.
	 * @param ls 
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int compareNoCustomers(LocalSearch ls) {
		int noCustomerSaving = ls.getNumCustomerSaving();
		
		int flag;
		// The sign mapping is reversed from the route check: a positive customer saving gives -1
		// and a negative one gives 1.
		if (noCustomerSaving > 0) {
			flag = -1;
		} else if (noCustomerSaving == 0) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareNoCustomers
	
	/**
	 * Compares the number of routes between two local searches.
	 * @param ls
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int compareNoRoutes(LocalSearch ls) {
		int noRoutesSaving = ls.getNumVehicleSaving();
		
		int flag;
		// A negative route saving gives -1 and a positive one gives 1, the same direction as the
		// penalty check.
		if (noRoutesSaving < 0) {
			flag = -1;
		} else if (noRoutesSaving == 0) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareNoRoutes
	
	/**
	 * Checks the first conditions between two local searches. Compares the penalty, the number of customers, and the number of routes.
	 * @param ls
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	public static int checkFirstConditions(LocalSearch ls,
			Solution solu) {
		// return value of this function, -1 means "<", 0 means "=", 1 means ">"
		int flag;
		// The criteria are lexicographic. The first non-zero result among penalty, customers and
		// routes is returned, and the later criteria are not evaluated.
		int flagPenalty = comparePenalty(ls, solu);
		if (flagPenalty != 0) {
			flag = flagPenalty;
		} else {
			int flagNoCustomers = compareNoCustomers(ls);
			if (flagNoCustomers != 0) {
				flag = flagNoCustomers;
			} else {
				flag = compareNoRoutes(ls);
			}	// else
		} // else	
		return flag;
	} // checkFirstConditions
	
	/**
	 * Compares the combination saving between two local searches.
	 * @param ls
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int compareCombination(LocalSearch ls, Solution solu) {
	    // The combined saving is the distance saving plus the time, waiting and delay savings
	    // scaled by second2Meter. Example: distance 10, time 1, waiting 0.5, delay -2 and
	    // second2Meter 2 give 10 + 2 * (-0.5) = 9, so the result is 1.
	    double second2Meter = solu.getProblem().getConfiguration().getSecond2Meter();
	    double costSaving = ls.getDistSaving();
	    
	    double timeSaving = ls.getTimeSaving();
		double waitingTimeSaving = ls.getWaitingTimeSaving();
		double delayTimeSaving = ls.getDelayTimeSaving();
		// The delay saving is counted here as well as in the penalty step. This line is reached
		// only when that step tied.
		costSaving += second2Meter * (timeSaving + waitingTimeSaving + delayTimeSaving);

		int flag;
		if (costSaving < -0.001) {
			flag = -1;
		} else if (Math.abs(costSaving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareCombination
	
	/**
	 * Compares the distance saving of a local search.
	 * @param ls
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareDistance(LocalSearch ls) {
		double distSaving = ls.getDistSaving();
		
		int flag;
		if (distSaving < -0.001) {
			flag = -1;
		} else if (Math.abs(distSaving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareDistance
	
	/**
	 * Compares the time saving of a local search.
	 * <br>Note: need time windows
	 * @param ls
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareTime(LocalSearch ls) {
		double timeSaving = ls.getTimeSaving();
		
		int flag;
		if (timeSaving < -0.001) {
			flag = -1;
		} else if (Math.abs(timeSaving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareTime
	
	/**
	 * Compares the waiting time saving of a local search.
	 * <br>Note: need time windows
	 * @param ls
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareWaitingTime(LocalSearch ls) {
		double waitingTimeSaving = ls.getWaitingTimeSaving();
		
		int flag;
		if (waitingTimeSaving < -0.001) {
			flag = -1;
		} else if (Math.abs(waitingTimeSaving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareWaitingTime

	/**
	 * Compares the delay time saving of a local search.
	 * <br>Note: need time windows
	 * @param ls
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareDelayTime(LocalSearch ls) {
		double delayTimeSaving = ls.getDelayTimeSaving();		
		
		int flag;
		if (delayTimeSaving < -0.001) {
			flag = -1;
		} else if (Math.abs(delayTimeSaving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	} // compareDelayTime

	/**
	 * Checks the second conditions between two local searches. Compares the combination saving between two local searches.
	 * @param ls
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	public static int checkSecondConditions(LocalSearch ls, Solution solu) {
		int flag = 0;
		// The choice is matched case-sensitively against the objective constant names. A choice
		// that matches none of them leaves 0, and a null choice throws NullPointerException.
		String compareChoice = solu.getProblem().getConfiguration().getCompareChoice();
	    
		if (compareChoice.equals(Constants.objective.combination.name())) {
			flag = compareCombination(ls, solu);
		} else if (compareChoice.equals(Constants.objective.distance.name())) {
			flag = compareDistance(ls);
		} else if (compareChoice.equals(Constants.objective.time.name())) {
			flag = compareTime(ls);
		} else if (compareChoice.equals(Constants.objective.waitingTime.name())) {
			flag = compareWaitingTime(ls);
		} else if (compareChoice.equals(Constants.objective.delayTime.name())) {
			flag = compareDelayTime(ls);
		} 
		return flag;
	} // checkSecondConditions
	
	
	/**
	 * Checks the first conditions and second conditions.
	 * @param ls
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	public static int compare(LocalSearch ls,
			Solution solu) {
// return value of this function, -1 means "<", 0 means "=", 1 means ">"
		int flag;
		// The configured objective is consulted only when penalty, customers and routes all tie,
		// so it can never override a difference in them.
		int flagFirst = checkFirstConditions(ls, solu);
		if (flagFirst != 0) {
			flag = flagFirst;
		} else {
			flag = checkSecondConditions(ls, solu);
		}
		return flag;
	} // compare
	
} // class CompareLocalSearch
