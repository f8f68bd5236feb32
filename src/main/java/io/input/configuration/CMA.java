/*
 * Holds the population size, generation count and epsilon for the CMA algorithm, and exposes them
 * as a name-keyed map.
 */
package io.input.configuration;

import java.util.HashMap;
import java.util.Map;

public class CMA {

    private int populationSize;
    private int generation;
    private double epsilon;

    public int getPopulationSize() {
        return populationSize;
    }

    public void setPopulationSize(int populationSize) {
        this.populationSize = populationSize;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public double getEpsilon() {
        return epsilon;
    }

    public void setEpsilon(double epsilon) {
        this.epsilon = epsilon;
    }
    
    /**
     * Builds a fresh map on each call, keyed by the field names, with the int values boxed as
     * Integer and epsilon boxed as Double. Changing the returned map does not touch these fields.
     */
    public Map<String, Object> getParas() {
        Map<String, Object> paras = new HashMap<>();
        paras.put("populationSize", populationSize);
        paras.put("generation", generation);
        paras.put("epsilon", epsilon);
        
        return paras;
    }

}
