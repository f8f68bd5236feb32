package jvrp.util.comparators;

import jvrp.core.Solution;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *                                                  <br>Compares two solutions.
 * 
 * @see TimeWindowObjectives
 * @see Solution
 * 
 */
public class CompareSolution {
	
	private static final Logger LOG = LoggerFactory
			.getLogger(CompareSolution.class.getName());
	
	/**
	 * Compares the penalty between two solutions.
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	private static int comparePenalty(Solution solu1, Solution solu2) {
		// The difference is solu1 minus solu2, so a lower total violation in solu1 gives -1.
		double saving = Utils.getOverallConstraintViolation(solu1.getObjectives()) - Utils.getOverallConstraintViolation(solu2.getObjectives());

		int flag;	
		// Differences within 0.001 are treated as equal. For example, 0.0009 gives 0 and -0.0011
		// gives -1.
		if (saving < -0.001) {
			flag = -1;
		} else if (Math.abs(saving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}
	
	/**
	 * Compares the number of customers between two solutions.
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 has more customers, 0: if equal, 1: if solu1 has fewer customers
	 */
	private static int compareNoCustomers(Solution solu1, Solution solu2) {
		// If either route list is null, this step ties and the order falls through to the vehicle
		// count.
		if (solu1.getRouteList() == null || solu2.getRouteList() == null) {
        	return 0;
		} else {
			int saving = solu1.numOfCustomers() - solu2.numOfCustomers();
			   
			int flag;
			// More customers in solu1 gives -1, the reverse of the other criteria, where a smaller
			// value gives -1.
			if (saving > 0) {
				flag = -1;
			} else if (saving == 0) {
				flag = 0;
			} else {
				flag = 1;
			}
			return flag;
		}
	}
	
