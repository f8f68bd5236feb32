/*
 * Builds an ROF algorithm for a routing problem from default tuning values held in fields, passing
 * each one to the algorithm as a named input parameter. The map-taking configure overwrites only
 * the fields whose keys are present and then calls the no-argument configure, so any override
 * stays in this instance for later calls.
 */
package jvrp.experiments.settings;

import java.util.HashMap;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.experiments.Settings;
import jvrp.metaheuristics.rof.ROF;
import jvrp.util.JMException;

public class ROF_Settings extends Settings{
    
    /* specify the target solution type*/
    private String solutionType = "TimeWindow";
    
    /* reduce # of vehicles for stopping*/
    private int reduceVehIter = 5;

    /* # of (nearby) elements to be perturbed in an operator*/
    private int intensity = 1;
    
    /* stop condition: # of iterations without improvement*/
    private int maxStuck = 5;

    /* # of operators applied when perturbing a solution*/
    private int maxPerturbs = 1;
    
    /*record-to-record travel threshold*/
    private double epsilon = 0.1;

    /* whether or not to use record-to-record travel in ROF*/
    private boolean useRecordToRecord = true;
    
    private double maxRunningTime = Double.MAX_VALUE;

            
    /**
     * Runs the superclass constructor, then builds the problem from the same directory.
     */
    public ROF_Settings(String directory) {
        super(directory);
        problem = new Problem(directory);
    }
    public ROF_Settings(Problem problem) {
        super(problem);
    }

    @Override
    public Algorithm configure() throws JMException {
        // Each configure call makes a new ROF from the current fields.
        Algorithm algorithm = new ROF(problem);
        
        algorithm.setInputParameter("reduceVehIter",reduceVehIter);
        algorithm.setInputParameter("intensity",intensity);
        algorithm.setInputParameter("maxStuck",maxStuck);
        algorithm.setInputParameter("maxPerturbs",maxPerturbs);
        algorithm.setInputParameter("epsilon",epsilon);
        algorithm.setInputParameter("useRecordToRecord",useRecordToRecord);
        algorithm.setInputParameter("maxRunningTime",maxRunningTime);
        return algorithm;
    }

    @Override
    public Algorithm configure(HashMap settings) throws JMException, 
            IllegalArgumentException, IllegalAccessException, ClassNotFoundException{
        // A null map keeps the current field values.
        if (settings == null)
            return configure();
        // Values must be boxed exactly as cast: a Long such as 5L throws ClassCastException, and a
        // key mapped to null throws NullPointerException on unboxing.
        if (settings.containsKey("reduceVehIter"))
            reduceVehIter = (Integer) settings.get("reduceVehIter");
        
        if (settings.containsKey("intensity"))
            intensity = (Integer) settings.get("intensity");
        
        if (settings.containsKey("maxStuck"))
            maxStuck = (Integer)settings.get("maxStuck");
        
        if (settings.containsKey("maxPerturbs"))
            maxPerturbs = (Integer)settings.get("maxPerturbs");
        
        // Must be a Double; an Integer such as 1 throws ClassCastException.
        if (settings.containsKey("epsilon"))
            epsilon = (Double)settings.get("epsilon");
        
        if (settings.containsKey("useRecordToRecord"))
            useRecordToRecord = (Boolean)settings.get("useRecordToRecord");
        
        if (settings.containsKey("maxRunningTime"))
            maxRunningTime = (Double) settings.get("maxRunningTime");
        
        // Set whether or not the key exists, so a map without "paretoFrontFile_" (note the
        // trailing underscore) sets it to null.
        paretoFrontFile = (String) settings.get("paretoFrontFile_");
        
        return configure();
    }
   
}
