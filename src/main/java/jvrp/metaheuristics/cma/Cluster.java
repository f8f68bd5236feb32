/*
 * Splits one solution's routes into spatially compact groups, one group per parallel task. The
 * constructor fixes the group count. generateCluster then seeds the groups with chosen routes and
 * attaches every other route, and each unrouted customer, to the group with the nearest centroid.
 * It also builds a partial solution per group and records which group owns each customer. After
 * the tasks have worked on the groups, bindSolution joins their partial solutions into one
 * solution; generateCluster must run before getGroups, isSameGroup, getGroupID or bindSolution,
 * since they read what it builds.
 */
package jvrp.metaheuristics.cma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jvrp.core.Address;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.util.PseudoRandom;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cluster {

    private static final Logger LOG = LoggerFactory.getLogger(Cluster.class.getName());
    private final Solution solu;
    private final int clusterID;
    /**
     * Routes per group, used only to size the group count; with 1 the count becomes min(numThread,
     * numRoutes).
     */
    private final int numGroupsInOneCluster = 1;
    private int numGroup;
    /**
     * Selects the grouping method in generateCluster; 0 selects random seeding.
     */
    private final int strategy = 0;
    private List<Group> groups;
    /**
     * Maps customer id to owning group id; filled by generateCluster.
     */
    private final Map<Integer, Integer> customerGroup;

    public Cluster(Solution solu, int clusterID, int numThread) {
        this.solu = solu;
        this.clusterID = clusterID;

        /* Number of groups is bounded by the thread count and the number of routes */
        int numRoutes = this.solu.numOfRoutes();
        // E.g. 8 threads and 5 routes give 5 groups, 4 threads and 10 routes give 4, and 0 routes
        // give 0, which is raised to 1 below. When the solution has routes, numGroup never exceeds
        // the route count, so seeding always finds enough routes.
        if (numThread > (numRoutes / numGroupsInOneCluster)) {
            numGroup = numRoutes / numGroupsInOneCluster;
        } else {
            numGroup = numThread;
        }
        if (numGroup <= 0) {
            numGroup = 1;
        }

        groups = new ArrayList<>();
        customerGroup = new HashMap<>();
    }

    private double[] findRouteCenter(Route route) {
        double[] center = new double[2];
        Problem prob = solu.getProblem();

        // The center is the mean customer coordinate; a route with no customers gives (0, 0).
        if (route.numOfCustomers() > 0) {
            for (int cID : route.getCustomerList()) {
                Address add = prob.getNode(cID).getAddress();
                center[0] += add.getX();
                center[1] += add.getY();
            }
            center[0] /= route.numOfCustomers();
            center[1] /= route.numOfCustomers();
        }

        return center;
    }

    private void findGroups1() {
        Problem prob = solu.getProblem();
        groups = new ArrayList<>();
        // With no routes, one group without routes is produced, and unrouted customers are not
        // assigned in this branch.
        if (numGroup <= 0 || solu.numOfRoutes() == 0) {
            Group group = new Group(solu, 0);
            for (int i = 0; i < solu.numOfRoutes(); i++) {
                Route route = solu.getRoute(i);
                group.addRoute(i, route.getCustomerList());
            }
            groups.add(group);
        } else {
            /* Random choice */
            int groupID = 0;
            int numRoutes = solu.numOfRoutes();
            List<Integer> candidate = new ArrayList<>();
            for (int i = 0; i < numRoutes; i++) {
                candidate.add(i);
            }

            // Each seed route is removed from candidate, so no route seeds two groups; remove gets
            // an int, which selects the by-index overload rather than removal by value.
            while (groups.size() < numGroup) {
                int rndIdx = PseudoRandom.randInt(0, candidate.size() - 1);
                int rID = candidate.get(rndIdx);
                candidate.remove(rndIdx);
                Group group = new Group(solu, groupID++);
                group.addRoute(rID, solu.getRoute(rID).getCustomerList());
                groups.add(group);
            }

            /* Find closest group */
            for (int rID : candidate) {
                double[] routeCenter = findRouteCenter(solu.getRoute(rID));
                double minDist = Double.MAX_VALUE;
                int minIdx = -1;
                for (int i = 0; i < numGroup; i++) {
                    double dist = groups.get(i).getDistance(routeCenter[0], routeCenter[1]);
                    if (minDist > dist) {
                        minDist = dist;
                        minIdx = i;
                    }
                }
                groups.get(minIdx).addRoute(rID, solu.getRoute(rID).getCustomerList());
            }

            /* Add customers */
            for (int cID : prob.getCustomers()) {
                List<Integer> pdIDs = Utils.getPickupDelivery(prob, cID);

                if (solu.getInfo(cID).getrID() == -1) {
                    double minDist = Double.MAX_VALUE;
                    int minIdx = -1;
                    for (int i = 0; i < numGroup; i++) {
                        double dist = 0;
                        if (pdIDs.size() > 1) {
                            dist += groups.get(i).getDistance(prob.getNode(pdIDs.get(0)));
                            dist += groups.get(i).getDistance(prob.getNode(pdIDs.get(1)));
                        } else {
                            dist += groups.get(i).getDistance(prob.getNode(pdIDs.get(0)));
                        }
                        if (minDist > dist) {
                            minDist = dist;
                            minIdx = i;
                        }
                    }
                    groups.get(minIdx).addCustomer(cID);
                    if (pdIDs.size() > 1) {
                        groups.get(minIdx).addCustomer(pdIDs.get(0));
                        groups.get(minIdx).addCustomer(pdIDs.get(1));
                    } else {
                        groups.get(minIdx).addCustomer(pdIDs.get(0));
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the point farthest from center by Euclidean distance; ties keep the
     * earliest, and an empty list gives -1.
     */
    private int findFarthest(double[] center, List<double[]> candidates) {
        int idx = -1;
        double maxDist = -1;
        for (int i = 0; i < candidates.size(); i++) {
            double[] can = candidates.get(i);
            double dist = Math.sqrt((center[0] - can[0]) * (center[0] - can[0])
                    + (center[1] - can[1]) * (center[1] - can[1]));
            if (maxDist < dist) {
                maxDist = dist;
                idx = i;
            }
        }
        return idx;
    }

    private void findGroups2() {
        Problem prob = solu.getProblem();
        groups = new ArrayList<>();
        if (numGroup <= 0 || solu.numOfRoutes() == 0) {
            Group group = new Group(solu, 0);
            for (int i = 0; i < solu.numOfRoutes(); i++) {
                Route route = solu.getRoute(i);
                group.addRoute(i, route.getCustomerList());
            }
            groups.add(group);
        } else {
            /* Random choice */
            int groupID = 0;
            // candidate and routeCenters are parallel lists, and every removal uses the same index
            // on both, so a route id and its center stay aligned.
            List<Integer> candidate = new ArrayList<>();
            List<double[]> routeCenters = new ArrayList<>();
            for (int rID = 0; rID < solu.getRouteList().size(); rID++) {
                candidate.add(rID);
                routeCenters.add(findRouteCenter(solu.getRoute(rID)));
            }
            /* Find the most distange route */
            int orgRID = candidate.get(PseudoRandom.randInt(0, candidate.size() - 1));
            int idx = findFarthest(routeCenters.get(orgRID), routeCenters);
            int firstRID = candidate.get(idx);

            Group group = new Group(solu, groupID++);
            group.addRoute(firstRID, solu.getRoute(firstRID).getCustomerList());
            groups.add(group);
            // center is taken once from the first group and never updated, so each later seed is
            // the remaining route farthest from that first centroid.
            double[] center = new double[]{group.getX(), group.getY()};

            candidate.remove(idx);
            routeCenters.remove(idx);

            while (groups.size() < numGroup) {
                idx = findFarthest(center, routeCenters);

                int rID = candidate.get(idx);

                Group nextGroup = new Group(solu, groupID++);
                nextGroup.addRoute(rID, solu.getRoute(rID).getCustomerList());
                groups.add(nextGroup);

                candidate.remove(idx);
                routeCenters.remove(idx);
            }

            /* Find closest group */
            for (int rID : candidate) {
                double minDist = Double.MAX_VALUE;
                int minIdx = -1;
                for (int i = 0; i < numGroup; i++) {
                    // indexOf maps the route id to its position in the parallel lists to fetch its
                    // stored center.
                    double dist = groups.get(i).getDistance(routeCenters.get(candidate.indexOf(rID))[0],
                            routeCenters.get(candidate.indexOf(rID))[1]);
                    if (minDist > dist) {
                        minDist = dist;
                        minIdx = i;
                    }
                }
                groups.get(minIdx).addRoute(rID, solu.getRoute(rID).getCustomerList());
            }

            /* Add customers */
            for (int cID : prob.getCustomers()) {
                List<Integer> pdIDs = Utils.getPickupDelivery(prob, cID);

                if (solu.getInfo(cID).getrID() == -1) {
                    double minDist = Double.MAX_VALUE;
                    int minIdx = -1;
                    for (int i = 0; i < numGroup; i++) {
                        double dist = 0;
                        if (pdIDs.size() > 1) {
                            dist += groups.get(i).getDistance(prob.getNode(pdIDs.get(0)));
                            dist += groups.get(i).getDistance(prob.getNode(pdIDs.get(1)));
                        } else {
                            dist += groups.get(i).getDistance(prob.getNode(pdIDs.get(0)));
                        }
                        if (minDist > dist) {
                            minDist = dist;
                            minIdx = i;
                        }
                    }
                    groups.get(minIdx).addCustomer(cID);
                    if (pdIDs.size() > 1) {
                        groups.get(minIdx).addCustomer(pdIDs.get(0));
                        groups.get(minIdx).addCustomer(pdIDs.get(1));
                    } else {
                        groups.get(minIdx).addCustomer(pdIDs.get(0));
                    }
                }
            }
        }
    }

    public void generateCluster() {
        // strategy is fixed at 0, so findGroups1 is the method called.
        if (strategy == 0) {
            findGroups1();
        } else {
            findGroups2();
        }
        // Each group cuts the solution down to its own routes. customerGroup then maps every
        // customer listed in a group, including unrouted ones, to that group's id; a customer
        // listed in several groups keeps the last group's id.
        for (Group group : groups) {
            group.generatePartialSolution();
            int groupID = group.getGroupID();
            for (int cID : group.getCustomerIDs()) {
                customerGroup.put(cID, groupID);
            }
        }
        for (Group group : groups) {
            group.setCluster(this);
        }
    }

    /**
     * Objects.equals treats two unmapped customers (both null) as the same group, and an unmapped
     * one as different from any mapped one.
     */
    public boolean isSameGroup(int cID1, int cID2) {
        return Objects.equals(customerGroup.get(cID1), customerGroup.get(cID2));
    }

    public int getNumGroup() {
        return numGroup;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * The routes of every other group are appended to group 0's own partial solution object, so
     * this call changes that group's partial solution; the merged solution is re-evaluated after
     * each group is appended.
     */
    public Solution bindSolution() {
        Solution bindSolu = groups.get(0).getPartialSolu();
        for (int i = 1; i < groups.size(); i++) {
            Solution nextSolu = groups.get(i).getPartialSolu();
            for (Route route : nextSolu.getRouteList()) {
                bindSolu.getRouteList().add(route);
            }
            bindSolu.getProblem().evaluate(bindSolu);
        }
        LOG.debug(String.format("best(#C, NV, TD) = (%d, %d, %.2f)",
                bindSolu.numOfCustomers(), bindSolu.numOfRoutes(), bindSolu.getObjectives().getDistance()));
        return bindSolu;
    }

    public Group getGroup(int gID) {
        return groups.get(gID);
    }

    /**
     * Unboxing a missing entry throws a NullPointerException, so cID must have been placed in a
     * group by generateCluster.
     */
    public int getGroupID(int cID) {
        return customerGroup.get(cID);
    }

    @Override
    public String toString() {
        String output = "Cluster(" + this.clusterID + "): ";
        for (Group g : groups) {
            output += g.toString() + " ";
        }
        output += "\n";
        return output;
    }

}
