/*
 * Builds small JSON problems by string concatenation, writes them together with CONFIG to
 * temporary files, runs the solver through Optimization and reads the written solution back. Most
 * tests solve one problem twice, once with a constraint in the -s list and once without it, and
 * assert a difference that the constraint makes. The secondToMeter test only reads the problem
 * with ReadProblem and does not solve it. The helpers flatten a solution into acts, loads,
 * vehicles per job and unassigned ids for the assertions.
 */
package io.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.input.command.Command;
import io.solver.Optimization;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each switch of -s, solved with ROF on a small problem, with and without it.
 */
public class ConstraintsTest {

    /**
     * Gives each test a fresh folder, and solve creates new files in it on every call, so two
     * solves in one test never share an output file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Used as the algorithm config by every solve in this class and also by InvalidJobsTest, which
     * imports solve.
     */
    static final String CONFIG = "{\"algorithmName\": \"rof\", \"compareChoice\": \"distance\", \"neighborSize\": 5,"
            + " \"mapService\": \"euclidean\", \"rof\": {\"reduceVehIter\": 2, \"intensity\": 1, \"maxStuck\": 3,"
            + " \"maxPerturbs\": 1, \"epsilon\": 0.1, \"useRecordToRecord\": true}}";

    /**
     * Turns "HH:mm" into an ISO UTC time on one fixed day; for example "08:00" gives that day's
     * 08:00:00Z. Windows and vehicle shifts all fall on that day, so they can be compared.
     */
    static String time(String hhmm) {
        return "2026-01-05T" + hhmm + ":00Z";
    }

    /** The instant of a time as the solution writes it, in the JVM's zone. */
    static Instant instant(JsonElement time) {
        // Parsing the string with its offset and comparing instants keeps the assertions
        // independent of the zone the time was written in.
        return OffsetDateTime.parse(time.getAsString()).toInstant();
    }

    /**
     * Every address has longitude 0, so all addresses lie on one line and the distance between two
     * grows with the difference of their latitudes; for example a at 1 and c at 3 are 2 apart.
     */
    static String at(String id, double lat) {
        return "{\"id\": \"" + id + "\", \"lat\": " + lat + ", \"lon\": 0}";
    }

    /**
     * Has one capacity dimension, which is why maxLoad reads only index 0 of each load array.
     */
    static String type(String id, double capacity) {
        return "{\"id\": \"" + id + "\", \"capacity\": [" + capacity + "], \"distance_dependent_costs\": 1}";
    }

    /**
     * The shift runs from 08:00 to 18:00, and same_loc_service_time 60 is the time the
     * consolidation test expects for a second job at the same address.
     */
    static String vehicle(String id, String type, String start, String end) {
        return "{\"id\": \"" + id + "\", \"type_id\": \"" + type + "\", \"start_address\": {\"id\": \"" + start
                + "\"}, \"end_address\": {\"id\": \"" + end + "\"}, \"earliest_start\": \"" + time("08:00")
                + "\", \"latest_end\": \"" + time("18:00") + "\", \"return_to_depot\": true, \"same_loc_service_time\": 60}";
    }

    /** A job of size 1; more holds further members, e.g. ", \"priority\": 2". */
    static String job(String id, String type, String address, int duration, String more) {
        return "{\"id\": \"" + id + "\", \"type\": \"" + type + "\", \"size\": [1], \"address\": {\"id\": \"" + address
                + "\"}, \"service_duration\": " + duration + more + "}";
    }

    /**
     * Starts with a comma so that it can be passed as the more argument of job.
     */
    static String window(String ready, String due) {
        return ", \"time_window\": {\"earliest\": \"" + time(ready) + "\", \"latest\": \"" + time(due) + "\"}";
    }

    /**
     * The caller joins types and vehicles with commas itself. List.toString renders addresses and
     * services as "[x, y]", which is a JSON array because each element is already JSON object
     * text.
     */
    static String problem(List<String> addresses, String types, String vehicles, String... services) {
        return "{\"name\": \"test\", \"fleet_size\": \"FINITE\", \"addresses\": " + addresses + ", \"vehicle_types\": ["
                + types + "], \"vehicles\": [" + vehicles + "], \"services\": " + Arrays.asList(services)
                + ", \"shipments\": []}";
    }

