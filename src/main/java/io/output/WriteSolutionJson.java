/*
 * Turns the best solution of a routing solution set into a JSON report and writes it to one file.
 * write picks the best solution, then convert builds the solution totals with findJsonSolution,
 * one JsonRoute per route with findJsonRoute, one JsonAct per visited customer with findJsonAct,
 * and the unassigned job IDs with findUnassignedJobs. writeStream then serializes the report with
 * Gson. findJsonSolution fills the routeTransportationTime field that the route loop in convert
 * reads, so it must run first. Times become strings through the Setting, and costs use each
 * vehicle type's fixed and per-unit rates.
 */
package io.output;

import com.google.gson.Gson;

import io.configuration.Setting;
import io.output.solution.JsonAct;
import io.output.solution.JsonRoute;
import io.output.solution.JsonSolution;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import jvrp.core.Node;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.core.VehicleType;
import jvrp.encodings.info.TimeWindowInfo;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.objectives.TimeWindowObjectives;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance writes to one fixed path, and each successful write call replaces that file's
 * contents.
 */
public class WriteSolutionJson {
    private static final Logger LOG = LoggerFactory.getLogger(WriteSolutionJson.class
            .getName());

    private final String outputFile;
    private final SolutionSet soluSet;
    private final Setting setting;
    /**
     * Holds each route's transport time, indexed like the solution's route list. findJsonSolution
     * reallocates and fills it on every call, and convert then reads it for each route, so the two
     * methods share state through this field.
     */
    private double[] routeTransportationTime;

    /**
     * Only stores the references; no file is opened until writeStream runs.
     */
    public WriteSolutionJson (String outputFile, SolutionSet soluSet, Setting setting) {
        this.outputFile = outputFile;
        this.soluSet = soluSet;
        this.setting = setting;
    }

    /**
     * Builds the record for the visit to customer cID. The two accumulate parameters are the
     * running totals before this stop. The method adds this stop's leg distance and leg travel
     * time and stores the new totals in the returned JsonAct, and convert reads them back as the
     * inputs for the next stop. For example, legs of 3 and 4 give distance 3 on the first act and
     * 7 on the second.
     */
    private JsonAct findJsonAct(Solution solu, int cID, double accumulateDistance, double accumulateTransportationTime) {

        // for each customer, find the corresponding JsonAct
        TimeWindowNode node = (TimeWindowNode) solu.getProblem().getNode(cID);
        TimeWindowInfo info = (TimeWindowInfo) solu.getInfo(cID);

        double arrTime = info.getArriveTime() ;
        double leaveTime = info.getLeaveTime();
        String arrTimeStr = setting.outConvertDate(arrTime);
        String leaveTimeStr = setting.outConvertDate(leaveTime);

        // The leg runs from the predecessor that getPrevCustomer reports to this customer, and the
        // same pair gives the leg's travel time below.
        double dist = solu.getProblem().getDistance(solu.getPrevCustomer(cID), cID);
        accumulateDistance += dist;
        double[] load_after = info.getLoad();

        int loadLen = load_after.length;
        double[] load_before = new double[loadLen];

        // Undoes this stop's net change to recover the load on arrival: before = after - (pickup -
        // delivery). With after 5, pickup 2 and delivery 0, before is 3; with after 1, pickup 0
        // and delivery 4, before is 5. The node's pickup and delivery arrays need at least loadLen
        // entries.
        for (int l = 0; l < loadLen; l++) {
            load_before[l] = load_after[l] - (node.getPickup()[l] - node.getDelivery()[l]);
        }

        double actLastTransportationTime = solu.getProblem().getTime(solu.getPrevCustomer(cID), cID);
        accumulateTransportationTime += actLastTransportationTime;

        // Allocated with zeros, one entry per load dimension, and passed on unchanged.
        double[] capacity_violation_after = new double[loadLen];

        return new JsonAct(
                node.getJobType(),
                node.getJobProp(),
                node.getJobId(),
                arrTimeStr,
                leaveTimeStr,
                info.getWaitTime(),
                accumulateDistance,
                dist,
                actLastTransportationTime,
                accumulateTransportationTime,
                load_before,
                load_after,
                capacity_violation_after
        );
    }

