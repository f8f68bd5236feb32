/*
 * Holds a routing problem: nodes keyed by id, depot and customer id lists, vehicles in insertion
 * order, a from-to cost table and per-customer neighbour lists. The loading constructor reads the
 * XML file into vehicles, depot nodes and customer nodes. It then picks the solution and problem
 * types and the map service, and gives nodes without a vehicle list every vehicle. Last, it
 * fetches costs and builds neighbours. That order matters, because updateProperty needs the nodes
 * and the map service, and updateNeighbor needs the costs. Distance and time lookups give 0 for a
 * node to itself, for negative ids and for pairs missing from the table.
 */
package jvrp.core;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.solutionType.PickupDeliverySolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.problem.CVRPPD;
import jvrp.problem.CVRPPDTW;
import jvrp.util.Constants;
import jvrp.util.Cost;
import jvrp.util.mapService.Euclidean;
import jvrp.util.mapService.GoogleMap;
import jvrp.util.mapService.MapService;
import jvrp.util.mapService.OSM;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The problem: depots and customers, vehicles, costs between the nodes,
 * neighbour lists, the solution type and the problem type.
 */
public class Problem {
    private static final Logger LOG = LoggerFactory.getLogger(Problem.class.getName());

    private String directory;
    private final Map<Integer, Node> nodes = new HashMap<>();
    private final List<Integer> depots = new ArrayList<>();
    private final List<Integer> customers = new ArrayList<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> neighbors = new HashMap<>();
    private final ProblemConfiguration configuration = new ProblemConfiguration();
    /**
     * Keyed by (from id, to id). A pair that is absent reads as distance and time 0 through
     * getDistance and getTime.
     */
    private Table<Integer, Integer, Cost> costMatrix = HashBasedTable.create();
    private MapService mapService;
    private SolutionType solutionType;
    private Object problemType;
    /**
     * Length of every load array the loader creates; the loading constructor always reads with the
     * default of 1, matching the one-element capacity.
     */
    private int loadLen = 1;
    private double maxRouteLength = Double.MAX_VALUE;

    public Problem() {
    }

    public Problem(String directory) {
        this(directory, Constants.solutionType.TimeWindow);
    }

    public Problem(String directory, Constants.solutionType solutionType) {
        this(directory, Constants.mapType.Euclidean, solutionType);
    }

    /**
     * Loads a Solomon instance in the XML format of VRP-REP: one node per
     * depot (type 0) and customer (type 1), one vehicle per vehicle profile
     * and one delivery request per customer.
     */
    public Problem(String directory, Constants.mapType mapType, Constants.solutionType solutionType) {
        setDirectory(directory);
        readBenchmark(directory);

        if (solutionType == Constants.solutionType.PickupDelivery) {
            setSolutionType(new PickupDeliverySolutionType());
        } else {
            setSolutionType(new TimeWindowSolutionType());
        }
        // as ReadProblem: the operators check the load of deliveries only for pickup-delivery types
        findProblemType(Constants.problemType.CVRPPDTW.name());

        if (mapType == Constants.mapType.GoogleMap) {
            setMapService(new GoogleMap());
        } else if (mapType == Constants.mapType.OSM) {
            setMapService(new OSM());
        } else {
            setMapService(new Euclidean());
        }
        updateAllowVehicle();
        updateProperty();
    }

