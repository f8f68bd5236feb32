/*
 * Builds a CSV of costs between every pair of distinct addresses of examples/problem.json and runs
 * the solver on that problem with the CSV and the osm map service. It then retraces each written
 * route from the depot and checks each act's last distance and transport time, each route's
 * distance and the solution's total against the CSV. A second test points -c at a file that does
 * not exist.
 */
package io.input.costMatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.solver.Optimization;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "-c costs.csv": the solver's route distances are the sums of the CSV's entries along the routes.
 */
public class ReadCostMatrixCSVTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
    }

    @Test
    public void routeDistancesAreSumsOfTheCsvEntries() throws IOException {
        JsonObject problem = read("examples/problem.json");
        List<String> ids = new ArrayList<>();
        for (JsonElement a : problem.getAsJsonArray("addresses")) {
            ids.add(a.getAsJsonObject().get("id").getAsString());
        }
        // asymmetric costs: from i to j is not from j to i
        StringBuilder csv = new StringBuilder("from_address_id,to_address_id,distance,time\n");
        Map<String, Double> dist = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            for (int j = 0; j < ids.size(); j++) {
                // There are no entries from an address to itself, so legs within one address are
                // handled separately below.
                if (i != j) {
                    // For example i = 0, j = 1 gives 1070, while i = 1, j = 0 gives 1300; the time
                    // column is a tenth of the distance.
                    double d = 1000 + 300 * i + 70 * j;
                    dist.put(ids.get(i) + "," + ids.get(j), d);
                    csv.append(ids.get(i)).append(',').append(ids.get(j)).append(',').append(d).append(',').append(d / 10).append('\n');
                }
            }
        }
        // the matrix of a map service: its costs may differ by direction
        JsonObject config = read("examples/config.json");
        config.addProperty("mapService", "osm");
        File configFile = tmp.newFile("config.json");
        Files.writeString(configFile.toPath(), config.toString());
        File costs = tmp.newFile("costs.csv");
        File out = tmp.newFile("solution.json");
        Files.writeString(costs.toPath(), csv);
        // The input problem comes straight from the example file; only the config and the costs
        // come from the temporary folder.
        new Optimization(new String[]{"-i", "examples/problem.json", "-o", out.getPath(), "-a", configFile.getPath(),
                "-s", "capacity_timeWindow", "-c", costs.getPath()}).execute();

        // address of each act: (job_id, type)
        Map<String, String> address = new HashMap<>();
        for (JsonElement e : problem.getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject();
            // Keyed by "job_id,type" because a shipment has two acts at different addresses, while
            // a service has one key.
            address.put(s.get("id").getAsString() + "," + s.get("type").getAsString(), s.getAsJsonObject("address").get("id").getAsString());
        }
        for (JsonElement e : problem.getAsJsonArray("shipments")) {
            JsonObject s = e.getAsJsonObject();
            address.put(s.get("id").getAsString() + ",pickup", s.getAsJsonObject("pickup_address").get("id").getAsString());
            address.put(s.get("id").getAsString() + ",delivery", s.getAsJsonObject("delivery_address").get("id").getAsString());
        }

        JsonObject solution = read(out.getPath());
        assertTrue(solution.getAsJsonArray("routes").size() > 0);
        double total = 0;
        for (JsonElement e : solution.getAsJsonArray("routes")) {
            JsonObject route = e.getAsJsonObject();
            String at = "depot"; // start and end of both vehicles
            double sum = 0;
            for (JsonElement act : route.getAsJsonArray("act")) {
                String next = address.get(act.getAsJsonObject().get("job_id").getAsString() + "," + act.getAsJsonObject().get("type").getAsString());
                // Consecutive acts at the same address give a leg of 0, since the CSV has no entry
                // for that pair and dist.get would return null.
                double leg = at.equals(next) ? 0 : dist.get(at + "," + next);
                assertEquals(leg, act.getAsJsonObject().get("last_distance").getAsDouble(), 1e-6);
                // The transport time must match the CSV's time column, which is distance / 10.
                assertEquals(leg / 10, act.getAsJsonObject().get("last_transport_time").getAsDouble(), 1e-6);
                sum += leg;
                at = next;
            }
            // The closing leg back to the depot appears on no act, so it is added only to the
            // route sum.
            sum += at.equals("depot") ? 0 : dist.get(at + ",depot");
            assertEquals(sum, route.get("distance").getAsDouble(), 1e-6);
            total += sum;
        }
        // The solution's total distance must equal the sum of the route sums.
        assertEquals(total, solution.get("distance").getAsDouble(), 1e-6);
    }

    @Test(expected = UncheckedIOException.class)
    public void aMissingCsvFailsTheRun() {
        // missing.csv is never created, so reading the costs fails and execute throws
        // UncheckedIOException.
        new Optimization(new String[]{"-i", "examples/problem.json", "-o", new File(tmp.getRoot(), "solution.json").getPath(),
                "-a", "examples/config.json", "-s", "capacity_timeWindow", "-c", new File(tmp.getRoot(), "missing.csv").getPath()}).execute();
    }
}
