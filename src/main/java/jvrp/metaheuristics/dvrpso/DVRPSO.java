/*
 * Builds alternative repairs of a dynamic routing solution for one new order. execute first ejects
 * each routed customer delayed by more than 0.001, with its pickup-delivery partners, then walks
 * priorities in ascending order; for each it finds the single unrouted order of that priority and,
 * on separate copies of the solution, tries a fresh route and an insertion into each existing
 * route. Every successful copy is validated, timed and returned in one set. initialize must run
 * first, since it creates the fleet, operators and comparator the other methods use.
 */
package jvrp.metaheuristics.dvrpso;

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
import jvrp.operators.localSearchPair.InjectAftPair;
import jvrp.operators.localSearchPair.InjectBefPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines a basic dynamic vrp solver with single order injection
 * heuristic
 */
public class DVRPSO extends Algorithm {

    private static final Logger LOG = LoggerFactory.getLogger(DVRPSO.class.getName());
    /**
     * Distinct customer priorities in ascending order; execute looks for one urgent order per
     * entry.
     */
    private List<Integer> priorityList;

    private Fleet fleet;
    /**
     * Ids ejected in execute's first step plus their pickup-delivery partners;
     * findSingleUrgentOrder skips every id in it.
     */
    private List<Integer> ejectCustomers = null;
    private InjectBefPair injectBefPair;
    private InjectAftPair injectAftPair;

    /**
     * Copy of the best candidate seen by update; it is not part of what execute returns.
     */
    private Solution bestSolu;
    private Comparator soluComparator_;
    /**
     * candidate solutions built for the urgent orders
     */
    private SolutionSet soluSet;

    public DVRPSO(Problem problem) {
        super(problem);
        name = "DVRP-single order";
    }

