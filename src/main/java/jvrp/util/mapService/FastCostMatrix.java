/*
 * Fetches the full distance and time matrix for every node of a problem in a single HTTP POST to a
 * JSON web service. The node ids are frozen into a list whose positions tie each request location
 * to the same row and column of the response. Transport errors, interruption and non-200 answers
 * become unchecked exceptions. getCostMatrix returns the live table, which stays empty until
 * queryMatrixFromWebService has run.
 */
package jvrp.util.mapService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jvrp.core.Address;
import jvrp.core.Problem;
import jvrp.util.Cost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.gson.Gson;

/**
 * Query the whole distance/time matrix of the problem's nodes from the map web
 * service in one request.
 * Request:  {"locations": [[lat, lon], ...]} (address x = lat, y = lon)
 * Response: {"distances": [[...], ...], "times": [[...], ...]} (row = from, column = to)
 */
public class FastCostMatrix {

    private static final Logger LOG = LoggerFactory.getLogger(FastCostMatrix.class.getName());

    private final Problem problem;
    private final String url;
    private final Table<Integer, Integer, Cost> costMatrix = HashBasedTable.create();

    public FastCostMatrix(Problem problem, String url) {
        this.problem = problem;
        this.url = url;
    }

    public void queryMatrixFromWebService() {
        // This order is the only link between node ids and matrix indexes: location i and row and
        // column i all refer to nodeIDList.get(i).
        List<Integer> nodeIDList = new ArrayList<>(problem.getNodes().keySet());
        double[][] locations = new double[nodeIDList.size()][];
        for (int i = 0; i < nodeIDList.size(); i++) {
            Address address = problem.getNode(nodeIDList.get(i)).getAddress();
            // Each location is sent as the address's x then y.
            locations[i] = new double[] { address.getX(), address.getY() };
        }

        Gson gson = new Gson();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(Collections.singletonMap("locations", locations))))
                .build();
        HttpResponse<String> response;
        try {
            // Each call builds a new client and waits for the full body as a string.
            response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException("Map service request to " + url + " failed", e);
        } catch (InterruptedException e) {
            // Re-setting the interrupt flag lets callers up the stack still see that the thread
            // was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Map service request to " + url + " interrupted", e);
        }
        // Only status 200 is accepted; the body is included in the exception message to show the
        // service's error.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Map service " + url + " answered " + response.statusCode() + ": " + response.body());
        }

        Matrix matrix = gson.fromJson(response.body(), Matrix.class);
        for (int i = 0; i < nodeIDList.size(); i++) {
            for (int j = 0; j < nodeIDList.size(); j++) {
                // The diagonal is skipped, matching Problem.findCost, which never looks up a node
                // to itself.
                if (i != j) {
                    costMatrix.put(nodeIDList.get(i), nodeIDList.get(j),
                            new Cost(matrix.distances[i][j], matrix.times[i][j]));
                }
            }
        }
        LOG.info("Read cost matrix of {} nodes from {}", nodeIDList.size(), url);
    }

    public Table<Integer, Integer, Cost> getCostMatrix() {
        return costMatrix;
    }

    /**
     * Gson fills these fields by name, so they must match the JSON keys "distances" and "times".
     */
    private static class Matrix {
        private double[][] distances;
        private double[][] times;
    }
}
