/*
 * Runs a fixed list of checks over a routing problem and collects the ids of nodes that fail them.
 * validate hands the whole problem to each check, while the two find methods test every node
 * against every check, using the problem given to the constructor rather than validate's argument.
 */
package io.input;

import io.error.AddressError;
import io.error.Error;
import io.error.TimeWindowError;

import java.util.ArrayList;
import java.util.List;

import jvrp.core.Node;
import jvrp.core.Problem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateProblem {
	private static final Logger LOG = LoggerFactory.getLogger(ValidateProblem.class.getName());
	private final Problem problem; 
	private final List<Error> errorList; 
	
	public ValidateProblem(Problem problem){
		this.problem = problem; 
		this.errorList = new ArrayList<>(); 
		errorList.add(new AddressError()); 
		errorList.add(new TimeWindowError());
	}
	
	public void validate(Problem problem){
		for(Error error: errorList){
			error.checkProblem(problem);
		}
	}
	
	public List<String> findInvalidJobID(){
		List<String> invalidList = new ArrayList<>(); 
		for(Error error: errorList){
			for(int cID: problem.getNodes().keySet()){ 
				Node node = problem.getNode(cID);
				// A true result means the node passes this check, so only nodes returning false
				// are recorded.
				if(error.checkNode(node)){ 
					continue;
				}
				String id = node.getJobId();
				// The linear contains check keeps one entry per id even when a node fails several
				// checks, in first-found order.
				if(!invalidList.contains(id)){
					invalidList.add(id);
				}
			}
		}
		return invalidList;
	}
	
	public List<Integer> findInvalidNodeID(){
		List<Integer> invalidList = new ArrayList<>(); 
		for(Error error: errorList){
			for(int cID: problem.getNodes().keySet()){ 
				Node node = problem.getNode(cID);
				if(error.checkNode(node)){ 
					continue;
				}
				List<Integer> idList = new ArrayList<>(); 
				idList.add(node.getIdx());
				
				// A failing shipment node also reports its pickup and delivery partners, so both
				// ends can be dropped together.
				if("shipment".equals(node.getJobProp())){
					idList.add(node.getPickupAt());
					idList.add(node.getDeliveryTo());
				}
				for(int id: idList){
					if(!invalidList.contains(id)){
						invalidList.add(id);
					}
				}
			}
		}
		return invalidList;
	}
	
	
}
