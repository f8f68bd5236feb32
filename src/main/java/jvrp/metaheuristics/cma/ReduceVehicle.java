/*
 * Tries to empty routes of a group's partial solution and then polishes it with pairwise local
 * search, while keeping a separate copy of the best solution seen. execute first runs
 * reduceVehicle, which repeatedly ejects every customer of the route with the fewest customers and
 * then reinjects the group's eligible unrouted customers. It then makes one pass of each of four
 * pair operators with uphill moves allowed, and one pass that accepts only improving moves,
 * reinjecting after each pass. The working solution is changed in place throughout, while bestSolu
 * is only ever replaced by copies made in update. The best copy is stored back into the group and
 * returned.
 */
package jvrp.metaheuristics.cma;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.operators.localSearchPair.EjectPair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.operators.localSearchPair.TwoOptCustomersPair;
import jvrp.operators.localSearchPair.TwoPointPair;
import jvrp.util.Fleet;
import jvrp.util.PseudoRandom;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReduceVehicle {

private static final Logger LOG = LoggerFactory.getLogger(ReduceVehicle.class.getName());

    /**
     * Option 2 makes injectCustomers use best insertion, and makes ejectCustomers use cost-based
     * ejection.
     */
    private final int injectOption = 2;
    private final int ejectOption = 2;//2: Cost, 1: Random
    /**
     * Fraction of the routed customers that ejectCustomers removes; for example, 47 customers
     * gives (int) 9.4 = 9.
     */
    private final double ruinProb = 0.2;
    
    /**
     * Number of pair operators that findLocalSearchPair cycles through, and also how many passes
     * each search phase in execute runs.
     */
    private final int numOperators = 4;
    private final Comparator soluComparator =  new SolutionComparator();
    
    /**
     * Returns bestSolu unchanged unless the comparator returns -1 for the seed against it. In that
     * case a new Solution built from the seed replaces it, so later in-place edits of the seed
     * leave the stored best alone.
     */
    private Solution update(Solution soluSeed, Solution bestSolu) {
        int flag;
        flag = soluComparator.compare(soluSeed, bestSolu);
        if (flag == -1)
            bestSolu = new Solution(soluSeed);
        return bestSolu;
    } 
    
    /**
     * Keeps the group's customers that have no route (route ID -1) and whose priority is at most
     * currPriority, in the group's own order. An empty result means nothing is eligible to insert.
     */
    private List<Integer> filterNodes(Group group, Solution solu, int currPriority) {
        List<Integer> custIDs;
        
        custIDs = new ArrayList<Integer>();
        Problem prob = solu.getProblem();
        
        for (int cID: group.getCustomerIDs()) {
            if (solu.getInfo(cID).getrID() != -1 || prob.getNode(cID).getPriority() > currPriority)
                continue;
            
            custIDs.add(cID);
        }
        
        return custIDs;
    }
    
    /**
     * Each round empties the smallest route and then reinjects customers. The loop stops once one
     * route remains, or when a round ends with fewer customers routed than it started with, or
     * when a round leaves both the customer and route counts unchanged. It keeps going only if
     * customers were kept and the route count moved, or if more customers got routed.
     */
    private Solution reduceVehicle(Group group, Fleet fleet, Solution solu, Solution bestSolu, int currPriority) {
        int numCustomers, numRoutes;
        
        while (true) {
            //stop once at most a single route remains
            if (solu.numOfRoutes() <= 1)
                break;                
            
            //record the number of customers and routes
            numCustomers = solu.numOfCustomers();
            numRoutes = solu.numOfRoutes();
            
            //randomly pick up one vehicle to discharge
            int rID = PseudoRandom.randInt(0, solu.numOfRoutes()-1);
            
            rID = 0;
            Route route;
            int nc, minNumCustomers; 
            
            //find the route with fewest customers
            minNumCustomers = Integer.MAX_VALUE;
            for (int i = 0; i < solu.numOfRoutes(); i++) {
                route = solu.getRoute(i);                
                nc = route.numOfCustomers();
                
                if (minNumCustomers > nc) {
                    minNumCustomers = nc;
                    rID = i;
                }
            }            
            //eject
            int[] cIDs;                        
            LocalSearchPair eject = new EjectPair(null);
            // The loop iterates over a copy, so changes the ejections make to the route do not
            // disturb it.
            List<Integer> ejectPool = new ArrayList<Integer>(solu.getRoute(rID).getCustomerList());
            
            for (int cID: ejectPool) {                                
                // Customers that already have no route are skipped.
                if (solu.getInfo(cID).getrID() == -1) continue;                                                                
                cIDs = new int[] {cID};                
                // Each evaluation is followed by exactly one call on the same customer: move if
                // evaluate accepts it, reverse otherwise.
                if (eject.evaluate(solu, cIDs)) {
                    eject.move(solu, cIDs);
                } else {
                    eject.reverse(solu, cIDs);
                }                
            }                        
            
            //inject
            injectCustomers(group, fleet, solu, currPriority);
            
            // The best copy is refreshed before the stopping test, so the state reached in the
            // round that ends the loop is still compared.
            bestSolu = update(solu, bestSolu);            
            
            //fail, or the round changed nothing
            if (solu.numOfCustomers() < numCustomers
                    || (solu.numOfCustomers() == numCustomers && solu.numOfRoutes() == numRoutes))
                break;
        }              

        return bestSolu;
    }
    
    /**
     * Ejects ruinProb of the routed customers. Then, as long as the route count is below its
     * starting value, it opens a route holding the first eligible customer from filterNodes. The
     * precondition is that filterNodes is non-empty whenever a route is missing; otherwise get(0)
     * throws IndexOutOfBoundsException.
     */
    private Solution ejectCustomers(Group group, Fleet fleet, Solution solu, Solution bestSolu, int currPriority) {
        int numRoutes = solu.numOfRoutes();
        
        int ejectSize = (int)(solu.numOfCustomers()*ruinProb);
        
        switch (ejectOption) {
            case 1:
                fleet.ejectCustomerRandom(solu, ejectSize, currPriority);
                break;
            case 2:
                fleet.ejectCustomerCost(solu, ejectSize, currPriority);
                break;
            default:
                break;
        }          
        
        //add back empty routes
        while (solu.numOfRoutes() < numRoutes) {
            //to add vehicles
            List<Integer> candidate;
            candidate = filterNodes(group, solu, currPriority);
            
            fleet.addRoute(solu, new int[] {candidate.get(0)});
            
            bestSolu = update(solu, bestSolu);
        }        
        
        // This covers the case where no route was lost and the loop above never ran.
        bestSolu = update(solu, bestSolu);
        
        return bestSolu;
    }
    
    /**
     * Builds the eligible pool, orders it with sortInjectCustomers using option 1, then inserts it
     * with the strategy chosen by injectOption. Options outside 1–3 insert nothing.
     */
    private void injectCustomers(Group group, Fleet fleet, Solution solu, int currPriority) {

        int insertOption = 1;
        
        //filter and create the pool
        List<Integer> candidate;
        candidate = filterNodes(group, solu, currPriority);
        
        //inject
        //to create the custIDs;
        List<Integer> custIDs;
        custIDs = fleet.sortInjectCustomers(candidate, insertOption);

        switch(injectOption) {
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
    }   
    
    /**
     * Collects every routed customer, route by route. The list is a snapshot, so moves made later
     * do not change which customers optimize visits.
     */
    private List<Integer> findNodes(Solution solu) {
        List<Integer> nodes = new ArrayList<Integer>();
            
        for (int i = 0; i < solu.numOfRoutes(); i++) {
            Route route = solu.getRoute(i);
            List<Integer> customers = new ArrayList<Integer>(route.getCustomerList());

            nodes.addAll(customers);
        }
        
        return nodes;
    }    
    
    /**
     * Maps os mod 4 to presert, two-opt, two-point and postsert, in that order; for example, os 5
     * gives two-opt. A negative os leaves a negative remainder in Java, reaches the default case,
     * logs an error and returns null.
     */
    private LocalSearchPair findLocalSearchPair(int os, LocalSearchPair presertPair, LocalSearchPair postsertPair, LocalSearchPair twoOptPair, LocalSearchPair twoPointPair) {
        
        LocalSearchPair ls = null;         
        
        switch (os % numOperators) {
            case 0:
                ls = presertPair;
                break;
            case 1:
                ls = twoOptPair;
                break;
            case 2:
                ls = twoPointPair;
                break;
            case 3:
                ls = postsertPair;
                break;
            default:
                LOG.error("Error for best moveInfo in function findLocalSearch()!!!");
                break;
        }
                
        return ls;
    }
    
    /**
     * Pairs cID1 with each of its neighbours when both are routed and in the same cluster group.
     * The first pair the comparator ranks -1 is moved at once, and the method returns true. When
     * uphill is set, a non-improving pair is remembered if its resulting cost stays below
     * (1+epsilon) times the best cost, and the smallest costSaving wins. For example, with best
     * 100 and epsilon 0.05 the limit is 105; current 103 plus saving 1.5 gives 104.5, which
     * qualifies. That one pair is applied after the scan, and the method still returns false.
     */
    private boolean localSearchPairProcess(Group group, LocalSearchPair ls, Solution solu, int cID1, boolean uphill, double epsilon, Solution bestSolu) {
        int flag;
        int[] cIDs;
        double minSaving_lm;      
        int cID2_lm;
                
        cID2_lm = -1;                            
        minSaving_lm = Double.MAX_VALUE;            
        List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);
        Cluster cluster = group.getCluster();
                     
        for (int k = 0; k < searchSpace.size(); k++) {
            int cID2 = searchSpace.get(k);
            if (cID1 == cID2 || solu.getInfo(cID1).getPos() == -1 || solu.getInfo(cID2).getPos() == -1) continue;
            if (cluster.isSameGroup(cID1, cID2) == false) continue;
            
            cIDs = new int[] {cID1, cID2};

            if (ls.evaluate(solu, cIDs)) {
                flag = CompareLocalSearchPair.compare(ls, solu);                               
                if (flag == -1) {
                    ls.move(solu, cIDs);
                    return true;
                } else if (uphill){
                    //record
                    double cost = Utils.getCost(solu);
                    double costSaving = Utils.getCost(ls, solu);
                    double bestCost = Utils.getCost(bestSolu);

                    if (cost + costSaving < (1 + epsilon)*bestCost) {
                        if (costSaving < minSaving_lm) {                
                            minSaving_lm = costSaving;
                            cID2_lm = cID2;
                        }
                    }
                }
            }
            // Every tried pair that did not lead to an immediate move is reversed, whether or not
            // evaluate accepted it.
            ls.reverse(solu, cIDs);
        }

        if (uphill && cID2_lm != -1) {
            cIDs = new int[] {cID1, cID2_lm};
            // The remembered pair is evaluated again because reverse calls for later pairs ran
            // after its first evaluation.
            if (ls.evaluate(solu, cIDs)) {
                ls.move(solu, cIDs);                
            }                                    
        }
                            
        return false;    
    }
    
    /**
     * Makes one pass over the candidates in order. bestSolu is refreshed only after an improving
     * move, so uphill moves are left to the update that execute calls after each pass.
     */
    private Solution optimize(Group group, LocalSearchPair ls, Solution solu, List<Integer> candidate, boolean uphill, double epsilon, Solution bestSolu) {
        boolean flag;
        int cID1;
        
        for (int j = 0; j < candidate.size(); j++) {                
            cID1 = candidate.get(j);
            
            flag = localSearchPairProcess(group, ls, solu, cID1, uphill, epsilon, bestSolu);
            
            if (flag == true) {
                bestSolu = update(solu, bestSolu);
            }
        }
        return bestSolu;
    }
    
    private String debugInfo(Solution solu) {
        return String.format("(#C, NV, TD) = (%d, %d, %.2f)",
                                solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance());
    }
    
    /**
     * Works directly on the group's partial solution object, so the group's current solution is
     * also modified during the search.
     */
    public Solution execute(int taskID, Group group, int currPriority, double epsilon) {             

        Solution solu =  group.getPartialSolu();
        Solution bestSolu =  null;;        
        
        //create object
        Fleet fleet = new Fleet(solu.getProblem());        
                
        LocalSearchPair presertPair = new PresertPair(null);
        LocalSearchPair postsertPair = new PostsertPair(null);
        LocalSearchPair twoOptPair = new TwoOptCustomersPair(null);
        LocalSearchPair twoPointPair = new TwoPointPair(null);        
                                        
       //update
        bestSolu = update(solu, bestSolu);
        
        // Used only in the final log line, which reports the group size minus the solution's
        // customer count.
        int numCustomers = group.getCustomerIDs().size();        
        
        //select a vehicle to discharge until get the next local opt.
        bestSolu = reduceVehicle(group, fleet, solu, bestSolu, currPriority);
        
        //intensified local search
        for (int j = 0; j < numOperators; j++) {
            double cost = Utils.getCost(solu);
            
            //find local search
            LocalSearchPair ls = findLocalSearchPair(j, presertPair, postsertPair, twoOptPair, twoPointPair);
                     
            //find many nodes
            List<Integer> candidate = findNodes(solu);

            //optimize
            bestSolu = optimize(group, ls, solu, candidate, true, epsilon, bestSolu);            
            
            //inject customer
            injectCustomers(group, fleet, solu, currPriority);                   

            //update
            bestSolu = update(solu, bestSolu);                                                                                     
            
            cost = Utils.getCost(solu);                            
        }            
            
        //diversified local search
        for (int j = 0; j < numOperators; j++) {
            double cost = Utils.getCost(solu);
            
            //find local search
            LocalSearchPair ls = findLocalSearchPair(j, presertPair, postsertPair, twoOptPair, twoPointPair);
                                        
            //find many nodes
            List<Integer> candidate = findNodes(solu);

            //optimize
            bestSolu = optimize(group, ls, solu, candidate, false, epsilon, bestSolu);
            
            //inject customer
            injectCustomers(group, fleet, solu, currPriority);                   

            //update
            bestSolu = update(solu, bestSolu);
            
            cost = Utils.getCost(solu);            
        }                                                                                               
            
        LOG.debug("Task {}\tSoluOpt# = {}(+{}), best{}", taskID, solu.numOfCustomers(), numCustomers - solu.numOfCustomers(), debugInfo(bestSolu));
    
        // The best copy is stored, not the working solution, so a worse final working state is
        // discarded.
        group.setPartialSolu(bestSolu);    
        return bestSolu;
    } 
}
