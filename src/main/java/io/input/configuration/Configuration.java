/*
 * Holds the general run settings plus one parameter object per algorithm. The getParas method
 * selects which parameter object's map to return, based on algorithmName.
 */
package io.input.configuration;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration {
    private static final Logger LOG = Logger.getLogger(Configuration.class.getName());
    
    private String compareChoice;
    private int neighborSize;
    private String mapService;
    private String algorithmName;
    private ROF rof;
    private MA ma;
    private FMA fma;
    private CMA cma;

    public String getCompareChoice() {
        return compareChoice;
    }

    public void setCompareChoice(String compareChoice) {
        this.compareChoice = compareChoice;
    }

    public int getNeighborSize() {
        return neighborSize;
    }

    public void setNeighborSize(int neighborSize) {
        this.neighborSize = neighborSize;
    }

    public String getMapService() {
        return mapService;
    }

    public void setMapService(String mapService) {
        this.mapService = mapService;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /**
     * Only all-lowercase or all-uppercase names match, so "Rof" falls to the default branch. A
     * null algorithmName throws NullPointerException from the string switch. If the matching
     * parameter field is null, the delegated call throws NullPointerException.
     */
    public Map<String, Object> getParas() {
        switch (algorithmName) {
            case "rof":
            case "ROF":
                return rof.getParas();
            case "ma":
            case "MA":
                return ma.getParas();
            case "fma":
            case "FMA":
                return fma.getParas();
            case "cma":
            case "CMA":
                return cma.getParas();
            default:
                // java.util.logging substitutes algorithmName into the {0} placeholder. The method
                // then returns null, so callers must check for null before using the result.
                LOG.log(Level.SEVERE, "Not such algrithm{0}", algorithmName);
                return null;
        }
    }
}
