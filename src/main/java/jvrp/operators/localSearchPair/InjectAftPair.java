/*
 * Inserts a customer directly after a given customer, then places its pickup-or-delivery partner,
 * scoring both insertions as one move. evaluate checks a time-window precondition, applies the
 * first insertion to the live solution and scores the partner's insertion on that changed state,
 * adding the two sets of savings. move commits the partner, and reverse undoes the partner's
 * insertion and then ejects the first customer. A customer without a partner falls back to a plain
 * InjectAft, and evaluate must run first because move and reverse rely on the fields it sets.
 */
package jvrp.operators.localSearchPair;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearch.Eject;
import jvrp.operators.localSearch.InjectAft;
import jvrp.util.Utils;

public class InjectAftPair extends LocalSearchPair
{
    private final InjectAft injectAft;
    private final InjectPickup injectPickup;
    private final InjectDelivery injectDelivery;

    /**
     * False when evaluate stopped before touching the solution; reverse then returns at once.
     */
    private boolean preCond;
    private boolean flag1;
    private boolean flag2;

    private int cID1, cID2;

    /**
     * Set once move has inserted the partner, telling reverse to undo that insertion first.
     */
    private boolean flagMove;

    private final Eject eject;
    private boolean useBasicOperator;

    public InjectAftPair(HashMap<String, Object> parameters)
    {
        super(parameters);
        this.name = "InjectAftPair";
        this.injectAft = new InjectAft(null);
        this.injectPickup = new InjectPickup(null);
        this.injectDelivery = new InjectDelivery(null);
        this.eject = new Eject(null);
    }

    @Override
    public boolean evaluate(Solution solu, int[] cIDs)
    {
        // cID3 = cIDs[1] must be stored right before cID1 = cIDs[0]
    	flagMove = false;
        cID1 = cIDs[0];
        int cID3 = cIDs[1];

        /* Preprocessing */
        preCond = false;
        flag1 = false; 
        flag2 = false;
        this.useBasicOperator = false;

        // Nothing is inserted after a depot; the flags stay false, so reverse leaves the solution
        // alone.
        if (solu.getProblem().isDepot(cID3)) 
            return false;
        
        // Precondition time window on inserting cID1 after cID3
        if (!this.preConditionTimeWindow(solu, new int[]{cID3, cID1}))
            return false;
        // From here reverse may act; what it undoes depends on flag1 and flagMove.
        preCond = true;

        // Eval1
        flag1 = injectAft.evaluate(solu, new int[]{cID1, cID3});
        distSaving = injectAft.getDistSaving();
        numVehicleSaving = injectAft.getNumVehicleSaving();
        numCustomerSaving = injectAft.getNumCustomerSaving();
        waitingTimeSaving = injectAft.getWaitingTimeSaving();
        delayTimeSaving = injectAft.getDelayTimeSaving();
        penaltyTWSaving = injectAft.getPenaltyTWSaving();
        penaltyLoadSaving = injectAft.getPenaltyLoadSaving();
        timeSaving = injectAft.getTimeSaving();

        List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cID1); 
        // With no partner or an infeasible insertion, nothing is applied yet and move performs the
        // single InjectAft with the caller's cIDs.
        if (pdIDs1.size() == 1 || !flag1)
        {
            useBasicOperator = true;
            return flag1;
        }

        // Move 1
        injectAft.move(solu, new int[]{cID1, cID3});

        // Eval2
        if (pdIDs1.get(0) == cID1) 
        {
            // cID1 is first in the list and so is the pickup; its delivery cID2 is scored against
            // it, with arguments ordered {pickup, delivery} as move and reverse repeat them.
            cID2 = pdIDs1.get(1);
            flag2 = injectDelivery.evaluate(solu, new int[]{cID1, cID2});
            if (flag2)
            {
                distSaving += injectDelivery.getDistSaving();
                numVehicleSaving += injectDelivery.getNumVehicleSaving();
                numCustomerSaving += injectDelivery.getNumCustomerSaving();
                waitingTimeSaving += injectDelivery.getWaitingTimeSaving();
                delayTimeSaving += injectDelivery.getDelayTimeSaving();
                penaltyTWSaving += injectDelivery.getPenaltyTWSaving();

                // Calc penalty_load_saving 
                int loadLen = solu.getProblem().getLoadLen();
                // A null array counts as zeros; each load dimension adds the partner's saving,
                // e.g. {2, 0} plus {1, 4} gives {3, 4}.
                if (penaltyLoadSaving == null)
                    penaltyLoadSaving = new double[loadLen];
                for (int l = 0; l < loadLen; l++)
                    penaltyLoadSaving[l] += injectDelivery.getPenaltyLoadSaving()[l];

                timeSaving += injectDelivery.getTimeSaving();
            }
        }
        else 
        {
            // Otherwise cID1 is the delivery and its pickup cID2 is scored, keeping the same
            // {pickup, delivery} argument order.
            cID2 = pdIDs1.get(0);
            flag2 = injectPickup.evaluate(solu, new int[]{cID2, cID1});

            if (flag2)
            {
                distSaving += injectPickup.getDistSaving();
                numVehicleSaving += injectPickup.getNumVehicleSaving();
                numCustomerSaving += injectPickup.getNumCustomerSaving();
                waitingTimeSaving += injectPickup.getWaitingTimeSaving();
                delayTimeSaving += injectPickup.getDelayTimeSaving();
                penaltyTWSaving += injectPickup.getPenaltyTWSaving();
                
                // Calc penalty_load_saving 
                int loadLen = solu.getProblem().getLoadLen();
                if (penaltyLoadSaving == null)
                    penaltyLoadSaving = new double[loadLen];
                for (int l = 0; l < loadLen; l++)
                    penaltyLoadSaving[l] += injectPickup.getPenaltyLoadSaving()[l];
            
                timeSaving += injectPickup.getTimeSaving();
            }
        }

        // A false result leaves cID1 inserted, and execute relies on reverse to eject it again.
        return flag2;
    }

    @Override
    public void move(Solution solu, int [] cIDs)
    {
        if (this.useBasicOperator)
        {
            injectAft.move(solu, cIDs);
            return;
        }

        if (flag2)
        {
            // The pickup or delivery role is looked up again rather than stored, so it must match
            // the choice made in evaluate.
            List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cID1); 
            if (pdIDs1.get(0) == cID1) 
                injectDelivery.move(solu, new int[]{cID1, cID2});
            else 
                injectPickup.move(solu, new int[]{cID2, cID1});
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
       
        // Always true, whether the move was applied or reversed.
        return true;
    }
    
    @Override
    public void reverse(Solution solu, int [] cIDs)
    {
        // Undoes steps in the opposite order to their application: the partner's insertion first,
        // then cID1 through a full Eject.
        if (!preCond) return;

        /* Reverse 1 */
        if (flagMove)
        {
            /* Eval 2(Inject rev) & Move 2 */
            List<Integer> pdIDs1 = Utils.getPickupDelivery(solu.getProblem(), cID1); 
            if (pdIDs1.get(0) == cID1) 
                injectDelivery.reverse(solu, new int[]{cID1, cID2});
            else 
                injectPickup.reverse(solu, new int[]{cID2, cID1});
        }

        /* Eval 1(Eject) & Move 1 */
        if (flag1)
            eject.execute(new Object[]{solu, new int[]{cID1}});
    }
}