    /**
     * Builds the summary for route rID. routeTransportationTime comes from the array that
     * findJsonSolution filled, so the variable cost here matches the one summed into the solution
     * totals. The act array is left null, and convert attaches the stops afterwards with setAct.
     */
    private JsonRoute findJsonRoute(Solution solu, int rID, double routeTransportationTime) {
        Route route = solu.getRoute(rID);
        VehicleType vehType = route.getVehicle().getVehicleType();
        double fixCost = vehType.getFixed_costs();

        int startDepotID = route.getVehicle().getStartID();
        int endDepotID = route.getVehicle().getEndID();
        String vehicleID = route.getVehicle().getId();
        // The start is the ready time of the first time window of the vehicle's start depot, not a
        // computed departure.
        double startTime = ((TimeWindowNode) solu.getProblem().getNode(startDepotID)).getTimeWindow()[0].getReadyTime();
        // The end is the leave time at the route's last customer plus the travel time from that
        // customer to the end depot. Leaving at 480 with 25 to the depot gives 505 before
        // formatting.
        double endTime = ((TimeWindowInfo) solu.getInfo(route.last())).getLeaveTime() + solu.getProblem().getTime(route.last(), endDepotID);
        String startTimeStr = setting.outConvertDate(startTime);
        String endTimeStr = setting.outConvertDate(endTime);
        int noCustomers = route.numOfCustomers();
        double distance = route.getObjectives().getDistance();

        JsonAct []act = null;
        double variableCost = 0;
        double costPerDistance = vehType.getDistance_dependent_costs();
        double costPerTime = vehType.getTime_dependent_costs();
        double costPerWaitingTime = vehType.getWaiting_time_dependent_costs();
        TimeWindowObjectives obj = (TimeWindowObjectives) route.getObjectives();
        double waitingTime = obj.getWaitingTime();
        // Uses the same formula as findJsonSolution, so a change to one must be made in both.
        variableCost = costPerDistance * distance +
                costPerTime * routeTransportationTime +
                costPerWaitingTime * waitingTime;

        return new JsonRoute(
                vehicleID,
                fixCost,
                variableCost,
                distance,
                noCustomers,
                startTimeStr,
                endTimeStr,
                routeTransportationTime,
                route.getVehicle().getCapacity(),
                act,
                rID);
    }

    // if there are no uncompleted customers, unfulfilledCustomers is empty.
    private String[] findUnassignedJobs(Solution solu, List<String> invalidNodes) {
        // Returns the job IDs of customers that no route visits, followed by the invalidNodes
        // entries in their given order. The customer copy is built only when the solution serves
        // fewer customers than the problem has, so when every customer is routed the result holds
        // only invalidNodes.
        List<Integer> unfulfilledCustomers = new ArrayList<>();
        if (solu.numOfCustomers() < solu.getProblem().getCustomers().size()) {
            unfulfilledCustomers = new ArrayList<> (solu.getProblem().getCustomers());
            for (int i = 0; i < solu.numOfRoutes(); i++) {
                Route route = solu.getRoute(i);
                for (int j = 0; j < route.numOfCustomers(); j++) {
                    // The ID is boxed before the removal so that List.remove(Object) drops the
                    // element equal to cID, instead of remove(int) removing the element at index
                    // cID.
                    int cID = route.getCustomer(j);
                    // convert an primitive int type value to an object
                    unfulfilledCustomers.remove(new Integer(cID));
                }
            }
        }

        // Two customers left out and one invalid node give an array of length 3. Indices 0 and 1
        // hold the customers' job IDs, and index 2 holds the invalid node's string.
        String[] unassigned_jobs = new String[unfulfilledCustomers.size() + invalidNodes.size()];
        for (int j = 0; j < unfulfilledCustomers.size(); j++) {
            int cID = unfulfilledCustomers.get(j);
            String jobID = solu.getProblem().getNode(cID).getJobId();
            unassigned_jobs[j] = jobID;
        }

        for (int j = unfulfilledCustomers.size(); j < unassigned_jobs.length; j++) {
            String jobID = invalidNodes.get(j - unfulfilledCustomers.size());
            unassigned_jobs[j] = jobID;
        }
        return unassigned_jobs;
    }

