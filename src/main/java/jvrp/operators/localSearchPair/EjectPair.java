/*
 * Removes a customer from its route together with its pickup-or-delivery partner and scores both
 * removals as one move. evaluate already ejects the first customer from the live solution, then
 * scores ejecting the partner on that reduced state and sums both sets of savings. move commits
 * the partner's ejection, and reverse puts each customer back beside the neighbours recorded
 * before its removal. A customer without a partner falls back to a single Eject, and evaluate must
 * run before move or reverse because both read the state it records.
 */
package jvrp.operators.localSearchPair;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearch.Eject;
import jvrp.operators.localSearch.InjectAft;
import jvrp.operators.localSearch.InjectBef;
import jvrp.util.Fleet;
import jvrp.util.Utils;

public class EjectPair extends LocalSearchPair
{
    private final Eject eject1;
    private final Eject eject2;
    private boolean flag1;
    private boolean flag2;

    private int cID1, cID2;
    /**
     * cID2's neighbours are read after cID1 is already gone, so reverse must reinsert cID2 before
     * cID1 for these neighbours to still be adjacent.
     */
    private int cID1Prev, cID1Next, cID2Prev, cID2Next;

    private boolean flagMove;

    private final InjectAft injectAft;
    private final InjectBef injectBef;
    private Fleet fleet;
    private boolean useBasicOperator;

    public EjectPair(HashMap<String, Object> parameters)
    {
        super(parameters);
        this.name = "EjectPair";
        this.eject1 = new Eject(null);
        this.eject2 = new Eject(null);
        this.injectAft = new InjectAft(null);
        this.injectBef = new InjectBef(null);
    }
    
    @Override
    public boolean evaluate(Solution solu, int [] cIDs)
    {
    	flagMove = false;
        flag1 = false; 
        flag2 = false;
        this.useBasicOperator = false;

        cID1 = cIDs[0];
        // A route ID of -1 means cID1 is on no route; the flags are already cleared, so a
        // following reverse does nothing.
        if (solu.getInfo(cID1).getrID() == -1)
            return false;
        int rID1 = solu.getInfo(cID1).getrID();
        cID1Prev = solu.getPrevCustomer(cID1);
        cID1Next = solu.getNextCustomer(cID1);

        // Eval1
        flag1 = eject1.evaluate(solu, new int[]{cID1});
		distSaving = eject1.getDistSaving();
		numVehicleSaving = 0;
		// A route holding only cID1 gets a negative vehicle saving, which reverse checks to pick
		// its way of restoring.
		if (solu.getRoute(rID1).numOfCustomers() == 1)
		{
			numVehicleSaving = -1;
			numCustomerSaving = -1;
		}
		numCustomerSaving = eject1.getNumCustomerSaving();
		waitingTimeSaving = eject1.getWaitingTimeSaving();
		delayTimeSaving = eject1.getDelayTimeSaving();
		penaltyTWSaving = eject1.getPenaltyTWSaving();
		penaltyLoadSaving = eject1.getPenaltyLoadSaving();
		timeSaving = eject1.getTimeSaving();

		List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cID1);
        // A list of size one means cID1 has no partner; nothing is changed yet and move will
        // perform the single ejection.
        if (pdIDs1.size() == 1 || !flag1)
        {
            useBasicOperator = true;
            return flag1;
        }

        // Move 1
        eject1.move(solu, new int[]{cID1});

        // Eval2
        if (pdIDs1.get(0) == cID1)
            cID2 = pdIDs1.get(1);
        else
            cID2 = pdIDs1.get(0);
        // The partner is whichever pair entry is not cID1.
        cID2Prev = solu.getPrevCustomer(cID2);
        cID2Next = solu.getNextCustomer(cID2);

        flag2 = eject2.evaluate(solu, new int[]{cID2});
		if (flag2)
		{
			distSaving += eject2.getDistSaving();
			numVehicleSaving = 0;
			// Rechecked after cID1's removal: one remaining customer on rID1 means ejecting cID2
			// empties that route.
			if (solu.getRoute(rID1).numOfCustomers() == 1)
				numVehicleSaving = -1;
			numCustomerSaving += eject2.getNumCustomerSaving();
			waitingTimeSaving += eject2.getWaitingTimeSaving();
			delayTimeSaving += eject2.getDelayTimeSaving();
			penaltyTWSaving += eject2.getPenaltyTWSaving();

			// Calc penalty_load_saving 
			int loadLen = solu.getProblem().getLoadLen();
			// A null array counts as zeros; each load dimension adds the partner's saving, e.g.
			// {0, 2} plus {3, 1} gives {3, 3}.
			if (penaltyLoadSaving == null)
				penaltyLoadSaving = new double[loadLen];
			for (int l = 0; l < loadLen; l++)
				penaltyLoadSaving[l] += eject2.getPenaltyLoadSaving()[l];

			timeSaving += eject2.getTimeSaving();
		} 

		// A false result leaves cID1 ejected, and execute then calls reverse to reinsert it.
		return flag2;
    
    }

    @Override
    public void move(Solution solu, int [] cIDs)
    {
        if (this.useBasicOperator)
        {
            eject1.move(solu, new int[]{cID1});
            return;
        }
        
        if (flag2)
        {
            eject2.move(solu, new int[]{cID2});
            flagMove = true;
        }
    }
    
    public Object execute(Object obj)
    {
        Object[] paras = (Object[])obj;
        Solution solu = (Solution)paras[0];
        int [] cIDs = (int[])paras[1];
        
        if (evaluate(solu, cIDs))
        {
            move(solu, cIDs);
        }
        else
        {
            reverse(solu, cIDs);
        }
       
        return true;
    }
    
    @Override
    public void reverse(Solution solu, int [] cIDs)
    {
        // With a negative vehicle saving the customers are restored through a Fleet, created on
        // first use and kept for later calls, instead of neighbour-based injection.
        if (flag1 && this.getNumVehicleSaving() < 0)
        {
            if (fleet == null)
            {
                fleet = new Fleet(solu.getProblem());
            }
            fleet.addRoute(solu, cIDs);
            return ;
        }
        if (flagMove)
        {
            // When the recorded predecessor is a depot, the customer goes before its recorded
            // successor; otherwise it goes after its predecessor.
            if (solu.getProblem().isDepot(cID2Prev))
                injectBef.execute(new Object[]{solu, new int[]{cID2, cID2Next}});
            else
                injectAft.execute(new Object[]{solu, new int[]{cID2, cID2Prev}});
        }
        if (flag1)
        {
            if (solu.getProblem().isDepot(cID1Prev))
                injectBef.execute(new Object[]{solu, new int[]{cID1, cID1Next}});
            else
                injectAft.execute(new Object[]{solu, new int[]{cID1, cID1Prev}});
        }
    }
}
