/*
 * Turns a job's list of vehicle specifiers into allowed vehicle IDs from a snapshot of the
 * problem's fleet taken at construction. A plain entry adds that vehicle, "@T" adds every vehicle
 * of type T, "#@T" removes type T's vehicles, and "#V" removes vehicle V. All inclusions are
 * applied before any exclusion, so an exclusion always wins. If every entry is an exclusion, the
 * list starts from the full fleet; null or empty input returns the full fleet.
 */
package io.input;

import java.util.ArrayList;
import java.util.List;

import jvrp.core.Problem;
import jvrp.core.Vehicle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Translate the list of vehicle described in string format to list of allow vehicle ID

public class TranslateAllowVehicle {
	private static final Logger LOG = LoggerFactory.getLogger(TranslateAllowVehicle.class.getName());
	
	private final List<Vehicle> vehiclePool;
	private final List<String> allVehicles;
	/**
	 * Result under construction. `translate` assigns a fresh list on each call, so a previously
	 * returned list is not altered by later calls.
	 */
	private List<String> allowVehs;
	
	public TranslateAllowVehicle(Problem problem) {
		this.vehiclePool = new ArrayList<>(problem.getVehicles().values());
		allVehicles = findAllVehicles();
	}
	
	/**
	 * Appends elements of `list2` missing from `list1`, keeping `list1`'s order and adding no
	 * duplicates.
	 */
	private void unionList(List<String> list1, List<String> list2) {
		for (String element2 : list2) {
			if (!list1.contains(element2)) {
				list1.add(element2);
			}
		}
	}
	
	private void exclusiveList(List<String> list1, List<String> list2) {
		for (String element2 : list2) {
			if (list1.contains(element2)) {
				list1.remove(element2);
			}
		}
	}
	
	private List<String> findAllVehicles(){
		List<String> vehicles = new ArrayList<>();
		for(Vehicle veh: vehiclePool){
			vehicles.add(veh.getId());
		}
		return vehicles;
	}
	
	private List<String> findVehiclesWithType(String vehType) {
		List<String> vehicles = new ArrayList<>();
		for (Vehicle veh : vehiclePool) {
			if (veh.getVehicleType().getId().equals(vehType)) {
				vehicles.add(veh.getId());
			}
		}
		return vehicles;
	}
	
	private void includeVehicleTypes(List<String> input) {
		for (String element : input) {
			if (element.startsWith("@")) {
				List<String> candidate = findVehiclesWithType(element.substring(1));
				unionList(allowVehs, candidate);
			}
		}
	}
	
	private void excludeVehicleTypes(List<String> input) {
		List<String> removeVehicles = new ArrayList<>();
		for (String element : input) {
			if (element.startsWith("#@")) {
				List<String> candidate = findVehiclesWithType(element.substring(2));
				unionList(removeVehicles, candidate);
			}
		}
		if (removeVehicles.isEmpty()) {
			return;
		}
		exclusiveList(allowVehs, removeVehicles);
	}

	private void includeVehicles(List<String> input) {
		for (String element : input) {
			// Entries without an '@' or '#' prefix are vehicle IDs and are added even if no such
			// vehicle is in the pool.
			if (!element.startsWith("@") && !element.startsWith("#")) {
				if (!allowVehs.contains(element)) {
					allowVehs.add(element);
				}
			}
		}
	}
	
	private void excludeVehicles(List<String> input) {
		List<String> removeVehicles = new ArrayList<>();
		for (String element : input) {
			// Only entries starting with '#' but not "#@"; the vehicle id is the text after '#'.
			if (!element.startsWith("@") && !element.startsWith("#@")
					&& element.startsWith("#")) {
				String veh = element.substring(1);
				if (!removeVehicles.contains(veh)) {
					removeVehicles.add(veh);
				}
			}
		}
		if (removeVehicles.isEmpty()) {
			return;
		}
		exclusiveList(allowVehs, removeVehicles);
	}
	
	public List<String> translate(String[] input){
		allowVehs = new ArrayList<>();
		
		List<String> inputList = new ArrayList<>(); 
		if(input != null){
			//skip empty entries and remove space characters
			for(String element: input){
				// Spaces inside an entry are stripped too, e.g. " # V1 " becomes "#V1", and
				// entries left empty are skipped.
				element = element.replace(" ", "");
				if(element.isEmpty()){
					continue;
				}
				inputList.add(element);
			}
		}
		if (inputList.isEmpty()) {
			// Each such call returns the same `allVehicles` instance.
			return allVehicles;
		}
		
		// only exclusions: they exclude from all vehicles
		if (inputList.stream().allMatch(element -> element.startsWith("#"))) {
			allowVehs = findAllVehicles();
		}
		// deal with vehicle type include @
		includeVehicleTypes(inputList); 
		includeVehicles(inputList);
		// deal with vehicle type exclude #@
		excludeVehicleTypes(inputList); 
		excludeVehicles(inputList);
		
		return allowVehs;
	}
	
	
}
