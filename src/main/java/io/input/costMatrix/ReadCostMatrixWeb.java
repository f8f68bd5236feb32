/*
 * Fetches a cost matrix for a problem from the map service at the given URL and installs it on
 * that problem. It throws instead of installing an empty result.
 */
package io.input.costMatrix;

import jvrp.core.Problem;
import jvrp.util.mapService.FastCostMatrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadCostMatrixWeb {

    private static final Logger LOG = LoggerFactory.getLogger(ReadCostMatrixWeb.class.getName());

    private final Problem problem;
    private final String url;

    public ReadCostMatrixWeb(Problem problem, String url) {
        this.problem = problem;
        this.url = url;
    }

    public void read() {
        FastCostMatrix fastCostMatrix = new FastCostMatrix(problem, url);
        fastCostMatrix.queryMatrixFromWebService();
        // When the service yields an empty matrix, the exception is thrown before setCostMatrix
        // runs, so the problem keeps whatever matrix it had before.
        if (fastCostMatrix.getCostMatrix().isEmpty()) {
            throw new IllegalStateException("No cost matrix from the map service " + url);
        }
        problem.setCostMatrix(fastCostMatrix.getCostMatrix());
    }

}
