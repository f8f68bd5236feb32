/*
 * Applies one of two local-search moves to a pair of customers: Flip when both lie on the same
 * route, SwapEndCustomers otherwise. evaluate picks the sub-operator, records the choice in
 * moveType and copies that operator's savings into this one's fields. move then replays the
 * recorded choice, so it must follow evaluate for the same customers. execute calls them in that
 * order.
 */
package jvrp.operators.localSearch;

import java.util.HashMap;

import jvrp.core.Info;
import jvrp.core.Solution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoOptCustomers extends LocalSearch {

	private static final Logger LOG = LoggerFactory.getLogger(TwoOptCustomers.class.getName());
	private Flip flip;
	private SwapEndCustomers swapEndCustomers;
	/**
	 * Set by evaluate; move treats any value other than "Flip" as SwapEndCustomers, including the
	 * initial "noname".
	 */
	private String moveType;
	
	public TwoOptCustomers(HashMap<String,Object> parameters){
		super(parameters);
		this.name = "TwoOptCustomers";
		this.flip = new Flip(null);
		this.swapEndCustomers = new SwapEndCustomers(null);
		this.moveType = "noname";
	}

	@Override
	protected boolean evaluateAllowVehicle(Solution solu,int[] cIDs) {
		return true;
	}

	@Override
	protected boolean evaluatePickupDeliverySequence(Solution solu,
			int[] cIDs) {
		return true;
	}

	@Override
	protected boolean evaluatePickupDelivery(Solution solu,int[] cIDs) {
		return true;
	}

	@Override
	protected boolean evaluateTW(Solution solu,int[] cIDs) {
		return true;
	}

	@Override
	public boolean evaluate(Solution solu,int[] cIDs) {
		// Only the first two IDs are read; comparing their route IDs picks the move type.
		int u = cIDs[0],i=cIDs[1];
		Info u_aux = solu.getInfo(u);
		Info i_aux = solu.getInfo(i);
		int u_rID = u_aux.getrID(), i_rID = i_aux.getrID();

		if(u_rID==i_rID){
			this.moveType = "Flip";
			// On rejection the saving fields keep their earlier values and only moveType changes.
			if(this.flip.evaluate(solu, cIDs)){
				this.distSaving = this.flip.getDistSaving();
				this.numVehicleSaving = this.flip.getNumVehicleSaving();
				this.numCustomerSaving = this.flip.getNumCustomerSaving();
				this.waitingTimeSaving = this.flip.getWaitingTimeSaving();
				this.delayTimeSaving = this.flip.getDelayTimeSaving();
				this.penaltyTWSaving = this.flip.getPenaltyTWSaving();
				this.penaltyLoadSaving = this.flip.getPenaltyLoadSaving();
				this.timeSaving = this.flip.getTimeSaving();
			}
			else{
				return false;
			}
		}
		else{
			this.moveType = "SwapEndCustomers";
			if(this.swapEndCustomers.evaluate(solu, cIDs)){
				this.distSaving = this.swapEndCustomers.getDistSaving();
				this.numVehicleSaving = this.swapEndCustomers.getNumVehicleSaving();
				this.numCustomerSaving = this.swapEndCustomers.getNumCustomerSaving();
				this.waitingTimeSaving = this.swapEndCustomers.getWaitingTimeSaving();
				this.delayTimeSaving = this.swapEndCustomers.getDelayTimeSaving();
				this.penaltyTWSaving = this.swapEndCustomers.getPenaltyTWSaving();
				this.penaltyLoadSaving = this.swapEndCustomers.getPenaltyLoadSaving();
				this.timeSaving = this.swapEndCustomers.getTimeSaving();
			}
			else{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void movePickupDelivery(Solution solu,int[] cIDs) {
	}

	@Override
	protected void moveTW(Solution solu, int[] cIDs) {
	}

	@Override
	public void move(Solution solu,int[] cIDs) {
		// Relies on moveType from the most recent evaluate call.
		if("Flip".equals(this.moveType)){
			this.flip.move(solu, cIDs);
		}
		else{
			this.swapEndCustomers.move(solu, cIDs);
		}
	}

	@Override
	public Object execute(Object obj) {
		Object[] paras = (Object[])obj;
		Solution solu = (Solution)paras[0];
		int[] cIDs = (int[])paras[1];
		// A wrong length is only logged and evaluation still runs, so fewer than two IDs throws
		// ArrayIndexOutOfBoundsException in evaluate.
		if(cIDs.length!=2){
			LOG.error("Must have 2 customers in LocalSearch {}", this.name);
		}
		if(evaluate(solu,cIDs)){
			this.move(solu, cIDs);	
		}
		// Returns true whether or not a move was applied.
		return true;
	}

}
