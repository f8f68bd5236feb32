/*
 * Holds the earliest and latest bounds of one time window as unparsed strings.
 */
package io.input.problem;

public class JsonTimeWindow {
    private String earliest;
    private String latest;

    public String getEarliest() {
        return earliest;
    }

    public String getLatest() {
        return latest;
    }
}
