/*
 * Shared constants for reading an input problem: the problem type name, the
 * seconds-to-milliseconds factor, default time bounds and priority, and job type keywords.
 */
package io.configuration;

/**
 * Define constance for reading input problem
 *
 */
public class Constants {
    public static final String PROBLEM_TYPE = jvrp.util.Constants.problemType.CVRPPDTW.name();

    // time constance
    public static final long SECOND2MILLISECOND = 1000;

    /**
     * Setting falls back to these bounds when a start or end time is null.
     */
    public static final long DEFAULT_START_TIME = 0L;
    public static final long DEFAULT_END_TIME = Long.MAX_VALUE;

    // depot constance
    public static final int DEFAULT_PRIORITY = 0;

    public static class JOB {
        public static final String PICKUP = "pickup";
        public static final String DELIVERY = "delivery";
        public static final String SERVICE = "service";
        public static final String SHIPMENT = "shipment";
    }

}
