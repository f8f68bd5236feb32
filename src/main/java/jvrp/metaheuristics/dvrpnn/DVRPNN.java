package jvrp.metaheuristics.dvrpnn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a basic dynamic vrp solver with nearest neighbor injection
 * heuristic
 */
public class DVRPNN extends Algorithm {

    private static final Logger LOG = LoggerFactory.getLogger(DVRPNN.class.getName());
    private List<Integer> priorityList;

    private Fleet fleet;

    /**
     * if 1: inject customers one by one, and the customers are pre-sorted;
     * <br>if 2: inject customers one by one with the best insertion;<br> if 3:
     * insertion regret policy.
     */
    private final int injectOption = 2;

    private Solution bestSolu;
    private Comparator soluComparator;

    public DVRPNN(Problem problem) {
        super(problem);
        name = "DVRP-neraest neighbor injection";
    }

    /**
     * Keeps a copy of the given solution if it is better than the best one.
     *
     * @param soluSeed candidate solution
     */
    public void update(Solution soluSeed) {
        int flag = soluComparator.compare(soluSeed, bestSolu);

        if (flag == -1) {
            bestSolu = new Solution(soluSeed);
        }

    }

    public void initialize() throws ClassNotFoundException, JMException {

        priorityList = new ArrayList<>();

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
                // ascending order: -1 - less than, 1 - greater than, 0 - equal
                return lhs < rhs ? -1 : (lhs > rhs) ? 1 : 0;
            }
        });

        fleet = new Fleet(problem);
        soluComparator = new SolutionComparator();
    }

    protected void injectCustomers(Solution solu, int currPriority) {

        if (solu.numOfCustomers() == 0) {
            fleet.addRoutes(solu, currPriority);
        }
        int insertOption = 1;

        List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
        List<Integer> custIDs = fleet.sortInjectCustomers(candidate, insertOption);

        LOG.debug("inject cusotmers with priority = " + currPriority);
        String str = "";
        for (int cID : custIDs) {
            str += cID + " ";
        }
        LOG.debug("\tdetail: " + str);

        switch (this.injectOption) {
            case 1:
                // inject customers: one customer one customer with the preset order
                fleet.injectCustomerFirst(solu, custIDs);
                break;

            case 2:
                // inject customers: one customer one customer with the best insertion
                fleet.injectCustomerBest(solu, custIDs);
                break;

            case 3:
                // inject customers: one customer one customer with insertion regret policy
                fleet.injectCustomerRegret(solu, custIDs);
                break;

            default:
                break;
        }

        this.update(solu);
    }

    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException {

        initialize();

        LocalSearchPair ejectPair = (LocalSearchPair) getOperator("ejectPair");

        Solution solu = (Solution) getInputParameter("solution");

        if (solu == null) {
            LOG.error("The input solution is empty");
        }

        fleet.initialAuxiliary(solu);
        problem.evaluate(solu);

        // Step 1: Eject a customer
        for (int i = 0; i < solu.numOfRoutes(); i++) {
            Route route = solu.getRoute(i);
            for (int j = 0; j < route.numOfCustomers(); j++) {
                int cID = route.getCustomer(j);
                if (solu.getInfo(cID).getrID() != -1) {
                    double dly = ((TimeWindowInfo) solu.getInfo(cID)).getDelayTime();
                    // Step 1-1: if the customer is delayed, then eject it for re-injection.
                    if (dly > 0.001) {
                        if (ejectPair.evaluate(solu, new int[]{cID})) {
                            ejectPair.move(solu, new int[]{cID});
                            LOG.debug("eject customer " + cID);
                        }
                    }
                }
            }
        }

        // Step 2-1: Injection 
        for (int currPriority : priorityList) {
            injectCustomers(solu, currPriority);
        }

        // Step 2-2: calculate comsumption
        solu.validate();
        Utils.getRelativeTime(solu);

        // Return a solutionSet
        SolutionSet solus = new SolutionSet(1);
        solus.add(solu);

        return solus;
    }
} // end DVRPNN
