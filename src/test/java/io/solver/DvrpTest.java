package io.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Brute force (-bf) and the dynamic modes (-d 0..4, -ds) run through the solver's start on examples/dvrp.json:
 * the example problem with two given solutions (the cheaper first) and two new orders s6, s7 that neither serves.
 */
public class DvrpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String DVRP = "examples/dvrp.json";
    static final String CONFIG = "examples/config.json";

    static JsonObject read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
    }

    /** Runs the solver with the given options and reads the written solution back. */
    JsonObject solve(String input, String... options) throws IOException {
        // Each call writes into a folder of its own, so several solves in one test do not share a
        // solution.json.
        File out = new File(tmp.newFolder(), "solution.json");
        List<String> args = new ArrayList<>(Arrays.asList("-i", input, "-o", out.getPath(), "-a", CONFIG,
                "-s", "capacity_timeWindow"));
        args.addAll(Arrays.asList(options));
        new Optimization(args.toArray(new String[0])).execute();
        return read(out.getPath());
    }

    /** Writes the problem to a file of the temporary folder and returns its path. */
    String save(JsonObject problem) throws IOException {
        // The file gets a new unique name on each call, so a test can save several problems.
        File file = tmp.newFile();
        Files.writeString(file.toPath(), problem.toString());
        return file.getPath();
    }

    /** Each route as its vehicle followed by its acts, e.g. [truck-1, delivery s1, pickup sh1, ...]. */
    static List<List<String>> routes(JsonObject solution) {
        List<List<String>> routes = new ArrayList<>();
        for (JsonElement r : solution.getAsJsonArray("routes")) {
            List<String> route = new ArrayList<>();
            route.add(r.getAsJsonObject().get("vehicle_id").getAsString());
            for (JsonElement a : r.getAsJsonObject().getAsJsonArray("act")) {
                route.add(a.getAsJsonObject().get("type").getAsString() + " " + a.getAsJsonObject().get("job_id").getAsString());
            }
            routes.add(route);
        }
        return routes;
    }

    /** The routes without the given acts; routes left with no act are dropped. */
    static List<List<String>> without(List<List<String>> routes, String... acts) {
        List<List<String>> rest = new ArrayList<>();
        for (List<String> route : routes) {
            List<String> kept = new ArrayList<>(route);
            kept.removeAll(Arrays.asList(acts));
            // A route left with only its vehicle id has no act and is dropped, so it does not
            // count against the given routes.
            if (kept.size() > 1) {
                rest.add(kept);
            }
        }
        return rest;
    }

    /**
     * Index i is the position in dvrp.json's "solutions". Index 0 is the cheapest.
     */
    static List<List<String>> given(int i) throws IOException {
        return routes(read(DVRP).getAsJsonArray("solutions").get(i).getAsJsonObject());
    }

    static int numActs(JsonObject solution) {
        int n = 0;
        for (List<String> route : routes(solution)) {
            // Subtract one for the vehicle id at the head of each route.
            n += route.size() - 1;
        }
        return n;
    }

    static void assertAllServed(JsonObject solution, String engine, int acts) {
        assertEquals(engine, solution.get("engine").getAsString());
        assertEquals(0, solution.getAsJsonArray("unassigned_jobs").size());
        assertEquals(acts, numActs(solution));
    }

    @Test
    public void bruteForceWritesItsBestSingleRoute() throws IOException {
        // 7 customers (dvrp.json's 9 take BF seconds): one route of all jobs, no longer than ROF's
        JsonObject bf = solve("examples/problem.json", "-bf");
        assertAllServed(bf, "BruteForce", 7);
        assertEquals(1, bf.getAsJsonArray("routes").size());
        JsonObject rof = solve("examples/problem.json");
        assertTrue(bf.get("distance").getAsDouble() <= rof.get("distance").getAsDouble() + 1e-9);
    }

    @Test
    public void bruteForceFallsBackOnMoreThanTwentyCustomers() throws IOException {
        JsonObject problem = read(DVRP);
        JsonArray services = problem.getAsJsonArray("services");
        // Fourteen copies of the first service, differing only in id, give 9 + 14 = 23 customers,
        // more than twenty.
        for (int i = 0; i < 14; i++) {
            JsonObject copy = services.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", "c" + i);
            services.add(copy);
        }
        // 23 customers: BF keeps the default solution, one route per customer
        JsonObject bf = solve(save(problem), "-bf");
        assertAllServed(bf, "BruteForce", 23);
        // One route per customer shows BF kept the default solution rather than searching.
        assertEquals(23, bf.getAsJsonArray("routes").size());
    }

    @Test
    public void evaluateTheCheapestSolution() throws IOException {
        JsonObject s = solve(DVRP, "-d", "0");
        assertEquals("DVRP-evaluate", s.get("engine").getAsString());
        assertEquals(given(0), routes(s));
        // Both new orders are left unassigned, in the order s6, s7.
        assertEquals(Arrays.asList("s6", "s7"), Arrays.asList(new Gson().fromJson(
                s.getAsJsonArray("unassigned_jobs"), String[].class)));
        // The costs must match the first given solution to within 0.01.
        assertEquals(80.43, s.get("costs").getAsDouble(), 0.01);
        JsonArray acts = s.getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("act");
        // truck-1 leaves with the deliveries s1, s2, s4, s5 (3 + 4 + 5 + 2)
        assertEquals(14, acts.get(0).getAsJsonObject().getAsJsonArray("load_before").get(0).getAsDouble(), 1e-9);
        // The empty string sorts before any arrival, so the first act passes the order check.
        String last = "";
        for (JsonElement a : acts) {
            String arrival = a.getAsJsonObject().get("arr_time").getAsString();
            // Arrivals are compared as strings. That matches time order only while every act uses
            // the same format and offset. No act may end before it arrives.
            assertTrue(arrival.compareTo(last) >= 0 && a.getAsJsonObject().get("end_time").getAsString().compareTo(arrival) >= 0);
            last = arrival;
        }
    }

    @Test
    public void selectTheSolutionToEvaluate() throws IOException {
        assertEquals(given(1), routes(solve(DVRP, "-d", "0", "-ds", "1")));
        // without -ds the cheapest is taken, wherever it stands
        JsonObject swapped = read(DVRP);
        JsonArray solutions = swapped.getAsJsonArray("solutions");
        // Move the cheapest solution to the end, so choosing it cannot depend on its index.
        JsonElement cheapest = solutions.remove(0);
        solutions.add(cheapest);
        assertEquals(given(0), routes(solve(save(swapped), "-d", "0")));
    }

    @Test
    public void placeTheSingleUrgentOrder() throws IOException {
        JsonObject problem = read(DVRP);
        problem.getAsJsonArray("services").remove(6); // s7: s6 is the one new order
        JsonObject s = solve(save(problem), "-d", "1");
        // Nine acts minus the removed s7 leaves 8.
        assertAllServed(s, "DVRP-single order", 8);
        // s6 on a route of its own or in one of the given routes, the others as they were
        assertEquals(given(0), without(routes(s), "delivery s6"));
        // of the placements of s6 into solution 1, the best is written, whichever route comes last
        JsonObject first = solve(save(problem), "-d", "1", "-ds", "1");
        JsonArray given = problem.getAsJsonArray("solutions").get(1).getAsJsonObject().getAsJsonArray("routes");
        // Moving the first route to the end must not change the distance of the best placement.
        given.add(given.remove(0));
        JsonObject swapped = solve(save(problem), "-d", "1", "-ds", "1");
        assertEquals(first.get("distance").getAsDouble(), swapped.get("distance").getAsDouble(), 1e-9);
    }

    @Test
    public void injectTheNewOrders() throws IOException {
        JsonObject s = solve(DVRP, "-d", "2");
        assertAllServed(s, "DVRP-neraest neighbor injection", 9);
        // Removing s6 and s7 must give back the cheapest given solution. The new orders may only
        // be added, never moving other acts.
        assertEquals(given(0), without(routes(s), "delivery s6", "delivery s7"));
    }

    @Test
    public void reRouteKeepsEachCustomerOnItsVehicle() throws IOException {
        JsonObject s = solve(DVRP, "-d", "3", "-ds", "1");
        assertAllServed(s, "DVRP-Route", 9);
        Map<String, String> vehicleOf = new HashMap<>();
        for (List<String> route : routes(s)) {
            // subList(1, ...) skips the vehicle id at the head.
            for (String act : route.subList(1, route.size())) {
                vehicleOf.put(act, route.get(0));
            }
        }
        for (List<String> route : given(1)) {
            for (String act : route.subList(1, route.size())) {
                // The act is the message, so a failure names the customer that changed vehicle.
                assertEquals(act, route.get(0), vehicleOf.get(act));
            }
        }
    }

    @Test
    public void reOptimiseWithMA() throws IOException {
        assertAllServed(solve(DVRP, "-d", "4"), "MA", 9);
        // sh1 picked up by van-1: the problem keeps only its delivery, which stays with van-1
        JsonObject problem = read(DVRP);
        problem.add("shipments", new JsonArray());
        // The copy keeps the first service's other fields; only the id and the address change.
        JsonObject delivery = problem.getAsJsonArray("services").get(0).getAsJsonObject().deepCopy();
        delivery.addProperty("id", "sh1");
        delivery.add("address", JsonParser.parseString("{\"id\": \"giesing\"}"));
        problem.getAsJsonArray("services").add(delivery);
        // The given solution holds the pickup of sh1 on van-1, while the problem now lists sh1
        // only as a delivery service.
        problem.add("solutions", JsonParser.parseString("[{\"costs\": 0, \"routes\": ["
                + "{\"vehicle_id\": \"truck-1\", \"act\": [{\"type\": \"delivery\", \"job_id\": \"s1\"}]}, "
                + "{\"vehicle_id\": \"van-1\", \"act\": [{\"type\": \"pickup\", \"job_id\": \"sh1\"}, "
                + "{\"type\": \"delivery\", \"job_id\": \"sh1\"}]}]}]"));
        JsonObject s = solve(save(problem), "-d", "4");
        // One act per service, and sh1 counts once as a service, since no shipment is left.
        assertAllServed(s, "MA", 8);
        for (List<String> route : routes(s)) {
            if (route.contains("delivery sh1")) {
                assertEquals("van-1", route.get(0));
            }
        }
    }
}