    /** Solves the problem through the solver's start and reads the written solution back. */
    static JsonObject solve(TemporaryFolder tmp, String problem, String constraints) throws IOException {
        File in = tmp.newFile();
        File config = tmp.newFile();
        File out = tmp.newFile();
        Files.writeString(in.toPath(), problem);
        Files.writeString(config.toPath(), CONFIG);
        // The -s value lists the constraints joined by underscores, for example
        // "capacity_timeWindow", so the without case just drops one name from it.
        new Optimization(new String[]{"-i", in.getPath(), "-o", out.getPath(), "-a", config.getPath(),
            "-s", constraints}).execute();
        return JsonParser.parseString(Files.readString(out.toPath())).getAsJsonObject();
    }

    static List<String> unassigned(JsonObject solution) {
        List<String> jobs = new ArrayList<>();
        for (JsonElement job : solution.getAsJsonArray("unassigned_jobs")) {
            jobs.add(job.getAsString());
        }
        // Also checks, for every caller, that the count field matches the number of listed ids.
        assertEquals(jobs.size(), solution.get("no_unassigned_jobs").getAsInt());
        return jobs;
    }

    static List<JsonObject> acts(JsonObject solution) {
        List<JsonObject> acts = new ArrayList<>();
        for (JsonElement route : solution.getAsJsonArray("routes")) {
            for (JsonElement act : route.getAsJsonObject().getAsJsonArray("act")) {
                JsonObject a = act.getAsJsonObject();
                // The vehicle id is stored on the route rather than on each act, so it is copied
                // into each parsed act; only the in-memory objects change.
                a.addProperty("vehicle_id", route.getAsJsonObject().get("vehicle_id").getAsString());
                acts.add(a);
            }
        }
        return acts;
    }

    static double maxLoad(JsonObject solution) {
        double max = 0;
        for (JsonObject act : acts(solution)) {
            // Counts the load both before and after each act, so a route that leaves full shows
            // its full load on the first act; with no acts the result is 0.
            max = Math.max(max, act.getAsJsonArray("load_before").get(0).getAsDouble());
            max = Math.max(max, act.getAsJsonArray("load_after").get(0).getAsDouble());
        }
        return max;
    }

    static Map<String, String> vehicleOfJob(JsonObject solution) {
        Map<String, String> vehicles = new HashMap<>();
        for (JsonObject act : acts(solution)) {
            // Keyed by job id, so a job with several acts would keep only the last vehicle; here
            // every job is a single service.
            vehicles.put(act.get("job_id").getAsString(), act.get("vehicle_id").getAsString());
        }
        return vehicles;
    }

    @Test
    public void capacityLimitsTheLoadOfARoute() throws IOException {
        // one vehicle of capacity 2, three deliveries of size 1
        String p = problem(Arrays.asList(at("d", 0), at("a", 1), at("b", 2), at("c", 3)), type("t", 2),
                vehicle("v", "t", "d", "d"), job("j1", "delivery", "a", 60, ""), job("j2", "delivery", "b", 60, ""),
                job("j3", "delivery", "c", 60, ""));
        JsonObject with = solve(tmp, p, "capacity_timeWindow");
        assertTrue(maxLoad(with) <= 2);
        // The one vehicle can carry only two of the three size-1 jobs, so exactly one job stays
        // unassigned.
        assertEquals(1, unassigned(with).size());

        JsonObject without = solve(tmp, p, "timeWindow");
        // Without capacity the single route carries all three jobs, so its load reaches 3.
        assertEquals(3.0, maxLoad(without), 0);
        assertEquals(0, unassigned(without).size());
    }

