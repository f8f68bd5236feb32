package jvrp.metaheuristics.rof;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each customer priority level, adds routes to the solution, reduces the
 * number of vehicles with ReduceVehicle and then tries to save cost with
 * RecordToRecord or EjectInject.
 */
public class ROF extends Algorithm {
	private static final Logger LOG = LoggerFactory.getLogger(ROF.class.getName());
	
	/**
	 * List of customer's priorities, from the lowest to the highest priority.
	 */
	private List<Integer> priorityList;
	
	/**
	 * Fleet object that handles some basic operations for vehicles.
	 */
	private Fleet fleet;
	
	/**
	 * Algorithm to reduce vehicles.
	 */
	private Algorithm reduceVeh;
	
	/**
	 * Algorithm to keep some given number of vehicles and try to save total distance.
	 */
	private Algorithm saveCost;
	
	/**
	 * Limits the execution time of the algorithm.
	 */
	private double maxRunningTime;

	public ROF(Problem problem) {
		super(problem);
		name = "ROF";
	}

	/**
	 * Each value is unboxed from a cast, so a missing key throws NullPointerException and a wrong
	 * boxed type (an Integer for epsilon, say) throws ClassCastException.
	 */
	public void initialize() throws ClassNotFoundException, JMException {
		
		// Read input parameters
		int reduceVehIter = (Integer) inputParameters.get("reduceVehIter");
		int intensity = (Integer) inputParameters.get("intensity");
		int maxStuck = (Integer) inputParameters.get("maxStuck");
		int maxPerturbs = (Integer) inputParameters.get("maxPerturbs");
		double epsilon = (Double) inputParameters.get("epsilon");
		boolean useRecordToRecord = (Boolean) inputParameters.get("useRecordToRecord");
		maxRunningTime = (Double) inputParameters.get("maxRunningTime");

		// Collects the distinct priorities of the customers
		priorityList = new ArrayList<Integer>();
		List<Integer> customerIDs = problem.getCustomers();
		// Duplicate priorities are skipped, so the list holds each level once. With no customers
		// it stays empty.
		for (Integer cID : customerIDs) {
			int priority = problem.getNode(cID.intValue()).getPriority();
			// Creates the set of priorities
			if (!priorityList.contains(priority)) {
				priorityList.add(priority);
			}
		}
		
		// Sorts the set of priorities
		Collections.sort(priorityList, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				// Compares instead of subtracting so extreme values cannot overflow. The order is
				// ascending, lowest priority first.
				return lhs.intValue() < rhs.intValue() ? -1 : (lhs.intValue() > rhs.intValue() ? 1 : 0);
			}
		});

		fleet = new Fleet(problem);
		
		reduceVeh = new ReduceVehicle(problem);
		reduceVeh.setInputParameter("reduceVehIter", reduceVehIter);
		reduceVeh.setInputParameter("epsilon", epsilon);
		if (useRecordToRecord) {
			saveCost = new RecordToRecord(problem);
		} else {
			saveCost = new EjectInject(problem);
		}
		
		saveCost.setInputParameter("intensity", intensity);
		saveCost.setInputParameter("maxStuck", maxStuck);
		saveCost.setInputParameter("maxPerturbs", maxPerturbs);
		saveCost.setInputParameter("epsilon", epsilon);
	}

	@Override
	public SolutionSet execute() throws JMException, ClassNotFoundException {
		long initTime = System.currentTimeMillis();

		// Called on every run, so parameters are re-read and fresh sub-algorithms are built each
		// time.
		initialize();
		Solution solu = new Solution(problem);
		fleet.initialAuxiliary(solu);
		
		// Iterate for each priority level, steps 2 and 3
		for (Integer priority : priorityList) {
			int currPriority = priority.intValue();

			// Step 2: Adds the routes to the solution
			fleet.addRoutes(solu, currPriority);

			// Step 3: Reduce the number of vehicles, then try to save cost
			reduceVeh.setInputParameter("currPriority", currPriority);
			reduceVeh.setInputParameter("solution", solu);
			// The list is sorted ascending, so its last element is the highest priority.
			reduceVeh.setInputParameter("maxPriority", priorityList.get(priorityList.size() - 1));
			// The working solution is replaced by the first member of each returned set.
			solu = reduceVeh.execute().get(0);
			
			saveCost.setInputParameter("currPriority", currPriority);
			saveCost.setInputParameter("solution", solu);
			saveCost.setInputParameter("maxPriority", priorityList.get(priorityList.size() - 1));
			solu = saveCost.execute().get(0);

			// Elapsed milliseconds converted to minutes, e.g. 90000 ms gives 1.5. The check runs
			// only after a whole level, so at least one level always completes and the limit can
			// be overrun by one level's work.
			double estimatedTime = (System.currentTimeMillis() - initTime) / (double) (1000 * 60);
			if (estimatedTime > maxRunningTime) {
				LOG.debug(String.format("Break loop %.2f is larger than %.2f minutes", estimatedTime, maxRunningTime));
				break;
			}
		}

		// Step 4: Validate the solution and compute the relative times.
		solu.validate();
		Utils.getRelativeTime(solu);
		SolutionSet solus = new SolutionSet(1);
		solus.add(solu);

		return solus;
	}
}