    /**
     * Keeps a copy of the given solution if it is better than the best one.
     *
     * @param soluSeed candidate solution
     */
    public void update(Solution soluSeed) {
        int flag = soluComparator_.compare(soluSeed, bestSolu);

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

        // Duplicates were dropped by the contains check, so customer priorities 3, 1, 3, 2 end up
        // as [1, 2, 3].
        Collections.sort(priorityList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // ascending order: -1 - less than, 1 - greater than, 0 - equal
                return lhs < rhs ? -1 : (lhs > rhs) ? 1 : 0;
            }
        });

        ejectCustomers = new ArrayList<>();
        fleet = new Fleet(problem);
        injectBefPair = new InjectBefPair(null);
        injectAftPair = new InjectAftPair(null);
        soluComparator_ = new SolutionComparator();
    }

    /**
     * find the single urgent order of the given priority, ignoring ejected
     * customers. A pickup-delivery pair counts as one order.
     *
     * @param solu current solution
     * @param currPriority priority to look at
     * @return the customer id of the urgent order, or -1 if none
     */
    protected int findSingleUrgentOrder(Solution solu, int currPriority) {
        List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
        List<Integer> urgentOrders = new ArrayList<>();

        // step 1: get urgent orders
        for (int cID : candidate) {
            if (ejectCustomers.contains(cID)) {
                continue;
            }
            urgentOrders.add(cID);
        }

        // step 2: return accordingly
        if (urgentOrders.size() > 2) {
            LOG.error("Error: the size of urgent orders ({}) is larger than 1", urgentOrders.size());
            // Three or more urgent ids are not treated as one order, so this priority is skipped.
            return -1;

        } else if (urgentOrders.size() > 1) {
            // Two urgent ids are accepted only as one pickup-delivery order: with urgent [7, 8]
            // and getPickupDelivery(7) returning [7, 8], 7 is returned; with [7, 9] the result is
            // -1.
            List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), urgentOrders.get(0));
            boolean flag = true;
            for (int uid : urgentOrders) {
                if (!pdIDs.contains(uid)) {
                    flag = false;
                }
            }

            if (flag) {
                return urgentOrders.get(0);
            } else {
                return -1;
            }

        } else if (urgentOrders.size() > 0) {
            return urgentOrders.get(0);
        }

        return -1;
    }

    protected boolean buildRoute(Solution solu, int cID1) {
        // A new route is tried only when the fleet reports at least one available vehicle;
        // otherwise false is returned without touching solu.
        int numVeh = fleet.getAvailableVehicles(solu).size();
        if (numVeh > 0) {
            // The result is addRoute's flag, so false can come back even with vehicles free.
            boolean flag = fleet.addRoute(solu, new int[]{cID1});
            LOG.debug("Successfully build a new route for cusotmers {}", cID1);
            return flag;
        } else {
            return false;
        }
    }

    /**
     * Inserts cID1 into route routeId at the cheapest position before or after one of its
     * customers, returning false when no position passes evaluation. Lower getCost wins and ties
     * keep the earlier probe: costs 12 before c5, 10 after c5 and 10 before c9 pick after c5.
     */
    protected boolean injectCustomerToVehicle(Solution solu, int cID1, int routeId) {
        Route route = solu.getRoute(routeId);
        int choose = 0;
        double minCost = Double.MAX_VALUE;
        int bestCID2 = -1;

        for (int i = 0; i < route.numOfCustomers(); i++) {
            int cID2 = route.getCustomer(i);
            // rID1 is the route the solution records for cID2; customers recorded as -1 are
            // skipped.
            int rID1 = solu.getInfo(cID2).getrID();

            if (rID1 == -1) {
                continue;
            }

            String vID1 = solu.getRoute(rID1).getVehicle().getId();
            // Positions are probed only when cID1 may use that route's vehicle; otherwise this
            // customer yields no candidate.
            if (solu.getProblem().matchVehicle(cID1, vID1)) {

                int[] cIDs = {cID1, cID2};

                // If the new customer matches the vehicle type
                // look for all insert position in the route
                if (injectBefPair.evaluate(solu, cIDs)) {
                    double costSaving = Utils.getCost(injectBefPair, solu);
                    if (minCost > costSaving) {
                        choose = -1;
                        minCost = costSaving;
                        bestCID2 = cID2;
                    }
                }

                // reverse follows every evaluate, whether it passed or not, before the next probe
                // runs on the same solution.
                this.injectBefPair.reverse(solu, cIDs);

                if (this.injectAftPair.evaluate(solu, cIDs)) {
                    double costSaving = Utils.getCost(this.injectAftPair, solu);
                    if (minCost > costSaving) {
                        choose = 1;
                        minCost = costSaving;
                        bestCID2 = cID2;
                    }
                }

                this.injectAftPair.reverse(solu, cIDs);
            } // if matching
        }

        if (bestCID2 == -1) {
            return false;
        }

        // The chosen position is evaluated again right before move, since every probe above was
        // reversed.
        int[] cIDs = {cID1, bestCID2};

        if (choose == -1) {
            if (this.injectBefPair.evaluate(solu, cIDs)) {
                injectBefPair.move(solu, cIDs);
            }
        } else if (choose == 1) {
            if (this.injectAftPair.evaluate(solu, cIDs)) {
                injectAftPair.move(solu, cIDs);
            }
        }

        this.update(solu);
        LOG.debug("Successfully inject cusotmers {} to route {}", cID1, routeId);

        return true;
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
        // Sized for one new-route candidate plus one insertion candidate per route.
        soluSet = new SolutionSet(solu.numOfRoutes() + 1);
        problem.evaluate(solu);

        // Step 1: Eject a customer
        for (int i = 0; i < solu.numOfRoutes(); i++) {
            Route route = solu.getRoute(i);
            for (int j = 0; j < route.numOfCustomers(); j++) {
                int cID = route.getCustomer(j);
                if (solu.getInfo(cID).getrID() != -1) {
                    // The 0.001 threshold keeps tiny floating-point delays from counting as
                    // lateness.
                    double dly = ((TimeWindowInfo) solu.getInfo(cID)).getDelayTime();
                    // Step 1-1: if the customer is delayed, then eject it for re-injection.
                    if (dly > 0.001) {

                        // Partners are looked up before the ejection and recorded only if the
                        // ejection is accepted.
                        List<Integer> pdIDs = Utils.getPickupDelivery(solu.getProblem(), cID);

                        // Step 1-2: eject the related customers
                        if (ejectPair.evaluate(solu, new int[]{cID})) {
                            ejectPair.move(solu, new int[]{cID});
                            for (int eid : pdIDs) {
                                ejectCustomers.add(eid);
                            }
                            LOG.debug("eject customer {}", cID);
                        }
                    }
                }
            }
        }

        // step 2: search the urgent order: 
        for (int currPriority : priorityList) {
            // Each priority is handled on its own: the copies below start from solu, which step 2
            // never changes.
            int cID1 = findSingleUrgentOrder(solu, currPriority);
            if (cID1 == -1) {
                continue;
            }

            // Step 2-1: build a single-route
            Solution buildRouteSolu = new Solution(solu);
            // A fresh route for the order on its own copy, added only if addRoute succeeded.
            boolean succ1 = buildRoute(buildRouteSolu, cID1);
            if (succ1) {
                buildRouteSolu.validate();
                Utils.getRelativeTime(buildRouteSolu);
                soluSet.add(buildRouteSolu);
            }

            // Step 2-2: inject the order to each single route
            for (int rID = 0; rID < solu.numOfRoutes(); rID++) {
                // One insertion candidate per existing route, each on a fresh copy so the routes'
                // candidates do not affect each other.
                Solution insertSolu = new Solution(solu);
                boolean succ2 = injectCustomerToVehicle(insertSolu, cID1, rID);

                if (succ2) {
                    insertSolu.validate();
                    Utils.getRelativeTime(insertSolu);
                    soluSet.add(insertSolu);
                }
            }
        }

        // The input solution itself is not in the set; if no urgent order is found at any priority
        // the set is empty.
        return soluSet;
    }
} // end DVRPSO
