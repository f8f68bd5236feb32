package jvrp.util.comparators;

import java.util.Comparator;

import jvrp.core.Solution;
import jvrp.util.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <br>Compares TimeWindow solutions.
 * 
 * @see Comparator
 * @see Constants
 * @see CompareSolution
 * @see Solution
 *
 */
public class TimeWindowSolutionComparator implements Comparator {

	private static final Logger LOG = LoggerFactory.getLogger(TimeWindowSolutionComparator.class.getName());
	
	/**
	 * Checks the second conditions between two solutions. Compares the combination saving between two solutions.
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	private int checkSecondConditions(Solution solu1, Solution solu2) {
		// return value of this function, -1 means "<", 0 means "=", 1 means ">"
	    int flag = 0;
	    
		String compareChoice = solu1.getProblem().getConfiguration().getCompareChoice();
		if (compareChoice.equals(Constants.objective.combination.name())) {
			flag = CompareSolution.compareCombination(solu1, solu2);
		} else if (compareChoice.equals(Constants.objective.distance.name())) {
			flag = CompareSolution.compareDistance(solu1, solu2);
		} else if (compareChoice.equals(Constants.objective.time.name())) {
			flag = CompareSolution.compareTime(solu1, solu2);
		} else if (compareChoice.equals(Constants.objective.waitingTime.name())) {
			flag = CompareSolution.compareWaitingTime(solu1, solu2);
		} else if (compareChoice.equals(Constants.objective.delayTime.name())) {
			flag = CompareSolution.compareDelayTime(solu1, solu2);
		} else {
			LOG.error("Not such objective in TimeWindowSolutionComparator");
	    }
		
		return flag;
	}
	
	/**
	 * Compares the first conditions and second conditions between two solutions.
	 * @param o1 : object 1;
	 * @param o2 : object  2;
	 * @return -1: if o1 < o2, 0: if o1 = o2, 1: if o1 > o2
	 */
	@Override
	public int compare(Object o1, Object o2) {
		Solution solu1 = (Solution) o1;
	    Solution solu2 = (Solution) o2;
		
        if (o1 == null) {
			if (o2 == null) {	
	    	    return 0;
	    	} else {
	    	    return 1;
	    	}
		} else if (o2 == null) {
	   	    return -1;
	    }
		
	    // return value of this function, -1 means "<", 0 means "=", 1 means ">"
        int flag;
	    flag = CompareSolution.checkFirstConditions(solu1, solu2);
	    
	    if (flag != 0) {
	    	return flag;
	    }
	    
	    flag = checkSecondConditions(solu1, solu2);
	    
	    return flag;
	} // compare

} // TimeWindowSolutionComparator
