package jvrp.util.mapService;

import com.google.common.collect.Table;

import jvrp.core.Problem;
import jvrp.util.Cost;

/**
 * Provides the travel distances and times between the nodes of a problem.
 */
public interface MapService {

    Table<Integer, Integer, Cost> getCostMatrix(Problem problem);
}
