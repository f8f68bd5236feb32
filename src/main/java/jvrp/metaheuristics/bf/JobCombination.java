/*
 * Enumerates customer orderings depth first; each node holds a fixed prefix and the customers
 * still to place, and builds candidates as one route on the vehicle whose id comes first in the
 * problem's vehicle key set. A non-empty prefix is evaluated before branching, and an infeasible
 * one ends that branch. When one customer remains, the full ordering is evaluated, counted if
 * feasible and kept if shorter. The running count and best solution are passed into each child and
 * read back after it returns, so both accumulate over the whole tree.
 */
package jvrp.metaheuristics.bf;

import java.util.ArrayList;
import java.util.List;

import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.Vehicle;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobCombination {
    /* Logger object */
    private static final Logger LOG = LoggerFactory.getLogger(JobCombination.class.getName());
    private  List<Integer> preJobs;
    private  List<Integer> nextJobs;   
    private  Problem prob;
    private int count;
    private Solution bestSolu ;
    
    public JobCombination(List<Integer> pJobs, List<Integer> nJobs, Problem prob, int c, Solution bSolu ){
        // Copies, so children never alter their parent's lists.
        preJobs = new ArrayList<Integer>(pJobs);
        nextJobs = new ArrayList<Integer>(nJobs);  
        this.prob = prob;
        count = c;
        bestSolu = bSolu;
    }
    
    private Solution constructSolution(List<Integer> customerList) throws ClassNotFoundException{
        List<String> vehicleIDList = new ArrayList<String>(prob.getVehicles().keySet());
        Vehicle veh = prob.getVehicle(vehicleIDList.get(0));
        Solution solu = new Solution(prob);
        Route route = new Route(customerList, veh, null);
        solu.getRouteList().add(route);
        
        return solu;
    }
    public int generateCombinations() throws JMException, ClassNotFoundException{    

        if(!preJobs.isEmpty()){

            List<Integer> customerList = new ArrayList<Integer>(preJobs);
            Solution solu = constructSolution(customerList);
            // Prunes the branch: none of the orderings that start with this prefix are tried.
            if (!prob.evaluate(solu))
                return count;
        }
        if(nextJobs.size() == 1){
            
            List<Integer> customerList = new ArrayList<Integer>(preJobs);
            customerList.add(nextJobs.get(0));

            List<String> vehicleIDList = new ArrayList<String>(prob.getVehicles().keySet());
            Solution solu = new Solution(prob);
            Route route = new Route(customerList, prob.getVehicle(vehicleIDList.get(0)), null);
            solu.getRouteList().add(route);
            
            if(prob.evaluate(solu)){
                count++;
                
                // Only a strictly shorter distance replaces the best, so among equal distances the
                // first ordering found is kept.
                if(bestSolu == null || bestSolu.getObjectives().getDistance() > solu.getObjectives().getDistance() )
                    bestSolu = solu;
                
                String str =  String.format("count = %d\tdist = %f\tList = (", count, solu.getObjectives().getDistance());
                for (int cID : customerList)
                    str += cID + " ";
                str += ")\n";   
                LOG.debug(str);                              
            }              
            return count;
        }
            
        for(int i=0; i<nextJobs.size(); i++){
            
            int job = nextJobs.get(i);
            List<Integer> newPreJobs = new ArrayList<Integer>(preJobs);
            List<Integer> newNextJobs = new ArrayList<Integer>(nextJobs);
            
            newPreJobs.add(job);
            // Removes by index, so the job at position i leaves the remaining list. Example:
            // prefix [] with [a, b, c] spawns [a]/[b, c], [b]/[a, c] and [c]/[a, b], giving 6
            // leaves when every prefix is feasible.
            newNextJobs.remove(i);
            
            JobCombination newJobCombination = new JobCombination(newPreJobs, newNextJobs, prob, count, bestSolu);

            count = newJobCombination.generateCombinations();    
            
            // The child started from this bestSolu, so its result is never worse; when ours is
            // null, the child's result is taken as is, even if it is also null.
            if(bestSolu == null || bestSolu.getObjectives().getDistance() > newJobCombination.getBestSolu().getObjectives().getDistance())
               bestSolu = newJobCombination.getBestSolu();
        }
        
        return count;
    }  
    
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public Solution getBestSolu() {
        return bestSolu;
    }   
    public void setBestSolu(Solution bestSolu) {
        this.bestSolu = bestSolu;
    }
}
