/*
 * Reuses the problem builders and solve of ConstraintsTest. Each test pairs a valid job "ok" at
 * address a with one job that is invalid in a single way, then checks that only the invalid job
 * ends up unassigned.
 */
package io.input;

import static io.input.ConstraintsTest.acts;
import static io.input.ConstraintsTest.at;
import static io.input.ConstraintsTest.job;
import static io.input.ConstraintsTest.problem;
import static io.input.ConstraintsTest.solve;
import static io.input.ConstraintsTest.type;
import static io.input.ConstraintsTest.unassigned;
import static io.input.ConstraintsTest.vehicle;
import static io.input.ConstraintsTest.window;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ValidateProblem removes an invalid job; the solution lists it in unassigned_jobs and serves the rest.
 */
public class InvalidJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exactly one act remains, and it must belong to "ok", so the invalid job was neither routed
     * nor served.
     */
    static void assertOnlyInvalidUnassigned(JsonObject solution, String invalid) {
        assertEquals(Arrays.asList(invalid), unassigned(solution));
        assertEquals(1, acts(solution).size());
        assertEquals("ok", acts(solution).get(0).get("job_id").getAsString());
    }

    @Test
    public void jobWithReadyAfterDueIsUnassigned() throws IOException {
        // The window opens at 12:00, after it closes at 10:00.
        String p = problem(Arrays.asList(at("d", 0), at("a", 1)), type("t", 10), vehicle("v", "t", "d", "d"),
                job("ok", "delivery", "a", 60, ""), job("late", "delivery", "a", 60, window("12:00", "10:00")));
        assertOnlyInvalidUnassigned(solve(tmp, p, "capacity_timeWindow"), "late");
    }

    @Test
    public void jobWithUnknownAddressIsUnassigned() throws IOException {
        // "nowhere" is not among the listed addresses.
        String p = problem(Arrays.asList(at("d", 0), at("a", 1)), type("t", 10), vehicle("v", "t", "d", "d"),
                job("ok", "delivery", "a", 60, ""), job("lost", "delivery", "nowhere", 60, ""));
        assertOnlyInvalidUnassigned(solve(tmp, p, "capacity_timeWindow"), "lost");
    }

    @Test
    public void jobWithLatitudeOutOfRangeIsUnassigned() throws IOException {
        // A latitude of 95 lies outside the range from -90 to 90.
        String p = problem(Arrays.asList(at("d", 0), at("a", 1), at("pole", 95)), type("t", 10),
                vehicle("v", "t", "d", "d"), job("ok", "delivery", "a", 60, ""), job("far", "delivery", "pole", 60, ""));
        assertOnlyInvalidUnassigned(solve(tmp, p, "capacity_timeWindow"), "far");
    }
}
