/*
 * Checks that FastCostMatrix.queryMatrixFromWebService posts the node locations to a map service
 * and stores its distance and time answers per ordered pair of node ids, against an HttpServer the
 * first test starts on a free local port. The server's cost formula adds 100 only towards a
 * greater longitude, so swapping from and to shows up as a wrong value. The second test points the
 * query at a closed port and expects UncheckedIOException.
 */
package jvrp.util.mapService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import jvrp.core.Address;
import jvrp.core.Problem;
import jvrp.encodings.node.TimeWindowNode;

import org.junit.Test;

/**
 * FastCostMatrix against a map service started by the test, which answers
 * distance |lat1 - lat2| * 1000 + |lon1 - lon2|, 100 more towards a greater
 * longitude, and time twice that: the costs differ by direction.
 */
public class FastCostMatrixTest {

    /**
     * For points 5 (48.14, 11.56) and 6 (48.15, 11.60): 0.01 × 1000 + 0.04 + 100 = 110.04 from 5
     * to 6, and 10.04 back, with no 100 as longitude falls.
     */
    static double cost(JsonArray from, JsonArray to) {
        return Math.abs(from.get(0).getAsDouble() - to.get(0).getAsDouble()) * 1000
                + Math.abs(from.get(1).getAsDouble() - to.get(1).getAsDouble())
                + (from.get(1).getAsDouble() < to.get(1).getAsDouble() ? 100 : 0);
    }

    @Test
    public void readsTheMatrixTheServiceComputesFromTheLocations() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/map/distance_matrix", exchange -> {
            // Row i of each answer matrix is from location i, column j to location j, in the order
            // the request lists them.
            JsonArray locations = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("locations");
            JsonArray distances = new JsonArray();
            JsonArray times = new JsonArray();
            for (int i = 0; i < locations.size(); i++) {
                JsonArray d = new JsonArray();
                JsonArray t = new JsonArray();
                for (int j = 0; j < locations.size(); j++) {
                    d.add(cost(locations.get(i).getAsJsonArray(), locations.get(j).getAsJsonArray()));
                    t.add(2 * cost(locations.get(i).getAsJsonArray(), locations.get(j).getAsJsonArray()));
                }
                distances.add(d);
                times.add(t);
            }
            byte[] body = ("{\"distances\":" + distances + ",\"times\":" + times + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Problem problem = new Problem();
            // Node ids 5 to 7 rather than 0 to 2 make the lookups fail if the matrix were keyed by
            // list position instead of node id.
            double[][] points = {{48.14, 11.56}, {48.15, 11.60}, {48.11, 11.58}};
            for (int i = 0; i < points.length; i++) {
                problem.getNodes().put(i + 5, new TimeWindowNode(i + 5, new Address("a" + i, null, points[i][0], points[i][1]),
                        new double[1], new double[1], new double[]{0}, new double[]{1000}, 0));
            }
            FastCostMatrix fastCostMatrix = new FastCostMatrix(problem,
                    "http://localhost:" + server.getAddress().getPort() + "/map/distance_matrix");
            fastCostMatrix.queryMatrixFromWebService();

            // Three nodes give six ordered pairs of distinct nodes; no node-to-itself entry is
            // stored.
            assertEquals(6, fastCostMatrix.getCostMatrix().size());
            assertEquals(110.04, fastCostMatrix.getCostMatrix().get(5, 6).getDistance(), 1e-9);
            assertEquals(10.04, fastCostMatrix.getCostMatrix().get(6, 5).getDistance(), 1e-9);
            for (int i = 0; i < points.length; i++) {
                for (int j = 0; j < points.length; j++) {
                    if (i != j) {
                        double d = Math.abs(points[i][0] - points[j][0]) * 1000 + Math.abs(points[i][1] - points[j][1])
                                + (points[i][1] < points[j][1] ? 100 : 0);
                        assertEquals(d, fastCostMatrix.getCostMatrix().get(i + 5, j + 5).getDistance(), 1e-9);
                        assertEquals(2 * d, fastCostMatrix.getCostMatrix().get(i + 5, j + 5).getTime(), 1e-9);
                    }
                }
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void failsWhenTheServiceIsUnreachable() throws IOException {
        int port;
        // Binding port 0 and closing the socket yields a local port where nothing listens, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FastCostMatrix fastCostMatrix = new FastCostMatrix(new Problem(), "http://localhost:" + port + "/map/distance_matrix");
        assertThrows(UncheckedIOException.class, fastCostMatrix::queryMatrixFromWebService);
    }
}