    /**
     * Vehicle profiles are read before nodes because each depot's due time comes from the profiles
     * that start or end there.
     */
    private void readBenchmark(String directory) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(directory)).getDocumentElement();

            // vehicles; the depots are open from 0 to the vehicles' max travel time
            Map<Integer, Double> depotDueTime = new HashMap<>();
            NodeList list = root.getElementsByTagName("vehicle_profile");
            for (int i = 0; i < list.getLength(); i++) {
                Element profile = (Element) list.item(i);
                // A profile without departure or arrival node gets id -1.
                int startID = (int) number(profile, "departure_node", -1);
                int endID = (int) number(profile, "arrival_node", -1);
                double[] capacity = {number(profile, "capacity", Double.MAX_VALUE)};
                // The number attribute is the fleet size of this profile, defaulting to 1 when
                // absent.
                int numVehs = profile.hasAttribute("number") ? Integer.parseInt(profile.getAttribute("number")) : 1;
                // When several profiles share a depot, the last profile read sets its due time.
                depotDueTime.put(startID, number(profile, "max_travel_time", Double.MAX_VALUE));
                depotDueTime.put(endID, number(profile, "max_travel_time", Double.MAX_VALUE));
                // Vehicle ids are the profile's position as a string, "0", "1" and so on, so they
                // follow document order.
                Vehicle vehicle = new Vehicle(String.valueOf(i), capacity, startID, endID, endID, numVehs);
                vehicles.put(vehicle.getId(), vehicle);
            }

            // Addresses of all nodes are kept here so that the request loop can attach them to
            // customers by node id.
            Map<Integer, Address> addresses = new HashMap<>();
            list = root.getElementsByTagName("node");
            for (int i = 0; i < list.getLength(); i++) {
                Element node = (Element) list.item(i);
                int id = Integer.parseInt(node.getAttribute("id"));
                // The node id string becomes the address's first field; missing cx or cy read as
                // 0.
                Address address = new Address(node.getAttribute("id"), null, number(node, "cx", 0), number(node, "cy", 0));
                addresses.put(id, address);
                // Only type "0" nodes become nodes here, each with the time window [0, due time];
                // customers are created only from requests.
                if ("0".equals(node.getAttribute("type"))) {
                    nodes.put(id, new TimeWindowNode(id, address, new double[loadLen], new double[loadLen],
                            new double[]{0}, new double[]{depotDueTime.getOrDefault(id, Double.MAX_VALUE)}, 0));
                    depots.add(id);
                }
            }

            // customers: one delivery per request
            list = root.getElementsByTagName("request");
            for (int i = 0; i < list.getLength(); i++) {
                Element request = (Element) list.item(i);
                int id = Integer.parseInt(request.getAttribute("node"));
                // Quantity, start, end and service_time come from the request's children,
                // defaulting to 0, 0, Double.MAX_VALUE and 0 when absent.
                TimeWindowNode node = new TimeWindowNode(id, addresses.get(id), new double[loadLen],
                        new double[]{number(request, "quantity", 0)},
                        new double[]{number(request, "start", 0)}, new double[]{number(request, "end", Double.MAX_VALUE)},
                        number(request, "service_time", 0), -1, id, 0, null);
                node.setJobId(request.getAttribute("id"));
                node.setJobType("delivery");
                node.setJobProp("service");
                // A second request for the same node replaces the first node in the map, while its
                // id is added to customers again.
                nodes.put(id, node);
                customers.add(id);
            }
        } catch (Exception ex) {
            // Any parse failure or bad number, such as a non-numeric id, is rethrown with the file
            // path as IllegalArgumentException.
            throw new IllegalArgumentException("Read benchmark error! " + directory, ex);
        }
    }

    /**
     * The number in the first element named tag under element, or defaultValue.
     */
    private static double number(Element element, String tag, double defaultValue) {
        // getElementsByTagName searches all descendants, not just direct children, and the first
        // match in document order wins.
        NodeList list = element.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return defaultValue;
        }
        // Surrounding whitespace is trimmed; text that is not a number throws
        // NumberFormatException.
        return Double.parseDouble(list.item(0).getTextContent().trim());
    }

    public ProblemConfiguration getConfiguration() {
        return configuration;
    }

    public SolutionType getSolutionType() {
        return solutionType;
    }

    public void setSolutionType(SolutionType solutionType) {
        this.solutionType = solutionType;
    }

    public Object getProblemType() {
        return problemType;
    }

    public void findProblemType(String problemTypeName) {
        // An unknown name throws IllegalArgumentException from valueOf.
        Constants.problemType type = Constants.problemType.valueOf(problemTypeName);
        if (type == Constants.problemType.CVRPPD) {
            problemType = new CVRPPD();
        } else if (type == Constants.problemType.CVRPPDTW) {
            problemType = new CVRPPDTW();
        } else {
            // Other types store the enum constant itself, so problemType can hold a marker object
            // or an enum, and callers must check which one it is.
            problemType = type;
        }
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getLoadLen() {
        return loadLen;
    }

    public void setLoadLen(int loadLen) {
        this.loadLen = loadLen;
    }

    public Map<Integer, Node> getNodes() {
        return nodes;
    }

    public Node getNode(int id) {
        return nodes.get(id);
    }

    public List<Integer> getDepots() {
        return depots;
    }

    public List<Integer> getCustomers() {
        return customers;
    }

    public boolean isDepot(int id) {
        return depots.contains(id);
    }

    public Map<String, Vehicle> getVehicles() {
        return vehicles;
    }

    public Vehicle getVehicle(String vID) {
        return vehicles.get(vID);
    }

    public boolean matchVehicle(int cID, String vID) {
        Node node = nodes.get(cID);
        // An unknown customer id gives false rather than an exception.
        return node != null && node.getAllowVehID().contains(vID);
    }

    /**
     * A node without a list of allowed vehicles may take every vehicle.
     */
    public void updateAllowVehicle() {
        // Must run after the vehicles are loaded; each node gets its own list of the vehicle ids
        // known at that moment, and nodes that already have a list keep it.
        for (Node node : nodes.values()) {
            if (node.getAllowVehID() == null) {
                node.setAllowVehID(new ArrayList<>(vehicles.keySet()));
            }
        }
    }

    public double getDistance(int cID1, int cID2) {
        Cost cost = findCost(cID1, cID2);
        return cost == null ? 0.0 : cost.getDistance();
    }

    public double getTime(int cID1, int cID2) {
        Cost cost = findCost(cID1, cID2);
        return cost == null ? 0.0 : cost.getTime();
    }

    private Cost findCost(int cID1, int cID2) {
        // A node to itself and negative ids such as -1 have no cost entry, so getDistance and
        // getTime return 0 for them.
        if (cID1 == cID2 || cID1 < 0 || cID2 < 0) {
            return null;
        }
        return costMatrix.get(cID1, cID2);
    }

    public double getMaxRouteLength() {
        return maxRouteLength;
    }

    public void setCostMatrix(Table<Integer, Integer, Cost> costMatrix) {
        this.costMatrix = costMatrix;
    }

    public MapService getMapService() {
        return mapService;
    }

    public void setMapService(MapService mapService) {
        this.mapService = mapService;
    }

    /**
     * Computes the costs between all nodes with the map service, then the
     * neighbour lists.
     */
    public void updateProperty() {
        // Replaces the whole cost table and then rebuilds the neighbours, so both reflect the
        // current nodes and map service.
        setCostMatrix(mapService.getCostMatrix(this));
        updateNeighbor();
    }

    /**
     * For each customer, the nearest other customers, at most neighborSize.
     */
    public void updateNeighbor() {
        neighbors.clear();
        // The list size is capped at the number of other customers: 5 customers with neighborSize
        // 10 gives 4. With one customer, -1 becomes 0 at the subList call below.
        int size = Math.min(configuration.getNeighborSize(), customers.size() - 1);
        for (int cID : customers) {
            List<Integer> others = new ArrayList<>(customers);
            others.remove(Integer.valueOf(cID));
            // Sorts by distance from cID; List.sort is stable, so ties keep the order of the
            // customers list.
            others.sort(Comparator.comparingDouble(other -> getDistance(cID, other)));
            // The sublist is copied, so each neighbour list is independent of the sorted working
            // list.
            neighbors.put(cID, new ArrayList<>(others.subList(0, Math.max(size, 0))));
        }
    }

    public Map<Integer, List<Integer>> getNeighbors() {
        return neighbors;
    }

    public List<Integer> getNeighbors(int cID) {
        return neighbors.get(cID);
    }

    public boolean evaluate(Solution solu) {
        return solutionType.evaluate(solu);
    }
}
