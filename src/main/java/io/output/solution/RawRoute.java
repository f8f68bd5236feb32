/*
 * Holds one vehicle's ordered list of acts and finds which job ids occur more than once in it.
 * Call checkPairJobs before getPairJobList, because the id list stays empty until then.
 */
package io.output.solution;

import java.util.ArrayList;
import java.util.List;

public class RawRoute {
    private String vehID;
    private List<RawAct> route;
    private List<String> pairJobIdList;

    public RawRoute(String vehID, List<RawAct> route) {
        this.vehID = vehID;
        this.route = route;

        // Starts empty; only checkPairJobs adds to it.
        pairJobIdList = new ArrayList<>();
    }

    /**
     * Compares every pair of acts, so the cost is quadratic in route length. The contains check
     * keeps each id once, even across repeated calls.
     */
    public void checkPairJobs() {
        // collect the job ids that occur more than once in the route
        for (int i = 0; i < route.size() - 1; i++) {
            String jobId1 = route.get(i).getJobId();
            for (int j = i + 1; j < route.size(); j++) {
                String jobId2 = route.get(j).getJobId();
                if (jobId1.equals(jobId2)) {
                    if (!pairJobIdList.contains(jobId1)) {
                        pairJobIdList.add(jobId1);
                    }
                }
            }
        }
    }

    public String getVehID() {
        return vehID;
    }

    public void setVehID(String vehID) {
        this.vehID = vehID;
    }

    public List<RawAct> getRoute() {
        return route;
    }

    public void setRoute(List<RawAct> route) {
        this.route = route;
    }

    public int numActs() {
        return route.size();
    }

    public RawAct get(int index) {
        return route.get(index);
    }

    /**
     * Returns the field itself, not a copy.
     */
    public List<String> getPairJobList() {
        return pairJobIdList;
    }
}