    @Test
    public void withoutTimeWindowTheWindowsAreIgnoredAndTheSolutionIsWritten() throws IOException {
        // the window of "early" closes before the vehicle starts
        String p = problem(Arrays.asList(at("d", 0), at("a", 1), at("b", 2)), type("t", 10), vehicle("v", "t", "d", "d"),
                job("early", "delivery", "a", 60, window("06:00", "07:00")), job("ok", "delivery", "b", 60, ""));
        // With windows, "early" cannot be reached by a vehicle that starts at 08:00, so it is the
        // only unassigned job.
        assertEquals(Arrays.asList("early"), unassigned(solve(tmp, p, "capacity_timeWindow")));

        JsonObject without = solve(tmp, p, "capacity");
        assertEquals(0, unassigned(without).size());
        assertEquals(2, acts(without).size());
        // Without windows both jobs are routed, and the first act's arrival equals the vehicle's
        // earliest start.
        assertEquals(Instant.parse(time("08:00")), instant(acts(without).get(0).get("arr_time")));
    }

    @Test
    public void restrictJobsToSpecificVehiclesKeepsEachJobOnAnAllowedVehicle() throws IOException {
        // each job is next to the depot of the vehicle it does not allow
        String p = problem(Arrays.asList(at("d1", 0), at("a", 1), at("b", 9), at("d2", 10)),
                type("small", 10) + ", " + type("big", 10), vehicle("v1", "small", "d1", "d1") + ", "
                + vehicle("v2", "big", "d2", "d2"), job("j1", "delivery", "a", 60, ", \"allowed_vehicles\": [\"v2\"]"),
                job("j2", "delivery", "b", 60, ", \"allowed_vehicles\": [\"@small\"]"));
        // The expected placement puts j2 on v1 because v1 is the only vehicle of type small, the
        // type that "@small" names.
        Map<String, String> allowed = new HashMap<>();
        allowed.put("j1", "v2");
        allowed.put("j2", "v1");
        assertEquals(allowed, vehicleOfJob(solve(tmp, p, "capacity_timeWindow_restrictJobsToSpecificVehicles")));
        // Without the switch, a single job away from its allowed vehicle is enough to make the
        // maps differ.
        assertNotEquals(allowed, vehicleOfJob(solve(tmp, p, "capacity_timeWindow")));
    }

    @Test
    public void priorityJobLeavesTheLaterPrioritiesUnassigned() throws IOException {
        // room for two of four jobs: the far ones come first by priority
        String p = problem(Arrays.asList(at("d", 0), at("n1", 1), at("n2", 2), at("f1", 50), at("f2", 51)), type("t", 2),
                vehicle("v", "t", "d", "d"), job("near1", "delivery", "n1", 60, ", \"priority\": 2"),
                job("near2", "delivery", "n2", 60, ", \"priority\": 2"), job("far1", "delivery", "f1", 60, ", \"priority\": 1"),
                job("far2", "delivery", "f2", 60, ", \"priority\": 1"));
        // Capacity 2 fits two of the four jobs. With priorityJob the two priority-1 jobs near
        // latitude 50 are served, so both priority-2 jobs are left out.
        List<String> with = unassigned(solve(tmp, p, "capacity_timeWindow_priorityJob"));
        assertEquals(2, with.size());
        assertTrue(with.containsAll(Arrays.asList("near1", "near2")));

        // Without priorityJob the cheaper pair at latitudes 1 and 2 is served instead.
        List<String> without = unassigned(solve(tmp, p, "capacity_timeWindow"));
        assertEquals(2, without.size());
        assertTrue(without.containsAll(Arrays.asList("far1", "far2")));
    }

