/*
 * Sets up travel costs for a Problem by picking a MapService from a lowercase name. With no
 * cost-matrix source it falls back to Euclidean distances and refreshes problem properties.
 * Otherwise it loads the matrix from a URL or a CSV file and then rebuilds neighbor data.
 */
package io.input;

import io.input.costMatrix.ReadCostMatrixCSV;
import io.input.costMatrix.ReadCostMatrixWeb;

import jvrp.core.Problem;
import jvrp.util.Constants;
import jvrp.util.mapService.Euclidean;
import jvrp.util.mapService.GoogleMap;
import jvrp.util.mapService.MapService;
import jvrp.util.mapService.OSM;

public class ReadCostMatrix {

    private final Problem problem;
    private final String costMatrixFile;
    private final String mapServiceName;
    
    public ReadCostMatrix(Problem problem, String costMatrixFile, String mapServiceName) {
        this.problem = problem;
        this.costMatrixFile = costMatrixFile;
        this.mapServiceName = mapServiceName;
    }
    
    public void read() {
        // Used only when no cost-matrix source is given.
        MapService defaultMapService = new Euclidean();
        MapService mapService = null;
        // Names are compared with the lowercased enum constant names, such as "googlemap" or
        // "osm". Anything else, including text in other letter cases, selects Euclidean.
        if (mapServiceName.equals(Constants.mapType.GoogleMap.name().toLowerCase())) {
            mapService = new GoogleMap();
        } else if (mapServiceName.equals(Constants.mapType.OSM.name().toLowerCase())) {
            mapService = new OSM();
        } else {
            mapService = new Euclidean();
        }
        
        // A null or empty source ignores mapServiceName, so "osm" with an empty path still gets
        // Euclidean, and updateProperty is called instead of updateNeighbor.
        if (costMatrixFile == null || costMatrixFile.length() == 0) {
            problem.setMapService(defaultMapService);
            problem.updateProperty();
            /*
             * Use Euclidean distance as the default map service when no
             * cost matrix is given.
             */
        }

        else {

            problem.setMapService(mapService);

            // Any source starting with "http", "https" included, goes to the web reader, and every
            // other non-empty string is treated as a CSV path.
            if (costMatrixFile.startsWith("http")) {
                ReadCostMatrixWeb readCostMatrixWeb = new ReadCostMatrixWeb(problem, costMatrixFile);
                readCostMatrixWeb.read();
            }

            else {
                ReadCostMatrixCSV readCostMatrixCSV = new ReadCostMatrixCSV(problem, costMatrixFile);
                readCostMatrixCSV.read();
            }

            // Runs after the matrix is loaded, whichever reader was used.
            problem.updateNeighbor();
        }
    }
}
