/*
 * Turns an underscore-separated constraint string into six boolean flags, one per
 * CommandLineConstraints constant. The constructor only stores the string. Until parse() runs,
 * every getter returns false. After parse(), the setters can still override individual flags.
 */
package io.input.command;

import java.util.HashMap;
import java.util.Map;

public class ParseConstraints {

    /**
     * Each constant's name is the exact, case-sensitive token looked for in the constraint string,
     * so renaming a constant changes the accepted input.
     */
    public enum CommandLineConstraints {
        capacity(0),
        timeWindow(1),
        restrictJobsToSpecificVehicles(2),
        priorityJob(3),
        completedBeforeDueTime(4),
        consolidation(5);
        
        private int value;

        private CommandLineConstraints(int value) {
            this.value = value;
        }
    };

    /**
     * String.split treats this as a regular expression; an underscore has no special meaning
     * there, so it splits on literal underscores.
     */
    private final String split = "_";
    private final String constraints;

    private boolean capacity;
    private boolean timeWindow;
    private boolean priorityJob;
    private boolean restrictJobsToSpecificVehicles;
    private boolean completedBeforeDueTime;
    private boolean consolidation;

    public ParseConstraints(String constraints) {
        this.constraints = constraints;
    }

    /**
     * For example, "capacity_timeWindow" sets capacity and timeWindow to true and the other four
     * to false. Unknown tokens are ignored, and repeated tokens change nothing. An empty string
     * splits into one empty token and leaves every flag false. A null string throws
     * NullPointerException at the split.
     */
    public void parse() {
        Map<String, Object> constMap = new HashMap<>();
        for (CommandLineConstraints clc : CommandLineConstraints.values()) {
            boolean hasVal = false;
            // The string is split again for every constant. The inner loop stops at the first
            // match because a single occurrence is enough.
            for (String con : constraints.split(split)) {
                if (con.equals(clc.name())) {
                    hasVal = true;
                    break;
                }
            }
            constMap.put(clc.name(), hasVal);
        }
        
        // Each lookup finds a key, because the loop above puts every constant name into the map.
        // The cast unboxes the stored Boolean.
        capacity = (boolean) constMap.get(CommandLineConstraints.capacity.name());
        timeWindow = (boolean) constMap.get(CommandLineConstraints.timeWindow.name());
        priorityJob = (boolean) constMap.get(CommandLineConstraints.priorityJob.name());
        restrictJobsToSpecificVehicles = (boolean) constMap.get(CommandLineConstraints.restrictJobsToSpecificVehicles.name());
        completedBeforeDueTime = (boolean) constMap.get(CommandLineConstraints.completedBeforeDueTime.name());
        consolidation = (boolean) constMap.get(CommandLineConstraints.consolidation.name());
    }

    public boolean isCapacity() {
        return capacity;
    }

    public void setCapacity(boolean capacity) {
        this.capacity = capacity;
    }

    public boolean isTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(boolean timeWindow) {
        this.timeWindow = timeWindow;
    }

    public boolean isPriorityJob() {
        return priorityJob;
    }

    public void setPriorityJob(boolean priorityJob) {
        this.priorityJob = priorityJob;
    }

    public boolean isRestrictJobsToSpecificVehicles() {
        return restrictJobsToSpecificVehicles;
    }

    public void setRestrictJobsToSpecificVehicles(boolean restrictJobsToSpecificVehicles) {
        this.restrictJobsToSpecificVehicles = restrictJobsToSpecificVehicles;
    }

    public boolean isCompletedBeforeDueTime() {
        return completedBeforeDueTime;
    }

    public void setCompletedBeforeDueTime(boolean completedBeforeDueTime) {
        this.completedBeforeDueTime = completedBeforeDueTime;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public void setConsolidation(boolean consolidation) {
        this.consolidation = consolidation;
    }

}