	/**
	 * Compares the number of routes between two solutions.
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	private static int compareNoRoutes(Solution solu1, Solution solu2) {
		int saving = solu1.getObjectives().getNumOfVehicles() - solu2.getObjectives().getNumOfVehicles();
		
		int flag;
		if (saving < 0) {
			flag = -1;
		} else if (saving == 0) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;		
	}
	
	public static int checkFirstConditions(Solution solu1, Solution solu2) {
		// return value of this function, -1 means "<", 0 means "=", 1 means ">"
	    int flag = 0;
	    
	    // A null solu1 gives 1 even when solu2 is also null. A null solu2 alone gives -1, so
	    // non-null solutions order before null ones.
	    if (solu1 == null) {
	    	flag = 1;
	    } else if (solu2 == null) {
	    	flag = -1;
	    } else {
	    
// Compare total penalty first
			int flagPenaltyCompare = comparePenalty(solu1, solu2);
			if (flagPenaltyCompare!= 0) {
				flag = flagPenaltyCompare;
			} else {
// Compare number of customers
				int flagCustomersCompare = compareNoCustomers(solu1, solu2);
				
				if (flagCustomersCompare!= 0) {
					flag = flagCustomersCompare;
				} else {
// Compare Routes
					flag = compareNoRoutes(solu1, solu2);
				}
			}
	    } // else
	    
	    return flag;
	}
	
	/**
	 * Compares the combination of distance and time between two solutions.
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	public static int compareCombination(Solution solu1, Solution solu2) {
		double saving = solu1.getObjectives().getDistance() - solu2.getObjectives().getDistance();
		// The conversion factor is read from solu1 only. Time, waiting and delay are added only
		// when both objectives are exactly TimeWindowObjectives; otherwise distance alone decides.
		// Example: distance difference -5, time difference 1 and factor 3 give -2, so the result
		// is -1.
		double second2Meter = solu1.getProblem().getConfiguration().getSecond2Meter();
		
		// Time window or not
		if (solu1.getObjectives().getClass() == TimeWindowObjectives.class && solu2.getObjectives().getClass() == TimeWindowObjectives.class) {
			TimeWindowObjectives objectives1 = (TimeWindowObjectives)solu1.getObjectives();
			TimeWindowObjectives objectives2 = (TimeWindowObjectives)solu2.getObjectives();
			double timeSaving = objectives1.getTime() - objectives2.getTime();
			double waitingTimeSaving = objectives1.getWaitingTime() - objectives2.getWaitingTime();
			double delayTimeSaving = objectives1.getDelayTime() - objectives2.getDelayTime();
			saving += second2Meter * (timeSaving + waitingTimeSaving + delayTimeSaving);
		}	
			
		int flag;	
		if (saving < -0.001) {
			flag = -1;
		} else if (Math.abs(saving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}
	
	/**
	 * Compares the distances between two solutions.
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	public static int compareDistance(Solution solu1, Solution solu2) {
		double saving = solu1.getObjectives().getDistance() - solu2.getObjectives().getDistance();
			
		int flag;	
		if (saving < -0.001) {
			flag = -1;
		} else if (Math.abs(saving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}
	
	/**
	 * Compares the time between two solutions.
	 * <br>Note: need time windows
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	public static int compareTime(Solution solu1, Solution solu2) {
		// Only solu1's objective class is checked. solu2 must then also hold TimeWindowObjectives,
		// or the cast throws ClassCastException. Without time windows on solu1 the result is 0.
		double saving = 0.0;
		
		// Time window or not
		if (solu1.getObjectives().getClass() == TimeWindowObjectives.class) {
			TimeWindowObjectives objectives1 = (TimeWindowObjectives)solu1.getObjectives();
			TimeWindowObjectives objectives2 = (TimeWindowObjectives)solu2.getObjectives();
			saving = objectives1.getTime() - objectives2.getTime();
		}	
			
		int flag;	
		if (saving < -0.001) {
			flag = -1;
		} else if (Math.abs(saving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}
	
	/**
	 * Compares the waiting time between two solutions.
	 * <br>Note: need time windows
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	public static int compareWaitingTime(Solution solu1, Solution solu2) {
		// If either solution lacks time-window objectives, an error is logged and 0 is returned,
		// so callers see a tie rather than an exception.
		double saving = 0.0;
		// Time window or not
		if (solu1.getObjectives().getClass() == TimeWindowObjectives.class && solu2.getObjectives().getClass() == TimeWindowObjectives.class) {
			TimeWindowObjectives objectives1 = (TimeWindowObjectives)solu1.getObjectives();
			TimeWindowObjectives objectives2 = (TimeWindowObjectives)solu2.getObjectives();
			saving = objectives1.getWaitingTime() - objectives2.getWaitingTime();
		}	else {
			LOG.error("no waiting time in this solution type");
		}
			
		int flag;	
		if (saving < -0.001) {
			flag = -1;
		} else if (Math.abs(saving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}
	
	/**
	 * Compares the delay time between two solutions.
	 * <br>Note: need time windows
	 * @param solu1
	 * @param solu2
	 * @return -1: if solu1 < solu2, 0: if solu1 = solu2, 1: if solu1 > solu2
	 */
	public static int compareDelayTime(Solution solu1, Solution solu2) {
		// Without time-window objectives on both solutions, the result is a logged error and a tie
		// of 0.
		double saving = 0.0;
		// Time window or not
		if (solu1.getObjectives().getClass() == TimeWindowObjectives.class && solu2.getObjectives().getClass() == TimeWindowObjectives.class) {
			TimeWindowObjectives objectives1 = (TimeWindowObjectives)solu1.getObjectives();
			TimeWindowObjectives objectives2 = (TimeWindowObjectives)solu2.getObjectives();
			saving = objectives1.getDelayTime() - objectives2.getDelayTime();
		}	else {
			LOG.error("no waiting time in this solution type");
		}
		
		int flag;	
		if (saving < -0.001) {
			flag = -1;
		} else if (Math.abs(saving) < 0.001) {
			flag = 0;
		} else {
			flag = 1;
		}
		return flag;
	}
	
} // class CompareSolution
