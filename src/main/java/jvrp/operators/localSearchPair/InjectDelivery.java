/*
 * Inserts the delivery of a pickup-delivery pair into the route that already holds its pickup, by
 * trying an InjectAft after each customer from the pickup onward. evaluate picks the anchor
 * customer and copies the chosen insertion's savings into the inherited fields. move then applies
 * that insertion from the stored delivery and anchor ids. reverse ejects the delivery again, but
 * only if move ran after the latest evaluate. Because state passes between these calls, evaluate
 * must run on the same solution just before move or reverse.
 */
package jvrp.operators.localSearchPair;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.operators.localSearch.Eject;
import jvrp.operators.localSearch.InjectAft;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectDelivery extends LocalSearchPair
{
    private static final Logger LOG = LoggerFactory.getLogger(InjectDelivery.class.getName());
    /**
     * When true, evaluate takes the first feasible anchor; when false, it scans all candidates and
     * keeps the one with the lowest Utils.getCost.
     */
    private boolean firstMove;
    private final InjectAft injectAft;

    private boolean flag;
    /**
     * Delivery id and chosen anchor id, written by evaluate and read by move and reverse.
     */
    private int cID2, cID3;
    private boolean flagMove;

    private final Eject eject;

    public InjectDelivery(HashMap<String, Object> parameters)
    {
        super(parameters);
        this.firstMove = true; 
        this.name = "InjectDelivery";
        this.injectAft = new InjectAft(null);
        this.eject = new Eject(null);
    }

    @Override
    public boolean evaluate(Solution solu, int [] cIDs)
    {
    	// Cleared first so that reverse does nothing when evaluate is not followed by a successful
    	// move.
    	flagMove = false;

        List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cIDs[0]);
        if (pdIDs1.size() <= 1) return false;
        // The first id returned is used as the pickup and the second as the delivery.
        int cID1 = pdIDs1.get(0);
        cID2 = pdIDs1.get(1);
        int rID = solu.getInfo(cID1).getrID();
        if (rID == -1)
        {
            LOG.error("Pickup {} is not in solution\n", cID1);
            return false;
        }

        flag = false; 
        cID3 = -1;
        int pos1 = solu.getInfo(cID1).getPos();
        double minCost = Double.MAX_VALUE;
        Route route = solu.getRoute(rID);
        // Starting at the pickup's own position keeps the delivery after it; for example, with the
        // pickup at position 2 in a five-customer route, anchors 2, 3 and 4 are tried.
        for (int i = pos1; i < route.numOfCustomers(); i++)
        {
            int custTmp = route.getCustomer(i);

            flag = injectAft.evaluate(solu, new int[]{cID2, custTmp});

            if (flag)
            {
                if (firstMove) 
                {
                    cID3 = custTmp; 
                    break;
                }
                else 
                {
                    double cost = Utils.getCost(injectAft, solu);
                    // The strict comparison keeps the earliest anchor when costs tie.
                    if (minCost > cost)
                    {
                        minCost = cost; 
                        cID3 = custTmp;
                    }
                }
            }
        }
        // A feasible position was found if any candidate was kept
        flag = (cID3 != -1);

        if (flag)
        {
            // After the loop, injectAft holds the state of the last candidate tried, so it is
            // evaluated again on the best anchor before its savings are read.
            if (!firstMove)
                injectAft.evaluate(solu, new int[]{cID2, cID3});

			distSaving = injectAft.getDistSaving();
            numVehicleSaving = injectAft.getNumVehicleSaving();
            numCustomerSaving = injectAft.getNumCustomerSaving();
			waitingTimeSaving = injectAft.getWaitingTimeSaving();
			delayTimeSaving = injectAft.getDelayTimeSaving();
			penaltyTWSaving = injectAft.getPenaltyTWSaving();
			penaltyLoadSaving = injectAft.getPenaltyLoadSaving();
			timeSaving = injectAft.getTimeSaving();
        }

        return flag;
    }

    @Override
    public void move(Solution solu, int [] cIDs)
    {
        if (flag)
        {
            injectAft.move(solu, new int[]{cID2, cID3});
            flagMove = true;
        }
    }

    @Override
    public Object execute(Object obj)
    {
        Object[] paras = (Object[])obj;
        Solution solu = (Solution)paras[0];
        int [] cIDs = (int[])paras[1];
        
        if (evaluate(solu, cIDs))
        {
            move(solu, cIDs);
        }
       
        // Returns true whether or not a move was applied.
        return true;
    }

    @Override
    public void reverse(Solution solu, int [] cIDs)
    {
        if (!flagMove) return;
        // Ejecting only the delivery undoes the insertion, because the pickup was not moved.
        eject.execute(new Object[]{solu, new int[]{cID2}});
    }

	public boolean isFirstMove() {
		return firstMove;
	}

	public void setFirstMove(boolean firstMove) {
		this.firstMove = firstMove;
	}
}