    @Test
    public void completedBeforeDueTimeEndsEachPickupByItsDueTime() throws IOException {
        // the shortest route A then B ends B an hour after it starts, past its due time 09:30
        String p = problem(Arrays.asList(at("s", 0), at("A", 1), at("B", 19), at("e", 20)), type("t", 10),
                vehicle("v", "t", "s", "e"), job("A", "pickup", "A", 3600, window("08:00", "10:30")),
                job("B", "pickup", "B", 3600, window("08:00", "09:30")));
        Map<String, Instant> due = new HashMap<>();
        due.put("A", Instant.parse(time("10:30")));
        due.put("B", Instant.parse(time("09:30")));

        // Serving A first would end B no earlier than 10:00, which is past 09:30, so with both
        // acts on time B must be served before A.
        List<JsonObject> with = acts(solve(tmp, p, "capacity_timeWindow_completedBeforeDueTime"));
        assertEquals(2, with.size());
        for (JsonObject act : with) {
            assertTrue(!instant(act.get("end_time")).isAfter(due.get(act.get("job_id").getAsString())));
        }

        // The flag is collected over all acts, so one late act in the plain time-window solve is
        // enough.
        boolean late = false;
        for (JsonObject act : acts(solve(tmp, p, "capacity_timeWindow"))) {
            late |= instant(act.get("end_time")).isAfter(due.get(act.get("job_id").getAsString()));
        }
        assertTrue(late);

        // the same jobs as deliveries
        List<JsonObject> deliveries = acts(solve(tmp, p.replace("\"pickup\"", "\"delivery\""),
                "capacity_timeWindow_completedBeforeDueTime"));
        // The due times must hold for deliveries just as they did for pickups, with both jobs
        // still served.
        assertEquals(2, deliveries.size());
        for (JsonObject act : deliveries) {
            assertTrue(!instant(act.get("end_time")).isAfter(due.get(act.get("job_id").getAsString())));
        }
    }

    @Test
    public void secondToMeterIsTheAverageOfTheVehiclesTimeToDistanceCostRatios() throws Exception {
        // three vans of one type (time cost 0.02 per distance cost 1) and a truck whose type has no distance cost
        String van = "{\"id\": \"van\", \"capacity\": [10], \"distance_dependent_costs\": 1, \"time_dependent_costs\": 0.02}";
        // This type sets only a time cost, so the truck has no ratio of time cost to distance
        // cost.
        String truck = "{\"id\": \"truck\", \"capacity\": [10], \"time_dependent_costs\": 0.01}";
        String p = problem(Arrays.asList(at("d", 0), at("a", 1)), van + ", " + truck, vehicle("v1", "van", "d", "d") + ", "
                + vehicle("v2", "van", "d", "d") + ", " + vehicle("v3", "van", "d", "d") + ", " + vehicle("t", "truck", "d", "d"),
                job("j", "delivery", "a", 60, ""));
        File in = tmp.newFile();
        File config = tmp.newFile();
        Files.writeString(in.toPath(), p);
        Files.writeString(config.toPath(), CONFIG);
        // Declares only -i, -a and -s, which is enough for ReadProblem to parse the problem
        // without solving it.
        Options options = new Options().addOption("i", true, "").addOption("a", true, "").addOption("s", true, "");
        ReadProblem rp = new ReadProblem(new Command(new DefaultParser().parse(options,
                new String[]{"-i", in.getPath(), "-a", config.getPath(), "-s", "capacity_timeWindow"})));
        rp.readDom();
        rp.parseSettings();
        rp.parseProblem();
        // Each van's ratio is 0.02 / 1 = 0.02, so the mean of the three is 0.02; that holds only
        // if the truck is left out of the average.
        assertEquals(0.02, rp.getProblem().getConfiguration().getSecond2Meter(), 1e-12);
    }

    @Test
    public void consolidationServesJobsAtOneAddressTogether() throws IOException {
        // two jobs of 600 s at one address; the second takes the vehicle's same_loc_service_time 60 s
        String p = problem(Arrays.asList(at("d", 0), at("a", 1)), type("t", 10), vehicle("v", "t", "d", "d"),
                job("j1", "delivery", "a", 600, ""), job("j2", "delivery", "a", 600, ""));
        // Consolidated, the first job takes 600 s and the second 60 s, giving 660.
        assertEquals(660.0, solve(tmp, p, "capacity_timeWindow_consolidation").get("service_time").getAsDouble(), 1e-6);
        // Without consolidation each job keeps its full 600 s, giving 1200.
        assertEquals(1200.0, solve(tmp, p, "capacity_timeWindow").get("service_time").getAsDouble(), 1e-6);
    }
}
