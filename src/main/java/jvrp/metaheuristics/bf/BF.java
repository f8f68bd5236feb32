/*
 * Finds the shortest single-route ordering of all customers by exhaustive search when there are at
 * most 20 customers, and otherwise returns the problem's default solution unchanged. execute first
 * builds a sorted list of distinct customer priorities. It then hands every customer to a
 * JobCombination rooted at an empty prefix, which walks the orderings and keeps the shortest one
 * the problem evaluates as feasible. The chosen solution is validated, timed and returned as the
 * only member of a one-element SolutionSet.
 */
package jvrp.metaheuristics.bf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.util.JMException;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BF extends Algorithm{
   
    /* Logger object */
    private static final Logger LOG = LoggerFactory.getLogger(BF.class.getName());
    private List<Integer> priorityList; // increase 

    public BF(Problem problem) {
        super(problem);
        name = "BruteForce";
    }

    public void initialize() throws ClassNotFoundException, JMException{
        // Rebuilt on each call, so repeated executions do not accumulate priorities; the contains
        // check keeps each priority once.
        priorityList = new ArrayList<Integer>();
        List<Integer> customerIDs = problem.getCustomers();
        for(int cID : customerIDs){
            int priority = problem.getNode(cID).getPriority();
            if(!priorityList.contains(priority))
                priorityList.add(priority);
        }
        Collections.sort(priorityList, new Comparator<Integer>(){
            @Override
            public int compare(Integer lhs, Integer rhs){                          
               // Ascending order: customers with priorities 3, 1 and 3 give the list [1, 3].
               return  lhs <rhs ? -1 : (lhs > rhs ) ? 1 : 0;   
            }         
        });
    }
    
    /**
     * Execute the algorithm
     * @return
     * @throws JMException
     * @throws ClassNotFoundException 
     */
    @Override
    public SolutionSet execute() throws JMException, ClassNotFoundException{

        initialize();
        
        Solution solu = new Solution(problem);
        solu.createDefaultSolution();
        
        // The number of orderings grows factorially, so the search is limited to 20 customers;
        // JobCombination also cuts any branch whose prefix is already infeasible.
        if(problem.getCustomers().size() <= 20){
            /* enumerate all feasible single-route orderings*/
            List<Integer> customerIDs = new ArrayList<Integer>();
            for(int i=0; i<problem.getCustomers().size(); i++){
                int cID = problem.getCustomers().get(i);
                customerIDs.add(cID);
            }         
            JobCombination jobCombination = new JobCombination(new ArrayList<Integer>(), customerIDs, problem, 0, null);
            jobCombination.generateCombinations();
            
            Solution bestSolu = jobCombination.getBestSolu();
            // Null when no full ordering was feasible, including when there are no customers at
            // all; the default solution is kept in that case.
            if(bestSolu != null){
                solu = bestSolu;
                LOG.debug("validateCount = {}, minDist = {}", jobCombination.getCount(), solu.getObjectives().getDistance());
            }
        }else{
            LOG.debug(name);
            LOG.debug("Too many customers, cannot use brute force search");
          
        }
        
        solu.validate();
        Utils.getRelativeTime(solu);
           
        SolutionSet solus = new SolutionSet(1);
        solus.add(solu);

        return solus;
    }   
}
