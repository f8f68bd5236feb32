/*
 * Shared numeric settings and enums for the solver, held as static members so any class can read
 * them without an instance. TimeWindowUtils uses EPSILON as the distance below which two nodes
 * count as one place, and adds DELAY_TOLERANCE to every due time.
 */
package jvrp.util;

import java.io.Serializable;

public class Constants implements Serializable {
    public static final double EPSILON = 1e-3;
    public static final int NODEID_START = 0;
    public static final double OSM_SCALE_TIME = 1.0;
    public static final int PICKUP_DELIVERY_AT_DEPOT = -1;
    /**
     * At 0., a window accepts an arrival only if it is at or before the window's due time.
     */
    public static final double DELAY_TOLERANCE= 0.;
    public enum problemType
    {
        CVRP, VRP, 
        CVRPTW, VRPTW,
        CVRPPD, VRPPD,
        CVRPPDTW, VRPPDTW, 
        MDVRP
    }
        
    public enum solutionType
    {
        PickupDelivery,
        TimeWindow,
        PenaltyTimeWindow       
    }
    
    public enum mapType
    {
        Euclidean,
        GoogleMap,
        OSM
    }
    
    public enum objective
    {
        combination(0),
        numVehicles(1),
        distance(2),
        time(3), 
        waitingTime(4),
        delayTime(5);
        
        private int value;
        
        private objective(int value){
            this.value = value;
        }
    }
}
