package jvrp.util.comparators;

import java.util.Comparator;

import jvrp.core.Solution;
import jvrp.encodings.objectives.PickupDeliveryObjectives;
import jvrp.encodings.objectives.TimeWindowObjectives;

/**
 *                                                 <br>Compares solutions to determine which one is better.
 * 
 * @see Comparator
 * @see PickupDeliverySolutionComparator
 * @see TimeWindowSolutionComparator
 * @see PickupDeliveryObjectives
 * @see TimeWindowObjectives
 *
 */
public class SolutionComparator implements Comparator {
	private Comparator comparator = null;  
	
	/**
	 * Compares solution.
	 * @param o1 : object 1;
	 * @param o2 : object  2;
	 * @return -1: if o1 < o2, 0: if o1 = o2, 1: if o1 > o2
	 */
	@Override
	public int compare(Object o1, Object o2) {
		Solution solu1 = (Solution) o1;
	    Solution solu2 = (Solution) o2;
	    
	    if (solu1.getObjectives().getClass() == PickupDeliveryObjectives.class) {
	        if (comparator == null || comparator.getClass() != PickupDeliverySolutionComparator.class) {
					comparator = new PickupDeliverySolutionComparator();
			}
		} else if (solu1.getObjectives().getClass() == TimeWindowObjectives.class) {
			if (comparator == null || comparator.getClass() != TimeWindowSolutionComparator.class) {
				comparator = new TimeWindowSolutionComparator();
			}
		} // else if 
	    
		return comparator.compare(o1, o2);
	} // compare
	
} // SolutionComparator