    /**
     * Computes solution-wide totals in one pass over the routes and, along the way, refills
     * routeTransportationTime for convert. routes and unassigned_jobs are passed as null, and the
     * unassigned count is problem customers minus served customers. convert replaces all three
     * afterwards.
     */
    private JsonSolution findJsonSolution(Solution solu, String algorithmName, double calculateTime) {
        double totalCosts = 0;
        double totalFixedCost = 0;
        double totalVariableCost = 0;
        double serviceTime = 0;

        int numPickup = 0;
        int numDelivery = 0;

        int i = 0;
        routeTransportationTime = new double[solu.numOfRoutes()];
        for (Route route : solu.getRouteList()) {
            double routeTravelTime = ((TimeWindowObjectives) route.getObjectives()).getTime();
            double routeWaitingTime = 0;
            double routeServiceTime = 0;
            for (int cID : route.getCustomerList()) {
                TimeWindowInfo info = (TimeWindowInfo) solu.getInfo(cID);
                // Service time per stop is leave minus arrival minus waiting. Arriving at 100,
                // waiting 15 and leaving at 145 gives 30.
                serviceTime += info.getLeaveTime() - info.getArriveTime() - info.getWaitTime();
                routeWaitingTime += info.getWaitTime();
                routeServiceTime += info.getLeaveTime() - info.getArriveTime() - info.getWaitTime();

                // number of pickup jobs and number of delivery jobs
                Node node = solu.getProblem().getNode(cID);
                // Job types other than the exact strings pickup and delivery count toward neither
                // total.
                if (node.getJobType().equals("pickup")){
                    numPickup++;
                } else if (node.getJobType().equals("delivery")){
                    numDelivery++;
                }
            }

            // Transport time is what remains of the route's time objective after waiting and
            // service. A total of 100 with 10 waiting and 20 service gives 70.
            routeTransportationTime[i] = routeTravelTime - (routeWaitingTime + routeServiceTime);

            VehicleType vehType = route.getVehicle().getVehicleType();
            double fixedCost = vehType.getFixed_costs();
            double variableCost = 0;
            double costPerDistance = vehType.getDistance_dependent_costs();
            double costPerTime = vehType.getTime_dependent_costs();
            double costPerWaitingTime = vehType.getWaiting_time_dependent_costs();
            TimeWindowObjectives obj = (TimeWindowObjectives) route.getObjectives();
            double distance = obj.getDistance();
            double waitingTime = obj.getWaitingTime();

            // With rates 2, 1 and 0.5 and a distance of 50, transport time of 70 and waiting time
            // of 10, the result is 100 + 70 + 5 = 175.
            variableCost = costPerDistance * distance +
                    costPerTime * routeTransportationTime[i] +
                    costPerWaitingTime * waitingTime;

            totalFixedCost += fixedCost;
            totalVariableCost += variableCost;
            totalCosts += fixedCost + variableCost;
            i++;
        }
        // The solution-level transport time is derived the same way from the solution's own
        // objectives, using the service time summed over all routes above.
        double totalTravelTime = ((TimeWindowObjectives) solu.getObjectives()).getTime();
        double waitingTime = ((TimeWindowObjectives) solu.getObjectives()).getWaitingTime();
        double transportationTime = totalTravelTime - waitingTime - serviceTime;

        double totalDistance = solu.getObjectives().getDistance();
        int noRoutes = solu.numOfRoutes();
        int noCompletedJobs = solu.numOfCustomers();
        int noUncompletedJobs = solu.getProblem().getCustomers().size() - noCompletedJobs;
        JsonRoute[] routes = null;
        String[] unassigned_jobs = null;

        return new JsonSolution(
                totalCosts,
                totalFixedCost,
                totalVariableCost,
                totalDistance,
                totalTravelTime,
                waitingTime,
                serviceTime,
                transportationTime,
                numPickup,
                numDelivery,
                noRoutes,
                noUncompletedJobs,
                algorithmName,
                calculateTime,
                routes,
                unassigned_jobs);
    }

    /**
     * findJsonSolution has to run before the loop, because the loop indexes the
     * routeTransportationTime array that it allocates, by rID.
     */
    private JsonSolution convert(Solution solu, String algorithmName, double calculateTime, List<String> invalidNodes) {
        JsonSolution jsonSolu = findJsonSolution(solu, algorithmName, calculateTime);

        // calculate and add routes
        JsonRoute [] jsonRoute = new JsonRoute[solu.numOfRoutes()];
        for (int rID = 0; rID < solu.getRouteList().size(); rID++) {
            Route route = solu.getRoute(rID);
        
            jsonRoute[rID] = findJsonRoute(solu, rID, routeTransportationTime[rID]);

            // The running distance and transport time restart at zero for each route.
            double accumulateDistance = 0;
            double accumulateTransportationTime = 0;

            JsonAct[] jsonAct = new JsonAct[route.numOfCustomers()];

            for (int j = 0; j < route.numOfCustomers(); j++) {
                jsonAct[j] = findJsonAct(solu, route.getCustomer(j), accumulateDistance, accumulateTransportationTime);
                // The totals of this act become the inputs of the next call, which chains the
                // accumulation along the route.
                accumulateDistance = jsonAct[j].getDistance();
                accumulateTransportationTime = jsonAct[j].getTransport_time();
            }

            jsonRoute[rID].setAct(jsonAct);
        }

        jsonSolu.setRoutes(jsonRoute);

        // calculate and add unassigned jobs
        String [] unassigned_jobs = findUnassignedJobs(solu, invalidNodes);

        jsonSolu.setUnassigned_jobs(unassigned_jobs);
        // The count is reset to the array length, so it includes invalidNodes, unlike the value
        // findJsonSolution passed in.
        jsonSolu.setNo_unassigned_jobs(unassigned_jobs.length);

        return jsonSolu;
    }

    /**
     * Serializes with default Gson settings, so the JSON keys are the Java field names and null
     * fields are left out. FileWriter replaces any existing file at outputFile, and
     * try-with-resources closes it. An IOException is rethrown as UncheckedIOException.
     */
    public void writeStream(JsonSolution jsonSolu) {
        Gson gson = new Gson();

        try (FileWriter writer = new FileWriter(outputFile)){
            gson.toJson(jsonSolu, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // the output file holds one solution: the best of the set
    public void write(String algorithmName, double calculateTime, List<String> invalidNodes) {
        // With an empty set nothing is converted, and no file is created or truncated.
        if (soluSet.size() > 0) {
            JsonSolution jsonSolu = convert(soluSet.best(new SolutionComparator()), algorithmName, calculateTime, invalidNodes);
            writeStream(jsonSolu);
        }
    }

}
