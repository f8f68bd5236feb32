/*
 * Inserts the pickup of a pickup-delivery pair into the route that already holds its delivery, by
 * trying an InjectBef before each customer from the delivery back to the start. evaluate picks the
 * anchor customer and copies that insertion's savings into the inherited fields. move applies the
 * insertion using the stored pickup and anchor ids. reverse ejects the pickup, but only after a
 * move has been applied. evaluate must run on the same solution just before move or reverse, since
 * they read its stored ids.
 */
package jvrp.operators.localSearchPair;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.operators.localSearch.Eject;
import jvrp.operators.localSearch.InjectBef;
import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectPickup extends LocalSearchPair
{
    private static final Logger LOG = LoggerFactory.getLogger(InjectPickup.class.getName());
    /**
     * When true, evaluate takes the first feasible anchor; when false, it keeps the candidate with
     * the lowest Utils.getCost.
     */
    private boolean firstMove;
    private final InjectBef injectBef;

    private boolean flag;
    /**
     * Pickup id and chosen anchor id, set by evaluate and used by move and reverse.
     */
    private int cID1, cID3;
    private boolean flagMove;

    private final Eject eject;

    public InjectPickup(HashMap<String, Object> parameters)
    {
        super(parameters);
        this.firstMove = true; 
        this.name = "InjectPickup";
        this.injectBef = new InjectBef(null);
        this.eject = new Eject(null);
    }

    @Override
    public boolean evaluate(Solution solu, int [] cIDs)
    {
    	// Reset so that reverse has no effect unless move runs after this evaluate.
    	flagMove = false;

        List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cIDs[0]);
        if (pdIDs1.size() <= 1) return false;
        cID1 = pdIDs1.get(0);
        int cID2 = pdIDs1.get(1);
        int rID = solu.getInfo(cID2).getrID();
        if (rID == -1)
        {
            LOG.error("Delivery {} is not in solution", cID2);
            return false;
        }
        
        flag = false; 
        cID3 = -1;
        int pos2 = solu.getInfo(cID2).getPos();
        double minCost = Double.MAX_VALUE;
        Route route = solu.getRoute(rID);
        // The scan runs backward from the delivery's position so the pickup stays before it; for
        // example, with the delivery at position 3, anchors 3, 2, 1 and 0 are tried, and the first
        // try places the pickup directly before the delivery.
        for (int i = pos2; i >= 0; i--)
        {
            int custTmp = route.getCustomer(i);

            flag = injectBef.evaluate(solu, new int[]{cID1, custTmp});

            if (flag)
            {
                if (firstMove) 
                {
                    cID3 = custTmp; 
                    break;
                }
                else 
                {
                    double cost = Utils.getCost(injectBef, solu);
                    // The strict comparison keeps the anchor nearest the delivery when costs tie.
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
            // The loop leaves injectBef evaluated on its last candidate, so the best anchor is
            // evaluated again before its savings are copied.
            if (!firstMove)
                injectBef.evaluate(solu, new int[]{cID1, cID3});

			distSaving = injectBef.getDistSaving();
            numVehicleSaving = injectBef.getNumVehicleSaving();
            numCustomerSaving = injectBef.getNumCustomerSaving();
			waitingTimeSaving = injectBef.getWaitingTimeSaving();
			delayTimeSaving = injectBef.getDelayTimeSaving();
			penaltyTWSaving = injectBef.getPenaltyTWSaving();
			penaltyLoadSaving = injectBef.getPenaltyLoadSaving();
			timeSaving = injectBef.getTimeSaving();
        }

        return flag;
    }

    @Override
    public void move(Solution solu, int [] cIDs)
    {
        if (flag)
        {
			injectBef.move(solu, new int[]{cID1, cID3});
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
        // Reports true even when no feasible insertion was found.
        return true;
    }

    @Override
    public void reverse(Solution solu, int [] cIDs)
    {
        if (!flagMove) return;
        // Only the pickup is ejected, because that is the only customer the move inserted.
        eject.execute(new Object[]{solu, new int[]{cID1}});
    }

	public boolean isFirstMove() {
		return firstMove;
	}

	public void setFirstMove(boolean firstMove) {
		this.firstMove = firstMove;
	}
}
