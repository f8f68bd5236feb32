/*
 * Loads a JSON routing problem with Gson and turns it into a `Problem` and, optionally, a starting
 * `Solution`. The steps run in order. `readDom` fills `jsonInput`. `parseSettings` sets the
 * solution type and search options from the command. `parseProblem` builds vehicles, depot nodes
 * and customer nodes. `validateProblem` drops invalid nodes. `findMapService` loads travel costs.
 * `parseSolution` rebuilds a stored route plan. The parse steps all return early while `jsonInput`
 * is null. `nodeIndex` is shared across node creation, so nodes are numbered consecutively: two
 * per vehicle, then one per service, then two per shipment.
 */
package io.input;

import com.google.common.collect.Table;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.configuration.Constants;
import io.input.command.Command;
import io.input.problem.JsonAddress;
import io.input.problem.JsonInput;
import io.input.problem.JsonService;
import io.input.problem.JsonShipment;
import io.input.problem.JsonVehicle;
import io.input.problem.JsonVehicleType;
import io.output.solution.JsonAct;
import io.output.solution.JsonRoute;
import io.output.solution.JsonSolution;
import io.output.solution.RawAct;
import io.output.solution.RawRoute;
import io.output.solution.RawSolution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvrp.core.Address;
import jvrp.core.Node;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionType;
import jvrp.core.Vehicle;
import jvrp.core.VehicleType;
import jvrp.encodings.node.TimeWindowNode;
import jvrp.encodings.solutionType.PickupDeliverySolutionType;
import jvrp.encodings.solutionType.TimeWindowSolutionType;
import jvrp.util.Cost;
import jvrp.util.mapService.FastCostMatrix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadProblem {
	private static final Logger LOG = LoggerFactory.getLogger(ReadProblem.class.getName());

	private final String fileName; 
	private final Command cmd; 

	/**
	 * Stays null until `readDom` parses the file, and also stays null when the file is missing.
	 */
	private JsonInput jsonInput;	// json input file

	/**
	 * Addresses keyed by their JSON id, filled before any node is built so that nodes can resolve
	 * their locations from it.
	 */
	private Map<String, Address> AddressMap;
	private Map<String, VehicleType> vehicleTypeMap;
	/**
	 * Next free node index. Each created node takes the current value and advances it, so the
	 * value equals the number of nodes created so far.
	 */
	private int nodeIndex = 0;

	private final Problem problem; 
	private List<String> invalidJobIDList;
	
	private Solution solu;
	private int numVehs;
	private int loadLen;
	
	/**
	 * Leaves `cmd` and `problem` null, so only `readDom` and `writeStream` can be used with an
	 * instance built this way, as `main` does.
	 */
	public ReadProblem(String fileName) {
		this.fileName = fileName; 
		this.cmd = null; 
		jsonInput = null;

		AddressMap = new HashMap<>();
		vehicleTypeMap = new HashMap<>();

		this.problem = null; 
		this.invalidJobIDList = null;

		numVehs = 1;
		loadLen = 1;
	}

	public ReadProblem(Command cmd) {
		this.cmd = cmd;
		this.fileName = cmd.getInputFile(); 

		jsonInput = null;
		invalidJobIDList = null;
		nodeIndex = 0;

		AddressMap = new HashMap<>();
		vehicleTypeMap = new HashMap<>();

		problem = new Problem(); 
		// If the `Solution` constructor throws, the error is only logged and `solu` remains null.
		try {
			solu = new Solution(problem);
		} catch (ClassNotFoundException ex) {
			LOG.error("Create solution error!", ex);
		}

		numVehs = 1;
		loadLen = 1;
	}

	/**
	 * Parses the whole file into `jsonInput`. A missing file is logged and leaves `jsonInput`
	 * null, so every later step does nothing. Only `FileNotFoundException` is caught here; Gson
	 * parse errors propagate.
	 */
	public void readDom() {
		BufferedReader reader = null;
		
		try {
			File file = new File(fileName); 
			reader = new BufferedReader(new FileReader(file));
			Gson gson = new GsonBuilder().create(); 

			jsonInput = gson.fromJson(reader, JsonInput.class);
			// Gson returns null for a document that is empty, hence the guard before logging the
			// name.
			if (jsonInput != null) {
				LOG.info("Read problem: " + jsonInput.getName()); 
			}
		} catch (FileNotFoundException ex) {
			LOG.error("Read problem error!", ex);
		} finally {
			// Closing in `finally` releases the file handle even when parsing throws.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				LOG.error("read problem error!", ex);
			}
		}
		
	}

	/**
	 * Serializes `jsonInput` to TestSave.json in the working directory, rethrowing write failures
	 * as unchecked.
	 */
	private void writeStream() {
		Gson gson = new Gson();
		try (FileWriter writer = new FileWriter("TestSave.json")) {
			gson.toJson(jsonInput, writer);
		}
		catch(IOException ex){
			throw new UncheckedIOException(ex);
		}
	}

	/**
	* Parse problem settings
	*/
	public void parseSettings() { 

		if (jsonInput == null) {
			return;
		}
		
		// extract problem type
		problem.setDirectory(fileName); 
		problem.findProblemType(Constants.PROBLEM_TYPE);
		
		//set solution type
		SolutionType solutionType = new TimeWindowSolutionType(); 
		// Time windows are the default; when the time-window constraint is switched off, the
		// pickup-delivery solution type is used instead.
		if(!cmd.getParseConstraints().isTimeWindow()){
			solutionType = new PickupDeliverySolutionType(); 
		}
		problem.setSolutionType(solutionType);

		problem.getConfiguration().setNumThread(cmd.getNumThread());
		problem.getConfiguration().setConsolidation(cmd.getParseConstraints().isConsolidation());

		problem.getConfiguration().setCompareChoice(cmd.getReadConfiguration().getConfiguration().getCompareChoice()); 
		problem.getConfiguration().setNeighborSize(cmd.getReadConfiguration().getConfiguration().getNeighborSize()); 
	}
	
	public void parseProblem() {
		if (jsonInput == null) {
			return;
		}
		
		// extract fleet size
		numVehs = 1;
		// Any fleet size other than "INFINITE" keeps 1; this value is passed to every vehicle's
		// `convert`.
		if (jsonInput.getFleet_size().equals("INFINITE")) {
			numVehs = Integer.MAX_VALUE;
		}

		// extract load length 
		loadLen = 1;
		if (jsonInput.getVehicle_types() != null) {
			// Load length comes from the first vehicle type only, e.g. a capacity of [10, 5] gives
			// `loadLen` 2. Without vehicle types it stays 1.
			loadLen = jsonInput.getVehicle_types()[0].getCapacity().length;
		}
		problem.setLoadLen(loadLen);

		////////////////////////// addresses /////////////////////////////////
		// extract addresses
		for (JsonAddress address : jsonInput.getAddresses()) {
			// A repeated address id overwrites the earlier entry.
			AddressMap.put(address.getId(), address.convert());
		}

		////////////////////////// vehicle types /////////////////////////////
		// extract vehicle types
		if (jsonInput.getVehicle_types() != null) {
			for (JsonVehicleType vehicleType : jsonInput.getVehicle_types()) {
				vehicleTypeMap.put(vehicleType.getId(), vehicleType.convert(cmd.getParseConstraints().isCapacity()));
			}
		}

		/////////////////////////// vehicles ////////////////////////////////////////////////////
		double STD2DST = 0;
		int numRatios = 0;
		for (JsonVehicle veh : jsonInput.getVehicles()) {
			// Each vehicle owns two depot nodes: the start at the current index and the end at the
			// next one.
			TimeWindowNode startNode = veh.findStartNode(nodeIndex++, AddressMap, loadLen, cmd);
			problem.getNodes().put(startNode.getIdx(), startNode);
			problem.getDepots().add(startNode.getIdx());

			TimeWindowNode endNode;
			try {
				endNode = veh.findEndNode(nodeIndex, AddressMap, loadLen, cmd);
			} catch (Exception e) {
				endNode = veh.findStartNode(nodeIndex, AddressMap, loadLen, cmd);
			}
			nodeIndex++;
			problem.getNodes().put(endNode.getIdx(), endNode);
			problem.getDepots().add(endNode.getIdx());

			Vehicle vehicle = veh.convert(startNode.getIdx(), endNode.getIdx(), vehicleTypeMap, numVehs); 
			problem.getVehicles().put(vehicle.getId(), vehicle);
					
			// The ratio divides the summed time and waiting costs by the number of them that are
			// positive, times the distance cost. Example: time 0.02, waiting 0.01, distance 0.001
			// gives 0.03 / (2 × 0.001) = 15. With waiting 0 it gives 0.02 / 0.001 = 20. A vehicle
			// with no positive time cost or no positive distance cost adds nothing.
			VehicleType vehType = vehicleTypeMap.get(veh.getType_id());
			double distCost = vehType.getDistance_dependent_costs(); 
			double timeCost = vehType.getTime_dependent_costs() + vehType.getWaiting_time_dependent_costs();
			int count = 0; 
			if(vehType.getTime_dependent_costs()> 0){
				count++;
			}
			if(vehType.getWaiting_time_dependent_costs()> 0){
				count++; 
			}
			if(count > 0 && distCost > 0){
				STD2DST += timeCost/(count * distCost);
				numRatios++;
			}
		}
		
		// find the second2distance cost: the average of the vehicles' ratios
      	if(numRatios > 0){
      		STD2DST = STD2DST/numRatios; 
			problem.getConfiguration().setSecond2Meter(STD2DST);
      	}

		/////////// service nodes ///////////////////////////////////////
		TranslateAllowVehicle translateAllowVehicles = new TranslateAllowVehicle(problem);
		for (JsonService service : jsonInput.getServices()) {
			TimeWindowNode node = service.convert(nodeIndex++, AddressMap, cmd, translateAllowVehicles);
			problem.getNodes().put(node.getIdx(), node);
			problem.getCustomers().add(node.getIdx());
		}

		/////////// shipment nodes ///////////////////////////////////////
		for (JsonShipment shipment : jsonInput.getShipments()) {
			TimeWindowNode node;
			// A shipment yields its pickup node and then its delivery node at consecutive indices,
			// both listed as customers.
			node = shipment.findStartNode(nodeIndex++, AddressMap, cmd, translateAllowVehicles);
			problem.getNodes().put(node.getIdx(), node);
			problem.getCustomers().add(node.getIdx());

			node = shipment.findEndNode(nodeIndex++, AddressMap, cmd, translateAllowVehicles);
			problem.getNodes().put(node.getIdx(), node);
			problem.getCustomers().add(node.getIdx());
		}
		// Runs only once every node and vehicle exists.
		problem.updateAllowVehicle(); 
	}

	/**
	 * Stores the invalid job IDs for `getInvalidJobIDList`, then removes each invalid node from
	 * the node map and from either the depot list or the customer list.
	 */
	public void validateProblem() {
		// validate problem
		ValidateProblem validateProblem = new ValidateProblem(problem);
		invalidJobIDList = validateProblem.findInvalidJobID();

		// remove all invalid jobs ID
		List<Integer> invalidNodeIDList = validateProblem.findInvalidNodeID();
		for(Integer cID: invalidNodeIDList){
			problem.getNodes().remove(cID);
			if(problem.isDepot(cID)){
				problem.getDepots().remove(cID);
			}
			else{
				// Because `cID` is a boxed `Integer`, `List.remove(Object)` is chosen, removing
				// that node index by value rather than the element at that position.
				problem.getCustomers().remove(cID);
			}
		}

	}

	/**
	 * Delegates to `ReadCostMatrix` with the command's cost matrix file and the lowercased map
	 * service name from the configuration, then logs the elapsed seconds.
	 */
	public void findMapService() {
		// find the travel distance of problem
		long initTime = System.currentTimeMillis();
		String costMatrixFile = cmd.getCostMatrixFile();
		String mapServiceName = cmd.getReadConfiguration().getConfiguration().getMapService().toLowerCase(); 

		ReadCostMatrix readCostMatrix = new ReadCostMatrix(problem, costMatrixFile, mapServiceName); 
		readCostMatrix.read();

		double time = (System.currentTimeMillis() - initTime)/1000.0; 
		LOG.info("Read cost matrix {}s", time);
	}
	
	/**
	 * Converts each stored JSON solution into a `RawSolution` carrying its total cost and, per
	 * route, the vehicle id and ordered (job id, act type) pairs.
	 */
	private List<RawSolution> findRawSolution(){
		List<RawSolution> soluSet = new ArrayList<>(); 
		for(JsonSolution solution: jsonInput.getSolutions()){
			RawSolution rawSolu = new RawSolution(); 
			double totalCost = solution.getCosts();
			rawSolu.setTotalCost(totalCost);
			JsonRoute[] routeListNode = solution.getRoutes();
			for(JsonRoute routeNode : routeListNode){
				String vehID = routeNode.getVehicle_id();
				JsonAct[] actListNode = routeNode.getAct();
				List<RawAct> actList = new ArrayList<>(); 
				for(JsonAct actNode: actListNode){
					String type = actNode.getType(); 
					String jobid = actNode.getJob_id(); 
					actList.add(new RawAct(jobid, type)); 
				}
				RawRoute rawRoute = new RawRoute(vehID, actList); 
				rawRoute.checkPairJobs(); 
				rawSolu.addRoute(rawRoute);
			}
			soluSet.add(rawSolu);
		}
		return soluSet; 
	}
	
	/**
	 * First pass: maps each act to a customer node index by a linear scan matching both job id and
	 * job type. Acts with no match, such as jobs removed by validation, get -1. Second pass: a
	 * matched delivery whose job's pickup appears earlier in the same route without a node is
	 * restricted to this route's vehicle. Example: acts [pickup J1 → -1, delivery J1 → 7] set node
	 * 7's allowed vehicles to just the route's vehicle.
	 */
	private void findCustomerID(RawRoute rawRoute){
		
		for(int i=0; i<rawRoute.numActs(); i++){
			RawAct rawAct = rawRoute.get(i); 
			String jobid = rawAct.getJobId();
			String type = rawAct.getType(); 
			
			int cID = -1;
			List<Integer> customerIDs = problem.getCustomers(); 
			for(int idx : customerIDs){
				Node node = problem.getNode(idx);
				String node_jobid = node.getJobId(); 
				String node_type = node.getJobType(); 
				
				if(node_jobid.equals(jobid) && node_type.equals(type)){
					cID = idx;
					break; 
				}
			}
			rawAct.setCustomerID(cID);
		}
		
		// update allow vehicle list for node
		for(int i=0; i<rawRoute.numActs(); i++){
			RawAct rawAct = rawRoute.get(i);
			String jobid = rawAct.getJobId();
			String type = rawAct.getType();
			int cID = rawAct.getCustomerID(); 
			// only delivery point
			if(cID == -1 || !type.equals("delivery")){
				continue;
			}
			for(int j=0; j<i; j++){
				RawAct prevRawAct = rawRoute.get(j);
				String prevJobid = prevRawAct.getJobId();
				String prevType = prevRawAct.getType(); 
				int prevCID = prevRawAct.getCustomerID();
				if(jobid.equals(prevJobid)
				&& prevType.equals("pickup") && prevCID == -1){
					String vID = rawRoute.getVehID();
					List<String> newAllowedVehID = new ArrayList<>();
					newAllowedVehID.add(vID);
					problem.getNode(cID).setAllowVehID(newAllowedVehID);
				}
			}
		}

	}
	
	/**
	 * Does nothing unless the input holds solutions and `cmd.getDvrp()` is non-negative. An
	 * out-of-range `soluID` selects the cheapest stored solution. Example: costs [120, 95, 110]
	 * with `soluID` -1 picks 1; because the comparison is strict, ties keep the earliest.
	 */
	public void parseSolution(int soluID) {
		if(jsonInput == null || jsonInput.getSolutions() == null || cmd.getDvrp() < 0){
			return;
		}
		
		List<RawSolution> rawSoluSet = findRawSolution(); 
		if(rawSoluSet.isEmpty()){
			return;
		}
		
		if(soluID < 0 || soluID >= rawSoluSet.size()){
			double minTotalCost = Double.POSITIVE_INFINITY; 
			for(int i=0; i<rawSoluSet.size(); i++){
				double totalCost = rawSoluSet.get(i).getTotalCost();
				if(minTotalCost > totalCost){
					minTotalCost = totalCost; 
					soluID = i;
				}
			}
		}
		RawSolution rawSolu = rawSoluSet.get(soluID);
		
		// Acts without a matched node are dropped, and a route left with no customers is not added
		// to the solution.
		for(int i=0; i<rawSolu.numRoutes(); i++){
			List<Integer> routeList = new ArrayList<>();
			RawRoute rawRoute = rawSolu.get(i);
			String vID = rawRoute.getVehID();
			findCustomerID(rawRoute);
			for(int j=0; j<rawRoute.numActs(); j++){
				RawAct rawAct = rawRoute.get(j);
				int cID = rawAct.getCustomerID();
				if(cID != -1){
					routeList.add(cID);
				}
			}
			if(routeList.size()>0){
				Route route = new Route(routeList, problem.getVehicle(vID), null); 
				solu.getRouteList().add(route);
			}
		}
		
		// print log
		if(problem.getCustomers().size() != solu.numOfCustomers()){
			int numCustInSolu = 0; 
			List<Integer> oldOrders = new ArrayList<>();
			List<Integer> newOrders = new ArrayList<>(); 
			List<Integer> custIds = new ArrayList<>(problem.getCustomers());
			String oldOrdersStr = "";
			String newOrdersStr = " "; 
			for(Route route: solu.getRouteList()){
				numCustInSolu += route.numOfCustomers();
				oldOrdersStr += "   ";
				for(int cID: route.getCustomerList()){
					oldOrders.add(cID);
					oldOrdersStr += cID + " ";
				}
				oldOrdersStr += "\n";
			}
			
			for(int cID: custIds){
				if(!oldOrders.contains(cID)){
					newOrders.add(cID);
					newOrdersStr += cID + " ";
				}
			}
			newOrdersStr += "\n";
			LOG.info("DVRP: Read solution " + soluID);
			LOG.debug("DVRP: {} unfill Order Ids in the current Solution: {}", numCustInSolu, oldOrdersStr);
			LOG.debug("DVRP: unfill Order Ids from new problem: {}", newOrdersStr);	
		}
		return;
	}

	public List<String> getInvalidJobIDList(){
		return invalidJobIDList; 
	}
	
	public Solution getSolution(){
		return solu; 
	}

	public Problem getProblem() {
		return problem; 
	}
	
	/**
	 * Fetches the cost matrix twice from the map service, once over each of two endpoints. It logs
	 * each ordered pair of distinct nodes whose distance or time differs by more than 0.001, using
	 * the nodes' coordinates.
	 */
	public void compareHttpAndHttps(){
		String httpURL = "http://map-service.example:80/map/distance_matrix";
		FastCostMatrix fastCostMatrixHttp = new FastCostMatrix(problem, httpURL); 
		fastCostMatrixHttp.queryMatrixFromWebService();
		Table<Integer, Integer, Cost> costMatrixHttp = fastCostMatrixHttp.getCostMatrix(); 
		
		String httpsURL = "https://map-service.example:443/map/distance_matrix";
		FastCostMatrix fastCostMatrixHttps = new FastCostMatrix(problem, httpsURL); 
		fastCostMatrixHttps.queryMatrixFromWebService();
		Table<Integer, Integer, Cost> costMatrixHttps = fastCostMatrixHttps.getCostMatrix(); 
		
		List<Integer> nodeIDList = new ArrayList<>(problem.getNodes().keySet());
		for(int cID1: nodeIDList){
			for(int cID2: nodeIDList){
				if(cID1 == cID2){
					continue;
				}
				Address address1 = problem.getNode(cID1).getAddress();
				Address address2 = problem.getNode(cID2).getAddress();
				Cost cost1 = costMatrixHttp.get(cID1, cID2);
				Cost cost2 = costMatrixHttps.get(cID1, cID2);
				if(Math.abs(cost1.getDistance() - cost2.getDistance()) > 0.001){
					LOG.error("Distance not same cIDs ({}, {}) - ({}, {}):  {} != {}", 
							address1.getX(), address1.getY(), address2.getX(), address2.getY(), cost1.getDistance(), cost2.getDistance());
				}
				if(Math.abs(cost1.getTime() - cost2.getTime()) > 0.001){
					LOG.error("Time not same cIDs ({}, {}) - ({}, {}):  {} != {}", 
							address1.getX(), address1.getY(), address2.getX(), address2.getY(), cost1.getTime(), cost2.getTime());
				}
				
			}
		}
	}
	
	/**
	 * Times reading TEST.json and writing it back through `writeStream`, logging both durations at
	 * debug level.
	 */
	public static void main(String[] args) {
		ReadProblem readJsonInput = new ReadProblem("TEST.json");

		long ti = System.currentTimeMillis();
		LOG.debug("Start reading in stream mode: " + ti);
		readJsonInput.readDom();
		long tf = System.currentTimeMillis();
		LOG.debug("Finish. Total time: " + (tf - ti));

		ti = System.currentTimeMillis();
		LOG.debug("Start writing TEST.json in DOM mode: " + ti);
		readJsonInput.writeStream();
		tf = System.currentTimeMillis();
		LOG.debug("Finish. Total time: " + (tf - ti));
	}
}
