package jvrp.util.mapService;

import com.google.common.collect.Table;

import jvrp.core.Problem;
import jvrp.util.Cost;

/**
 * Road distances and times from the map web service (OpenStreetMap based),
 * at the URL of the system property jlogistics.mapService.
 */
public class OSM implements MapService {

    @Override
    public Table<Integer, Integer, Cost> getCostMatrix(Problem problem) {
        String url = System.getProperty("jlogistics.mapService", "http://localhost:8090/map/distance_matrix");
        FastCostMatrix fastCostMatrix = new FastCostMatrix(problem, url);
        fastCostMatrix.queryMatrixFromWebService();
        return fastCostMatrix.getCostMatrix();
    }
}
