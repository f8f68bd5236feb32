/*
 * Tries to cut the number of routes in a vehicle-routing solution while keeping every customer up
 * to a given priority served, and returns the best solution it reaches. The execute method runs
 * rounds: reduceVehicle empties one route of a copy of the seed and repairs the copy with uphill
 * moves, a downhill pass and reinsertion. An attempt is accepted only if it has fewer routes and
 * no fewer customers. After each success it adds routes and best-inserts unserved customers into
 * the seed until no more fit. The seed and the best solution are instance state; update copies
 * into the best whenever the comparator ranks a solution better.
 */
package jvrp.metaheuristics.rof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.operators.localSearchPair.TwoOptCustomersPair;
import jvrp.operators.localSearchPair.TwoPointPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads epsilon in initial and reduceVehIter, currPriority, solution and maxPriority in execute,
 * so execute must run before the other methods have their state.
 */
public class ReduceVehicle extends Algorithm {

    /**
     * Logger object for logging messages
     */
    private static final Logger LOG = LoggerFactory.getLogger(ReduceVehicle.class.getName());

    // Control the dynamics of reducing-vehicle.
    private int reduceVehIter;
    /**
     * Uphill tolerance: a worse move is allowed only if the new cost stays below (1 + epsilon)
     * times the best cost.
     */
    private double epsilon;
    /**
     * Does the ejection, insertion and route-adding work on solutions; built in initial from the
     * problem.
     */
    private Fleet fleet;

    // Eject method : 1 - Random, 2 - Cost
    private final int ejectOption = 1;

    // Inject method : 1 - First, 2 - Best, 3 - Regret
    private final int injectOption = 2;
    
    // Fraction of customers ejected when ruining the solution
    private final double ruinProb = 0.3;

    private final boolean useDynReducerVehIter = false;

    // Presert, Postsert, 2-opt* and 2-point operators.
    private final LocalSearchPair presertPair = new PresertPair(null);
    private final LocalSearchPair postsertPair = new PostsertPair(null);
    private final LocalSearchPair twoOptPair = new TwoOptCustomersPair(null);
    private final LocalSearchPair twoPointPair = new TwoPointPair(null);
    
    private final boolean useStopReduceVeh = false;
    /**
     * Only operators 0 to 2 are chosen through the modulo in findLocalSearchPair: presert, 2-opt*
     * and 2-point.
     */
    private final int numOperators = 3;

    /**
     * Current accepted solution; reduceVehicle and addCustomers replace it with a copy when an
     * attempt is accepted.
     */
    private Solution soluSeed;
    /**
     * Best solution seen so far, always held as a private copy made in update.
     */
    private Solution bestSolu;
    private Comparator soluComparator_;
    private int maxPriority;
    
    public ReduceVehicle(Problem problem){
        super(problem);
        
        this.name = "ReduceVehicle";
    }
    
    /**
     * Must run before update is called, because update relies on the comparator created here.
     */
    public void initial() {
        fleet = new Fleet(problem);
        
        epsilon = ((Double) this.getInputParameter("epsilon")).doubleValue();
        soluComparator_ = new SolutionComparator();
    }

    /**
     * A comparator result of -1 means the given solution ranks ahead of the best; only then is a
     * copy stored, so later changes to the argument do not touch the best.
     */
    private void update(Solution soluSeed) {
        int flag = soluComparator_.compare(soluSeed, bestSolu);
        if (flag == -1) {
            bestSolu = new Solution(soluSeed);
        }
    }

    /**
     * Maps an operator index to a shared operator object by taking os modulo numOperators, so 4
     * selects 2-opt* the same way 1 does.
     */
    private LocalSearchPair findLocalSearchPair(int os) {
        LocalSearchPair ls = null;
        switch (os % numOperators) {
            case 0: // Presert
                ls = presertPair;
                break;
            case 1: // 2-opt*
                ls = twoOptPair;
                break;
            case 2: // 2-point
                ls = twoPointPair;
                break;
            case 3: // Postsert
                ls = postsertPair;
                break;
            default:
                LOG.error("Error for best moveInfo in function findLocalSearch()!!!");
        }
        return ls;
    }

