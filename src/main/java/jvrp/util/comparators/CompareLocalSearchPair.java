package jvrp.util.comparators;

import jvrp.core.Solution;
import jvrp.core.SolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.Constants;
import jvrp.util.Utils;

/**
 * 
 * @see CompareSolution
 * 
 * Compares two local search pairs, compares some of this functions as {@link CompareSolution} and {@link CompareLocalSearch}, but the
 *     objective of this functions is the savings of metaheuristic algorithm rather than the objectives of the solutions.
 * 
 * @see Constants
 * @see SolutionType
 * @see LocalSearchPair
 *               
 */
public class CompareLocalSearchPair {

	/**
	 * Compares the penalty between two local search pairs.
	 * @param lsp
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int comparePenalty(LocalSearchPair lsp, Solution solu) {
		// The penalty comes only from the delay saving, and only when the solution type is exactly
		// TimeWindowSolutionType. Any other type, including subclasses, yields 0 and passes the
		// decision to the next criterion.
		SolutionType solutionType = solu.getProblem().getSolutionType();

		double penaltySaving = 0;
	    if (solutionType.getClass() == TimeWindowSolutionType.class) {
	    	penaltySaving = Utils.getOverallConstraintViolation(new double[] { lsp.getDelayTimeSaving()});
	    }
	    
		int flag;
		// A tolerance of 0.001 around zero makes tiny savings a tie. For example, 0.0004 gives 0
		// and 0.01 gives 1.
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
	 * Compares the number of customers between two local search pairs.
	 * @param lsp
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int compareNoCustomers(LocalSearchPair lsp) {
		int noCustomerSaving = lsp.getNumCustomerSaving();
		
		int flag;
		// A positive customer saving maps to -1, which is the opposite of the penalty and route
		// checks.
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
	 * Compares the number of routes between two local search pairs.
	 * @param lsp
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int compareNoRoutes(LocalSearchPair lsp) {
		int noRoutesSaving = lsp.getNumVehicleSaving();
		
		int flag;
		// A negative route saving maps to -1 and a positive one to 1.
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
	 * Checks the first conditions between two local search pairs. Compares the penalty, the number of customers, and the number of routes.
	 * @param lsp
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	public static int checkFirstConditions(LocalSearchPair lsp, Solution solu) {
		int flag = 0;
		// Checks run in a fixed order of penalty, customers, then routes. Only a full tie reaches
		// the route count.
		int flagPenalty = comparePenalty(lsp, solu);
		if (flagPenalty != 0) {
			flag = flagPenalty;
		} else {
			int flagNoCustomers = compareNoCustomers(lsp);
			if (flagNoCustomers != 0) {
				flag = flagNoCustomers;
			} else {
				flag = compareNoRoutes(lsp);
			}
		}
		return flag;
	} // checkFirstConditions
	
	/**
	 * Compares the combination saving between two local search pairs.
	 * @param lsp
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	private static int compareCombination(LocalSearchPair lsp, Solution solu) {
		// The scale factor comes from the configuration of the solution passed in. Example:
		// distance saving -3, time 0.5, waiting 0, delay 0 and factor 4 give -3 + 4 * 0.5 = -1, so
		// the result is -1.
		double second2Meter = solu.getProblem().getConfiguration().getSecond2Meter();
		double costSaving = lsp.getDistSaving();
	    
		double timeSaving = lsp.getTimeSaving();
		double waitingTimeSaving = lsp.getWaitingTimeSaving();
		double delayTimeSaving = lsp.getDelayTimeSaving();
		// The three time savings are summed before scaling, so a gain in one can cancel a loss in
		// another.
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
	 * Compares the distance saving of a local search pair.
	 * @param lsp
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareDistance(LocalSearchPair lsp) {
		double distSaving = lsp.getDistSaving();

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
	 * Compares the time saving of a local search pair.
	 * <br>Note: need time windows
	 * @param lsp
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareTime(LocalSearchPair lsp) {
		double timeSaving = lsp.getTimeSaving();
		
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
	 * Compares the waiting time saving of a local search pair.
	 * <br>Note: need time windows
	 * @param lsp
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareWaitingTime(LocalSearchPair lsp) {	
		double waitingTimeSaving = lsp.getWaitingTimeSaving();
		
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
	 * Compares the delay time saving of a local search pair.
	 * <br>Note: need time windows
	 * @param lsp
	 * @return -1: if saving < 0, 0: if saving = 0, 1: if saving > 0
	 */
	private static int compareDelayTime(LocalSearchPair lsp) {	
		double delayTimeSaving = lsp.getDelayTimeSaving();
		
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
	 * Checks the second conditions between two local search pairs. Compares the combination saving between two local search pairs.
	 * @param lsp
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	public static int checkSecondConditions(LocalSearchPair lsp, Solution solu) {
		int flag = 0;
		
		// The string is compared case-sensitively with the objective constant names. An unmatched
		// choice returns 0, and a null choice throws NullPointerException.
		String compareChoice = solu.getProblem().getConfiguration().getCompareChoice();
	    
		if (compareChoice.equals(Constants.objective.combination.name())) {
			flag = compareCombination(lsp, solu);
		} else if (compareChoice.equals(Constants.objective.distance.name())) {
			flag = compareDistance(lsp);
		} else if (compareChoice.equals(Constants.objective.time.name())) {
			flag = compareTime(lsp);
		} else if (compareChoice.equals(Constants.objective.waitingTime.name())) {
			flag = compareWaitingTime(lsp);
		} else if (compareChoice.equals(Constants.objective.delayTime.name())) {
			flag = compareDelayTime(lsp);
		} 
		return flag;
	} // checkSecondConditions

	/**
	 * Checks the first conditions and second conditions.
	 * @param lsp
	 * @param solu
	 * @return -1: if lsp > solu, 0: if lsp = solu, 1: if lsp < solu
	 */
	public static int compare(LocalSearchPair lsp,
			Solution solu) {
// return value of this function, -1 means "<", 0 means "=", 1 means ">"
		int flag = -1;
		// The second conditions decide only when the first conditions tie, so the configured
		// objective ranks below penalty, customers and routes.
		int flagFirst = checkFirstConditions(lsp, solu);
		if (flagFirst != 0) {
			flag = flagFirst;
		} else {
			flag = checkSecondConditions(lsp, solu);
		}
		return flag;
	} // compare
	
} // class CompareLocalSearchPair
