/*
 * Lowers the cost of a group's partial solution by alternating pairwise local search with a
 * savings-guided perturbation, and keeps a copy of the best solution. Each round of execute runs
 * passes of four pair operators, first with uphill moves allowed and then without, over a snapshot
 * of the routed customers. Rounds repeat until cost fails to beat the record by more than 0.001
 * often enough for stuck to reach maxStuck. After that, perturb relocates customers in the order
 * set by createSaving. The working solution is changed in place, and the best copy is stored into
 * the group and returned.
 */
package jvrp.metaheuristics.cma;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.metaheuristics.clarkeWright.NodePair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.operators.localSearchPair.TwoOptCustomersPair;
import jvrp.operators.localSearchPair.TwoPointPair;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveCost {
    
    private static final Logger LOG = LoggerFactory.getLogger(SaveCost.class.getName());

    /**
     * Number of repeats of the intensified pass within each round.
     */
    private final int intensity = 1;
    /**
     * Bound on the stuck counter in execute; once stuck reaches it, rounds stop and perturbation
     * begins.
     */
    private final int maxStuck = 5;
    /**
     * Number of search-then-perturb cycles; with 1, perturb runs exactly once.
     */
    private final int maxPerturbs = 1;
    
    /**
     * Count of pair operators that findLocalSearchPair cycles through, and the number of passes
     * per phase.
     */
    private final int numOperators = 4;
    private final boolean recursive = false;
    private final Comparator soluComparator =  new SolutionComparator();
    
    /**
     * A copy of the seed becomes the best only when the comparator returns -1. Copying keeps
     * further in-place edits of the working solution out of the stored best.
     */
    private Solution update(Solution soluSeed, Solution bestSolu) {
        int flag;
        flag = soluComparator.compare(soluSeed, bestSolu);
        if (flag == -1)
            bestSolu = new Solution(soluSeed);
        return bestSolu;
    } 
   
    /**
     * Lists each routed customer, following route order and then position within the route.
     */
    private List<Integer> findNodes(Solution solu) {
        List<Integer> customerIDs;
            
        customerIDs = new ArrayList<Integer>();
        
        for (Route route: solu.getRouteList()) {
            for (int cID: route.getCustomerList()) {
                customerIDs.add(cID);
            }
        }
        
        return customerIDs;
    }    
    
    /**
     * os mod 4 selects presert, two-opt, two-point or postsert; for example, os 2 gives two-point.
     * A negative os falls to the default case and yields null.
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
     * Scans cID1's neighbours that are routed and in the same cluster group. The first pair ranked
     * improving is moved and returns true. With uphill on, the pair with the smallest costSaving
     * whose resulting cost stays under (1+epsilon) times the best cost is applied after the scan.
     * For example, best 200 and epsilon 0.01 give a limit of 202; current 201 with saving 0.5
     * gives 201.5, which qualifies. That path returns false.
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
            // Pairs not moved immediately are always reversed, including those that failed
            // evaluation.
            ls.reverse(solu, cIDs);
        }

        if (uphill && cID2_lm != -1) {
            cIDs = new int[] {cID1, cID2_lm};
            // The recorded pair is evaluated again because later reverse calls ran after its
            // original evaluation.
            if (ls.evaluate(solu, cIDs)) {
                ls.move(solu, cIDs);                
            }                                    
        }
                            
        return false;    
    }        
    
    /**
     * Makes one pass over the candidate list. bestSolu is updated only after an improving move,
     * and uphill moves are covered by execute's next update.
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
    
    /**
     * Scores each routed customer by its net load, the sum over load dimensions of pickup minus
     * delivery, divided by its detour plus 0.001. The detour is the distance to the predecessor
     * plus the distance to the successor, minus the direct link between them. The 0.001 avoids
     * dividing by a zero detour; for example, net load 4 with detour 9.999 gives 4/10 = 0.4.
     */
    private PriorityQueue<NodePair> createSaving(Solution solu) {
        //create pool
        int size = solu.numOfCustomers();
    
        // PriorityQueue throws IllegalArgumentException for an initial capacity below 1, so an
        // empty solution still uses a capacity of 1.
        if (size == 0)
            size = 1;
        
        PriorityQueue<NodePair> savingPQ;
                
        savingPQ = new PriorityQueue<NodePair>(size, new Comparator<NodePair>() {
                                        @Override
                                        public int compare(NodePair o1, NodePair o2) {
                                            //ascending by saving value
                                            double objective1 = o1.getValue();
                                            double objective2 = o2.getValue();
                                            
                                            // Ascending order puts the smallest score at the head,
                                            // so customers with negative net load or large detours
                                            // come out first.
                                            if (objective1 < objective2) {
                                                return -1;
                                            } else if (objective1 > objective2) {
                                                return 1;
                                            } else {
                                                return 0;
                                            }                          
                                        }                                
                                    });        
        Problem prob = solu.getProblem();
        
        //save cost first        
        for (int i = 0; i < solu.numOfRoutes(); i++) {
            Route route = solu.getRoute(i);

            for (int j = 0; j < route.numOfCustomers(); j++) {
                int cID = route.getCustomer(j);
                int cID_prev = solu.getPrevCustomer(cID);
                int cID_next = solu.getNextCustomer(cID);

                double loadSum = 0;
                for (int l=0; l<prob.getNode(cID).getPickup().length; l++ ){
                    loadSum += prob.getNode(cID).getPickup()[l]-prob.getNode(cID).getDelivery()[l];
                }
                double saving = loadSum/(0.001 + prob.getDistance(cID_prev, cID) + prob.getDistance(cID, cID_next) - prob.getDistance(cID_prev, cID_next));
                NodePair np = new NodePair(cID, cID, saving);

                savingPQ.add(np);
            }
        }      
        
        return savingPQ;
    }    
    
    /**
     * Takes min(30, customers/5) customers from the queue head; for example, 120 customers gives
     * 24, 200 gives 30, and fewer than 5 gives none. Each customer is tried before every customer
     * of every route and after each route's last customer, and the placement with the lowest
     * costSaving is executed. Scores are computed once, before any of these moves.
     */
    private void perturb(Solution solu, LocalSearchPair presertPair, LocalSearchPair postsertPair) throws JMException {
        //create savings
        PriorityQueue<NodePair> SavingPQ;
        SavingPQ = createSaving(solu);
        
        //perturb        
        int size = Math.min(30, solu.numOfCustomers()/5);
        for (int k = 0; k < size; k++) {
            int best_cID = -1;
            double best_savingDist = Double.MAX_VALUE;
            String type = "noname";

            NodePair np = SavingPQ.peek();
            int cID = np.getNode1();

            for (int i = 0; i < solu.numOfRoutes(); i++) {
                Route route = solu.getRoute(i);

                int b = -1;
                for (int j = 0; j < route.numOfCustomers(); j++) {
                    b = route.getCustomer(j);
                    // evaluateInfo is followed by reverse only when it fails; accepted evaluations
                    // are just scored.
                    if (presertPair.evaluateInfo(solu, new int[] {cID, b})) {
                        double costSaving = Utils.getCost(presertPair, solu);
                        if (costSaving < best_savingDist) {
                            best_savingDist = costSaving;
                            best_cID = b;
                            type = presertPair.getName();
                        }
                    } else {
                        presertPair.reverse(solu, new int[] {cID, b});
                    }
                }


                b = route.last();                                    
                if (postsertPair.evaluateInfo(solu, new int[] {cID, b})) {
                    double costSaving = Utils.getCost(postsertPair, solu);
                    if (costSaving < best_savingDist) {
                        best_savingDist = costSaving;
                        best_cID = b;
                        type = postsertPair.getName();
                    }
                } else {
                    postsertPair.reverse(solu, new int[] {cID, b});
                }

            }                        

            // When no placement was accepted the customer stays where it is, but poll below still
            // removes it from the queue.
            if (best_cID != -1) {                            
                // Compares the recorded type to the presert name in a null-tolerant way; any other
                // recorded name runs postsert.
                if (type == null ? presertPair.getName() == null : type.equals(presertPair.getName())) {
                    presertPair.execute(new Object[] {solu, new int[] {cID, best_cID}});
                } else {
                    postsertPair.execute(new Object[] {solu, new int[] {cID, best_cID}});
                }
            }

            SavingPQ.poll();                                
        }                    
    }
    
    private String debugInfo(Solution solu) {
        return String.format("best(#C, NV, TD) = (%d, %d, %.2f)",
                                solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance());
    }
    
    public Solution execute(int taskID, Group group, int currPriority, double epsilon) throws JMException {             

        Solution solu =  group.getPartialSolu();
        Solution bestSolu =  null;;        
                                                
        LocalSearchPair presertPair = new PresertPair(null);
        LocalSearchPair postsertPair = new PostsertPair(null);
        LocalSearchPair twoOptPair = new TwoOptCustomersPair(null);
        LocalSearchPair twoPointPair = new TwoPointPair(null);        
                                        
       //update
        bestSolu = update(solu, bestSolu);
        
        // stuck starts at 0, so the first cycle allows up to five non-improving rounds before
        // perturbing.
        int stuck = 0;
        // record tracks the lowest cost reached so far in the cycle, and startCost is kept for the
        // difference written to the final log.
        double record = Utils.getCost(solu);
        double startCost = record;
        
        for (int perturbs = 0; perturbs < maxPerturbs; perturbs++) {
        
            while (stuck < maxStuck) {

                //find many nodes
                List<Integer> nodes = findNodes(solu);

                for (int i = 0; i < intensity; i++) {

                //intensified local search
                for (int j = 0; j < numOperators; j++) {
                    double cost = Utils.getCost(solu);

                    //find local search
                    LocalSearchPair ls = findLocalSearchPair(j, presertPair, postsertPair, twoOptPair, twoPointPair);

                    //optimize
                    bestSolu = optimize(group, ls, solu, nodes, true, epsilon, bestSolu);            

                    //update
                    bestSolu = update(solu, bestSolu);                                                                                     

                    cost = Utils.getCost(solu);                            
                }

                }
                
                //record cost
                double cost = Utils.getCost(solu);
                // A cost drop of 0.001 or less does not count as a new record.
                if (cost < record - 0.001) {
                    record = cost;
                }
                    
                //diversified local search
                for (int j = 0; j < numOperators; j++) {
                    Utils.getCost(solu);

                    //find local search
                    LocalSearchPair ls = findLocalSearchPair(j, presertPair, postsertPair, twoOptPair, twoPointPair);

                    //optimize
                    bestSolu = optimize(group, ls, solu, nodes, false, epsilon, bestSolu);

                    //update
                    bestSolu = update(solu, bestSolu);

                    Utils.getCost(solu);            
                }  
                
                //check
                cost = Utils.getCost(solu);
                // An improvement resets stuck to 1 rather than 0. With maxStuck 5, four further
                // rounds without a record then end the loop.
                if (cost < record - 0.001){
                    record = cost;
                    stuck = 1;
                } else {
                    stuck++;
                }                
            }
            
            //perturb
            perturb(solu, presertPair, postsertPair);        
            
            // The record restarts from the cost after perturbation, so the next cycle judges
            // progress from the perturbed state.
            record = Utils.getCost(solu);
            stuck = 1;
        }    
            
        // A negative Diff means the best copy ended cheaper than the starting solution.
        LOG.debug(String.format("Task %d, Diff = %.2f, %s\n", taskID, Utils.getCost(bestSolu) - startCost, debugInfo(bestSolu)));                              
        // The group receives the best copy rather than the working solution left by the final
        // perturbation.
        group.setPartialSolu(bestSolu);
                
        return bestSolu;
    } 
}