    /**
     * Tries the chosen operator on cID1 paired with each neighbour of cID1, skipping the customer
     * itself and any unrouted customer whose position is -1. It returns true only when firstMove
     * is set and an improving move was applied. Otherwise it returns false, after applying at most
     * one uphill move.
     */
    private boolean localSearchPairProcess(Solution solu, int os, int cID1, boolean uphill, boolean firstMove) throws JMException {
        // Best non-improving move within the epsilon bound (used for uphill)
        int cID2_lm = -1;
        // Tracks the smallest cost change among the acceptable worsening moves; the minimum picks
        // the least damaging one.
        double minSaving_lm = Double.MAX_VALUE;

        LocalSearchPair ls = findLocalSearchPair(os);
        List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);
        for (int k = 0; k < searchSpace.size(); k++) {
            int cID2 = searchSpace.get(k).intValue();
            if (cID1 != cID2 && solu.getInfo(cID1).getPos() != -1 && solu.getInfo(cID2).getPos() != -1) {
                int[] cIDs = {cID1, cID2};
                if (ls.evaluate(solu, cIDs)) {
                    // A result of -1 means the evaluated move improves the solution, so it is
                    // applied at once.
                    int flag = CompareLocalSearchPair.compare(ls, solu);
                    if (flag == -1) {
                        ls.move(solu, cIDs);
                        update(solu);
                        
                        if (firstMove) {
                            return true;
                        }
                    } else if (uphill) {
                        double cost = Utils.getCost(solu);
                        double costSaving = Utils.getCost(ls, solu);
                        double bestCost = Utils.getCost(bestSolu);
                        // Example: with best cost 1000 and epsilon 0.05 the bound is 1050. From
                        // cost 1020, a move adding 20 gives 1040 and qualifies; a move adding 40
                        // gives 1060 and does not.
                        if (cost + costSaving < (1.0 + epsilon) * bestCost && costSaving < minSaving_lm) {
                            minSaving_lm = costSaving;
                            cID2_lm = cID2;
                        }
                    }
                }
                // Undoes the evaluation state before the next neighbour is tried.
                ls.reverse(solu, cIDs);
            }
        }
        // Only the single least-costly qualifying worsening move is executed, after all neighbours
        // have been scanned.
        if (uphill && cID2_lm != -1) {
            int[] cIDs = {cID1, cID2_lm};
            ls.execute(new Object[]{solu, cIDs});
        }
        return false;
    }

    /**
     * Runs each of the three operators over the given customers, reinserting unserved customers
     * after every pass and recording improvements. With recursive set to false each operator gets
     * exactly one pass.
     */
    private void improvement(Solution solu, List<Integer> nodes, int currPriority, boolean recursive, boolean uphill) throws JMException {
        // Step 1 : Local Search
        for (int i = 0; i < numOperators; i++) {
            do {
                double start = Utils.getCost(solu);
                for (int j = 0; j < nodes.size(); j++) {
                    int cID1 = nodes.get(j);
                    localSearchPairProcess(solu, i, cID1, uphill, true);
                    update(solu);
                }
                injectCustomers(solu, currPriority);
                double end = Utils.getCost(solu);
                if (recursive == false || start > end - 0.001) {
                    break;
                }
            } while (true);
        }
    }
    
    /**
     * One pass per operator with uphill moves allowed, so the solution can worsen within the
     * epsilon bound; unserved customers are reinserted after each pass.
     */
    protected void uphill(Solution solu, List<Integer> nodes, int currPriority) throws JMException {
        // Step 1 : Local Search
        boolean uphill = true;
        for (int j = 0; j < numOperators; j++) {
            Utils.getCost(solu);
            for (int k = 0; k < nodes.size(); k++) {
                int cID1 = nodes.get(k);
                localSearchPairProcess(solu, j, cID1, uphill, true);
            }
            injectCustomers(solu, currPriority);
            Utils.getCost(solu);
        }
    }
    
    /**
     * Improving-only passes. When recursive is set, an operator's pass repeats while cost drops by
     * more than 0.001. For example, 500.0 to 499.5 repeats, while 500.0 to 499.9995 stops.
     */
    protected void downhill(Solution solu, List<Integer> nodes, int currPriority, boolean recursive) throws JMException {
        // Step 1 : Local Search
        boolean uphill = false;
        for (int j = 0; j < numOperators; j++) {
            do{
                double start = Utils.getCost(solu);
                for (int k = 0; k < nodes.size(); k++) {
                    int cID1 = nodes.get(k);
                    localSearchPairProcess(solu, j, cID1, uphill, true);
                }
                injectCustomers(solu, currPriority);
                double end = Utils.getCost(solu);
                if (recursive == false || end >= start -0.001) {
                    break;
                }
            }while(true);
        }
        update(solu);
    }
    
    /**
     * Lists served customers route by route in route order; ejected customers are not in any route
     * and so are left out.
     */
    private List<Integer> findNodes(Solution solu) {
        List<Integer> nodes = new ArrayList<>();
        // Collect all the customers
        for (int i = 0; i < solu.numOfRoutes(); i++) {
            Route route = solu.getRoute(i);
            List<Integer> customers = new ArrayList<>(route.getCustomerList());
            nodes.addAll(customers);
        }
        return nodes;
    }

    /**
     * Orders route indices by ascending customer count with a pairwise swap sort, so emptying the
     * smallest routes is tried first. Example: counts [5, 2, 7] give [1, 0, 2].
     */
    private List<Integer> sortRouteByNumCustomers(Solution solu) {
        // Step 0. Sort routes by number of customers
        List<Integer> routeIDs = new ArrayList<>();
        for (int i = 0; i < solu.numOfRoutes(); i++) {
            routeIDs.add(i);
        }
        for (int i = 0; i < routeIDs.size() - 1; i++) {
            for (int j = i + 1; j < routeIDs.size(); j++) {
                int r1 = routeIDs.get(i);
                int noCust1 = solu.getRoute(r1).numOfCustomers();

                int r2 = routeIDs.get(j);
                int noCust2 = solu.getRoute(r2).numOfCustomers();
                if (noCust1 > noCust2) {
                    routeIDs.set(i, r2);
                    routeIDs.set(j, r1);
                }
            }
        }
        return routeIDs;
    }

    /**
     * Returns false at once for a single-route solution. Otherwise each attempt j starts from a
     * fresh copy of the seed rather than the passed solution, and targets the j-th smallest route.
     * The first attempt that lowers the route count without losing customers becomes the new seed.
     */
    protected boolean reduceVehicle(Solution solu, int currPriority) throws JMException {
        boolean succ = false;

        // Phase 1: Reduce one vehicle or more
        if (solu.numOfRoutes() == 1) {
            return false;
        }

        // Both local copies exist so the round count can be varied per call; at present it equals
        // reduceVehIter.
        int dynReduceVehIter = reduceVehIter;
        
        List<Integer> sortRouteIDs = sortRouteByNumCustomers(soluSeed);

        EjectPair eject = new EjectPair(null);
        for (int j = 0; j < soluSeed.numOfRoutes(); j++) {
            solu = new Solution(soluSeed);

            int numCustomers = Utils.getNumCustomersWithinPriority(this.problem, currPriority);

            // A route is emptied only when the copy already serves every customer within the
            // priority, so no ejection stacks on earlier losses.
            if (solu.numOfCustomers() == numCustomers) {
                // Try to remove whole route
                int rID = sortRouteIDs.get(j);
                List<Integer> ejectPool = new ArrayList<>(solu.getRoute(rID).getCustomerList());

                // Each customer of the chosen route is ejected one by one, walking the list from
                // its end.
                for (int k = ejectPool.size() - 1; k >= 0; k--) {
                    int cID = ejectPool.get(k);
                    eject.execute(new Object[]{solu, new int[]{cID}});
                }
            }

            List<Integer> nodes = null;
            String rvStr = "   ";
            // Uphill rounds stop early once every customer within the priority is served again, or
            // after dynReduceVehIter rounds.
            for (int i = 0; i < dynReduceVehIter && solu.numOfCustomers() != numCustomers; i++) {
                rvStr += "V";
                nodes = findNodes(solu);
                uphill(solu, nodes, currPriority);
                update(solu);
            }
            LOG.debug(rvStr);

            // Step 1 : Local Search
            nodes = findNodes(solu);
            downhill(solu, nodes, currPriority, false);
            update(solu);
            
            LOG.debug(String.format("   Reduce Veh: #Iter = %d, Curr(#C) = %d(+%d), Best(#c, #R, Dist) = (%d, %d, %.2f)\n",
                    j,
                    solu.numOfCustomers(), numCustomers - solu.numOfCustomers(),
                    bestSolu.numOfCustomers(), bestSolu.numOfRoutes(), bestSolu.getObjectives().getDistance()));

            // Success needs strictly fewer routes and at least the seed's customer count, so
            // swapping one route for fewer served customers is rejected.
            if (solu.numOfRoutes() < soluSeed.numOfRoutes() && solu.numOfCustomers() >= soluSeed.numOfCustomers()) {
                soluSeed = new Solution(solu);
                update(soluSeed);
                succ = true;
                break;
            }
        } // for (int j = 0; j < soluSeed.numOfRoutes(); j++) 
        return succ;
    }

    /**
     * Ejects 30% of the served customers, truncated, capped at 100. Example: 250 customers gives
     * 75; 400 gives 120, capped to 100. The fixed option selects random ejection.
     */
    protected void ejectCustomers(Solution solu, int currPriority) {
        int ejectSize = (int) (solu.numOfCustomers() * ruinProb);
        if (ejectSize > 100) {
            ejectSize = 100;
        }

        switch (ejectOption) {
            case 1:
                fleet.ejectCustomerRandom(solu, ejectSize, currPriority);
                break;
            case 2:
                fleet.ejectCustomerCost(solu, ejectSize, currPriority);
                break;
        }
        update(solu);
    }

    /**
     * Gathers unserved candidates within the priority, orders them with sort option 1, and inserts
     * each at its best position, since the inject option is fixed to 2.
     */
    protected void injectCustomers(Solution solu, int currPriority){
        int insertOption = 1;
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
        }
        update(solu);
    }

    /**
     * Perturbs the passed solution itself rather than a copy: each round ejects customers and then
     * adds routes. Up to 31 tries restore the route count it had before ejection. An uphill pass
     * and a downhill pass follow. The attempt is accepted only if it serves strictly more
     * customers than the seed.
     */
    protected boolean addCustomers(Solution solu, int currPriority) throws JMException, ClassNotFoundException {
        boolean succ = false;
        int dynReduceVehIter = reduceVehIter;
        for (int j = 0; j < soluSeed.numOfRoutes(); j++) {
            List<Integer> nodes = null;

            int numCustomers = Utils.getNumCustomersWithinPriority(problem, currPriority);

            String rvStr = "   ";
            for (int i = 0; i < dynReduceVehIter && solu.numOfCustomers() != numCustomers; i++) {
                rvStr += "+";
                int numRoutes = solu.numOfRoutes();

                ejectCustomers(solu, currPriority);                
                
                // add Number of Routes
                int maxTrial = 30;
                // maxTrial counts down from 30 while it is still zero or more, so addRoutes runs
                // at most 31 times.
                while(solu.numOfRoutes() < numRoutes && maxTrial >= 0){
                    fleet.addRoutes(solu, currPriority);
                    maxTrial--;
                }                

                nodes = findNodes(solu);
                improvement(solu, nodes, currPriority, false, true);
                
                update(solu);

                // Optimization
                // Step 1 : Local Search
                nodes = findNodes(solu);
                improvement(solu, nodes, currPriority, false, false);
                update(solu);
            }
            LOG.debug(rvStr);

            // Step 1 : Local Search
            nodes = findNodes(solu);
            improvement(solu, nodes, currPriority, false, false);
            update(solu);

            LOG.debug(String.format("   Add customers: #Iter = %d, Curr(#C) = %d(+%d), Best(#c, #R, Dist) = (%d, %d, %.2f)\n",
                    j,
                    solu.numOfCustomers(), numCustomers - solu.numOfCustomers(),
                    bestSolu.numOfCustomers(), bestSolu.numOfRoutes(), bestSolu.getObjectives().getDistance()));

            if (solu.numOfCustomers() > soluSeed.numOfCustomers()) {
                soluSeed = new Solution(solu);
                update(soluSeed);
                succ = true;
                break;
            }
        } // for (int j = 0; j < soluSeed.numOfRoutes(); j++) 
        return succ;
    }
    
    /**
     * Builds a one-line summary of the customers, routes and distance of the given solution and of
     * the best solution for debug logging.
     */
    private String debugInfo(Solution solu){
        if (bestSolu == null) {
            return "Null bestSolution\n";
        }
        return String.format("(#C #R Dist) solu = (%d, %d, %.2f), best = (%d, %d, %.2f)",
                solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance(),
                bestSolu.numOfCustomers(), bestSolu.numOfRoutes(), bestSolu.getObjectives().getDistance());

    }
    /**
     * Concatenates the descriptions of the four pair operators and logs them at debug level.
     */
    public String algorithmInfo() {
        String str = presertPair.toString() + postsertPair.toString() + twoPointPair.toString() + twoOptPair.toString();

        LOG.debug(str);
        
        return str;
    }

    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException {
        initial();
        
        reduceVehIter = (Integer)this.getInputParameter("reduceVehIter");
        
        // The priority bounds which customers must be served; it is used for the counts, ejection
        // and insertion.
        int currPriority = ((Integer) this.getInputParameter("currPriority")).intValue();
        soluSeed = (Solution) this.getInputParameter("solution");
        maxPriority = ((Integer) this.getInputParameter("maxPriority")).intValue();
        
        // Seeds the best solution with a copy of the input, so the returned result is never worse
        // than the input by the comparator.
        update(soluSeed);

        int iter = 0;
        do {
            // The loop ends on the first round in which no route can be removed.
            boolean flag = reduceVehicle(soluSeed, currPriority);
            LOG.debug("Iter = {}, {}", iter++, debugInfo(soluSeed));
            if (!flag) {
                break;
            }
            // After each success the counter restarts, so the logged iteration number resets.
            iter = 0;
            fleet.addRoutes(soluSeed, currPriority);
            
            int noCust;
            // Reinsertion repeats only while a round serves more customers than the round before
            // it.
            do {
                noCust = soluSeed.numOfCustomers();
                List<Integer> customerIDs = Utils.candidateInjectCustomers(soluSeed, currPriority);
                fleet.injectCustomerBest(soluSeed, customerIDs);                
            } while (noCust < soluSeed.numOfCustomers());
            
            update(soluSeed);
        } while (true);

        // The seed ends as a copy of the best, while the set returned holds the best solution
        // object itself.
        soluSeed = new Solution(bestSolu);

        SolutionSet solus = new SolutionSet(1);
        solus.add(this.bestSolu);
        
        return solus;
    }
}
