/*
 * Runs the Optimization command-line entry point end to end on the example problem and
 * configuration, then checks the JSON it writes. solve copies a possibly altered problem and
 * configuration into temporary files, adds the -i, -o and -a options and any extra ones, runs
 * execute and parses the output file back. check replays each written route against the example
 * problem to confirm several things: each job end is either served once or listed unassigned,
 * loads stay within capacity, each service starts inside a window, and each route distance equals
 * its straight-line sum. printed captures what options such as -version and -h write to standard
 * output.
 */
package io.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The solver's start on the README example (examples/problem.json, examples/config.json), with each algorithm.
 */
public class OptimizationTest {

    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so the problem,
     * configuration, cost and solution files of one test never meet those of another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paths are relative to the working directory, and the top level must be a JSON object or
     * getAsJsonObject throws.
     */
    static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(Files.readString(Paths.get(path))).getAsJsonObject();
    }

    /** Solves the example with the algorithm and its generation set, reads the written solution back. */
    JsonObject solve(String algorithm, int generation, String... more) throws IOException {
        // The example configuration is reread on every call, so settings changed for one algorithm
        // never carry over to the next.
        JsonObject config = read("examples/config.json");
        config.addProperty("algorithmName", algorithm);
        // The configuration must hold a nested object named exactly like the algorithm, for
        // example "ma", because the property is added to that object.
        config.getAsJsonObject(algorithm).addProperty("generation", generation); // ROF has none and ignores it
        List<String> args = new ArrayList<>(Arrays.asList("-s", "capacity_timeWindow"));
        args.addAll(Arrays.asList(more));
        return solve(read("examples/problem.json"), config, args.toArray(new String[0]));
    }

    /** Solves the problem with the configuration and the further arguments, reads the written solution back. */
    JsonObject solve(JsonObject problem, JsonObject config, String... more) throws IOException {
        // newFile creates the output file empty; if execute writes nothing, the empty file does
        // not parse to a JSON object and read fails instead of returning old content.
        File problemFile = tmp.newFile();
        File configFile = tmp.newFile();
        File out = tmp.newFile();
        Files.writeString(problemFile.toPath(), problem.toString());
        Files.writeString(configFile.toPath(), config.toString());
        // The input, output and configuration options come first, followed by the caller's extras
        // such as -s, -c or -maxRunningTime.
        List<String> args = new ArrayList<>(Arrays.asList("-i", problemFile.getPath(), "-o", out.getPath(),
                "-a", configFile.getPath()));
        args.addAll(Arrays.asList(more));
        new Optimization(args.toArray(new String[0])).execute();
        return read(out.getPath());
    }

    static String id(JsonObject o, String member) {
        return o.getAsJsonObject(member).get("id").getAsString();
    }

    /**
     * Turning each time into epoch seconds lets arrivals and window bounds compare as plain
     * numbers even when they are written with different offsets.
     */
    static long epoch(JsonElement time) {
        return OffsetDateTime.parse(time.getAsString()).toEpochSecond();
    }

    /**
     * If two entries share an id, the later one replaces the earlier one.
     */
    static Map<String, JsonObject> byId(JsonObject problem, String member) {
        Map<String, JsonObject> map = new HashMap<>();
        for (JsonElement e : problem.getAsJsonArray(member)) {
            map.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        return map;
    }

    /**
     * Latitude comes first and longitude second, the order the Euclidean sums in check rely on.
     */
    static double[] point(Map<String, JsonObject> addresses, String id) {
        return new double[]{addresses.get(id).get("lat").getAsDouble(), addresses.get(id).get("lon").getAsDouble()};
    }

    /**
     * Each job served (each end of a shipment once) or else unassigned, loads within capacity, each service
     * starting within one of its windows (arr_time is written to the minute), routes of Euclidean length.
     */
    static void check(JsonObject sol, String engine) throws IOException {
        // check always rereads the unaltered example problem, so it fits only solutions of the
        // example itself and not those of the altered problems below.
        JsonObject problem = read("examples/problem.json");
        assertEquals(engine, sol.get("engine").getAsString());
        Map<String, JsonObject> addresses = byId(problem, "addresses");
        Map<String, JsonObject> vehicles = byId(problem, "vehicles");
        // Services and shipments share one map, so an activity's job_id is looked up the same way
        // whichever kind of job it names.
        Map<String, JsonObject> jobs = byId(problem, "services");
        jobs.putAll(byId(problem, "shipments"));

        Set<String> served = new HashSet<>();
        for (JsonElement r : sol.getAsJsonArray("routes")) {
            JsonObject v = vehicles.get(r.getAsJsonObject().get("vehicle_id").getAsString());
            // Only the first capacity dimension is compared with the loads.
            double cap = byId(problem, "vehicle_types").get(v.get("type_id").getAsString()).getAsJsonArray("capacity")
                    .get(0).getAsDouble();
            double[] prev = point(addresses, id(v, "start_address"));
            double dist = 0;
            for (JsonElement a : r.getAsJsonObject().getAsJsonArray("act")) {
                JsonObject act = a.getAsJsonObject();
                JsonObject job = jobs.get(act.get("job_id").getAsString());
                // Services carry a type, so their members have no prefix. Shipments do not, so the
                // activity type selects members such as pickup_address or delivery_time_window.
                String prefix = job.has("type") ? "" : act.get("type").getAsString() + "_";
                String key = act.get("job_id").getAsString() + "/" + act.get("type").getAsString();
                // The key joins id and activity type, so a shipment's pickup and delivery count
                // separately; add returns false when a job end is served twice.
                assertTrue(key, served.add(key));
                assertTrue(key, act.getAsJsonArray("load_before").get(0).getAsDouble() <= cap
                        && act.getAsJsonArray("load_after").get(0).getAsDouble() <= cap);
                double start = epoch(act.get("arr_time")) + act.get("waiting_time").getAsDouble();
                String tw = prefix + "time_window";
                // A job gives either an array time_windows or a single time_window, and both
                // become one list.
                List<JsonElement> windows = job.has(tw + "s") ? job.getAsJsonArray(tw + "s").asList()
                        : Arrays.asList(job.get(tw));
                // A start up to 60 seconds before earliest still passes, while latest gets no
                // slack. For example, an arrival one minute before earliest with no waiting is
                // accepted.
                assertTrue(key + " starts at " + start, windows.stream().map(JsonElement::getAsJsonObject).anyMatch(
                        w -> epoch(w.get("earliest")) <= start + 60 && start <= epoch(w.get("latest"))));
                double[] here = point(addresses, id(job, prefix + "address"));
                // The distance is the plain Euclidean one over latitude and longitude degrees, and
                // the written value must match it to within 1e-9.
                dist += Math.hypot(here[0] - prev[0], here[1] - prev[1]);
                prev = here;
            }
            double[] end = point(addresses, id(v, "end_address"));
            dist += Math.hypot(end[0] - prev[0], end[1] - prev[1]);
            assertEquals(dist, r.getAsJsonObject().get("distance").getAsDouble(), 1e-9);
        }
        // A solution that routes nothing and lists every job unassigned fails here.
        assertFalse(served.isEmpty());
        List<JsonElement> unassigned = sol.getAsJsonArray("unassigned_jobs").asList();
        // Services have one end, their type, and shipments have two. For each end, exactly one of
        // served and unassigned must hold. For example, a shipment whose pickup is served but
        // whose delivery is neither served nor listed gives false != false for the delivery, and
        // the test fails.
        for (String id : jobs.keySet()) {
            for (String type : jobs.get(id).has("type") ? new String[]{jobs.get(id).get("type").getAsString()}
                    : new String[]{"pickup", "delivery"}) {
                assertTrue(id, served.remove(id + "/" + type) != unassigned.contains(new JsonPrimitive(id)));
            }
        }
    }

    /** What the start prints to standard output for these arguments. */
    static String printed(String... args) {
        // System.out is restored in finally, so a failing execute does not leave later tests
        // printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            new Optimization(args).execute();
        } finally {
            System.setOut(out);
        }
        // Trimming drops the trailing line break, so the version compares exactly.
        return printed.toString().trim();
    }

    @Test
    public void versionIsPrinted() {
        assertEquals("6.9.7", printed("-version"));
    }

    @Test
    public void helpPrintsEveryOption() {
        String help = printed("-h");
        // Only containment is checked, so the order and the rest of the help text are free; the
        // last two entries are description fragments rather than options.
        for (String option : new String[]{"-a,--algorithm", "-bf,--bruteforce", "-c,--cost", "-d,--dynamicVehicleRouting",
                "-ds,--dvrp-select solution", "-h,--help", "-i,--input", "-if,--iformat", "-maxRunningTime",
                "-n,--maxInterations", "-o,--output", "-s,--constraints", "-t,--thread", "-version,--version",
                "Costing matrix", "Get the version of solver"}) {
            assertTrue(option, help.contains(option));
        }
    }

    @Test
    public void eachAlgorithmSolvesTheExample() throws IOException {
        // Two generations keep each run short, and the engine field is expected to be the
        // algorithm name in upper case.
        for (String algorithm : new String[]{"rof", "ma", "fma", "cma"}) {
            check(solve(algorithm, 2), algorithm.toUpperCase());
        }
    }

    @Test(timeout = 20000)
    public void maStopsAtItsFirstTimeCheckAndWritesItsSolution() throws IOException {
        // With a million generations the 20-second timeout fails the test unless the zero
        // running-time limit stops MA early; check then requires the solution to be written
        // anyway.
        check(solve("ma", 1000000, "-maxRunningTime", "0"), "MA");
    }

    @Test(expected = UncheckedIOException.class)
    public void anOutputFileThatCannotBeWrittenFailsTheRun() {
        // The missing subdirectory is never created, so writing the solution fails, and the test
        // expects that failure to leave execute as UncheckedIOException.
        new Optimization(new String[]{"-i", "examples/problem.json", "-o", new File(tmp.getRoot(), "missing/solution.json").getPath(),
                "-a", "examples/config.json", "-s", "capacity_timeWindow"}).execute();
    }

    /**
     * s5 alone in the second priority class: ROF's first class (maxPerturbs 500) takes far more than 0.001 minutes
     * (0.06 s) and far less than 0.001 hours (3.6 s), so ROF stops before s5.
     */
    @Test
    public void rofStopsAfterThePriorityClassThatPassesTheLimitInMinutes() throws IOException {
        JsonObject problem = read("examples/problem.json");
        // The fifth service in the array gets priority 1, which the priorityJob constraint set
        // makes count.
        problem.getAsJsonArray("services").get(4).getAsJsonObject().addProperty("priority", 1);
        JsonObject config = read("examples/config.json");
        config.getAsJsonObject("rof").addProperty("maxPerturbs", 500);
        JsonObject sol = solve(problem, config, "-s", "capacity_timeWindow_priorityJob", "-maxRunningTime", "0.001");
        // Exactly one job, the one moved into the later class, must remain unassigned.
        assertEquals(Arrays.asList(new JsonPrimitive("s5")), sol.getAsJsonArray("unassigned_jobs").asList());
    }

    /**
     * Two routes that no round empties: b1 and b2 are reached in time only after their a1 and a2 (the cost matrix
     * goes round), so a1 and a2 cannot be ejected and b1 and b2 go back after them. Reducing the vehicles ends
     * (CMA with one group, -t 1) and keeps both routes.
     */
    @Test(timeout = 60000)
    public void reducingVehiclesEndsWhenARoundChangesNothing() throws IOException {
        String[] at = {"depot", "marienplatz", "schwabing", "haidhausen", "sendling"}; // depot, a1, b1, a2, b2
        JsonObject problem = read("examples/problem.json");
        JsonArray services = new JsonArray();
        StringBuilder csv = new StringBuilder("from_address_id,to_address_id,distance,time\n");
        // Index 0 is the depot and yields no service. Even indexes (b1, b2) close at 07:30 and odd
        // ones (a1, a2) at 18:00.
        for (int i = 0; i < at.length; i++) {
            if (i > 0) {
                services.add(JsonParser.parseString("{\"id\": \"" + at[i] + "\", \"type\": \"delivery\", \"size\": [1], "
                        + "\"address\": {\"id\": \"" + at[i] + "\"}, \"service_duration\": 60, \"time_window\": "
                        + "{\"earliest\": \"2026-01-05T07:00:00Z\", \"latest\": \"2026-01-05T"
                        + (i % 2 == 0 ? "07:30" : "18:00") + ":00Z\"}}"));
            }
            for (int j = 0; j < at.length; j++) {
                // 100 within a pair, between the pairs 100000, from the depot straight to b1 or b2 50000
                int cost = i == j ? 0 : i > 0 && j > 0 && (i + 1) / 2 != (j + 1) / 2 ? 100000
                        : i == 0 && j % 2 == 0 ? 50000 : 100;
                csv.append(at[i] + "," + at[j] + "," + cost + "," + cost + "\n");
            }
        }
        // Replacing the services and emptying the shipments leaves only the four jobs.
        problem.add("services", services);
        problem.add("shipments", new JsonArray());
        File costs = tmp.newFile();
        Files.writeString(costs.toPath(), csv);
        for (String algorithm : new String[]{"ma", "fma", "cma"}) {
            JsonObject config = read("examples/config.json");
            config.addProperty("algorithmName", algorithm);
            // -c gives the CSV as the cost matrix for both distance and time, and -t 1 runs a
            // single thread.
            JsonObject sol = solve(problem, config, "-s", "capacity_timeWindow", "-c", costs.getPath(), "-t", "1");
            assertEquals(algorithm, 2, sol.getAsJsonArray("routes").size());
            assertEquals(algorithm, 0, sol.getAsJsonArray("unassigned_jobs").size());
        }
    }

    /** No job can be served (each window opens after the vehicles' end): MA, FMA and CMA list them all unassigned. */
    @Test
    public void eachAlgorithmListsTheJobsItCannotServe() throws IOException {
        JsonObject problem = read("examples/problem.json");
        for (JsonElement service : problem.getAsJsonArray("services")) {
            // Removing the array leaves the late single window as each service's only window.
            service.getAsJsonObject().remove("time_windows");
            service.getAsJsonObject().add("time_window", JsonParser.parseString(
                    "{\"earliest\": \"2026-01-05T19:00:00Z\", \"latest\": \"2026-01-05T20:00:00Z\"}"));
        }
        // Without shipments, the expected count of 5 covers the services alone.
        problem.add("shipments", new JsonArray());
        for (String algorithm : new String[]{"ma", "fma", "cma"}) {
            JsonObject config = read("examples/config.json");
            config.addProperty("algorithmName", algorithm);
            JsonObject sol = solve(problem, config, "-s", "capacity_timeWindow");
            assertEquals(algorithm, 5, sol.getAsJsonArray("unassigned_jobs").size());
        }
    }
}
