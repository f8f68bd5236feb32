/*
 * Injects customer cID1 next to the first neighbour that admits it, rather than the cheapest one.
 * evaluate walks cID1's neighbours in the order the problem returns them, skipping unrouted
 * neighbours and routes whose vehicle cID1 may not use. It tries an insertion before each
 * neighbour, then after it, and the first feasible trial ends the search. The outcome is kept in
 * flag, choose and bestCID2 for move to read, so move must follow evaluate for the same cID1.
 */
package jvrp.operators.injectCustomer;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearchPair.InjectAftPair;
import jvrp.operators.localSearchPair.InjectBefPair;


/**
 * This class represents InjectCustomerFirst.
 */
public class InjectCustomerFirst extends InjectCustomer {

    private final InjectBefPair injectBefPair;
    private final InjectAftPair injectAftPair;

    private boolean flag;
    private int choose;
    private int bestCID2;

    /**
     * Constructor
     *
     * @param parameters parameters
     */
    public InjectCustomerFirst(HashMap<String, Object> parameters) {
        super(parameters);
        name = "InjectCustomerFirst";
        injectBefPair = new InjectBefPair(null);
        injectAftPair = new InjectAftPair(null);
    }

    @Override
    public boolean evaluate(Solution solu, int cID1) {
        flag = false;
        // choose is -1 for an insertion before bestCID2 and 1 for one after it.
        choose = 0;

        List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);
        for (Integer cID2 : searchSpace) {
            int rID1 = solu.getInfo(cID2).getrID();
            if (rID1 == -1) {
                continue;
            }
            String vID1 = solu.getRoute(rID1).getVehicle().getId();

            if (solu.getProblem().matchVehicle(cID1, vID1) == false) {
                continue;
            }

            int[] cIDs = new int[]{cID1, cID2};
            // On success it returns at once, skipping the reverse call that follows a failed
            // trial, so a before-insertion wins over an after-insertion for the same neighbour.
            if (injectBefPair.evaluate(solu, cIDs)) {
                flag = true;
                choose = -1;
                bestCID2 = cID2;
                return flag;
            }
            injectBefPair.reverse(solu, cIDs);

            if (injectAftPair.evaluate(solu, cIDs)) {
                flag = true;
                choose = 1;
                bestCID2 = cID2;
                return flag;
            }
            injectAftPair.reverse(solu, cIDs);
        }
        // False when no neighbour admits cID1. bestCID2 then keeps an older value, but move
        // ignores it because flag is false.
        return flag;
    }

    @Override
    public void move(Solution solu, int cID1) {
        if (flag == false) {
            return;
        }

        int[] cIDs = new int[]{cID1, bestCID2};
        if (choose == -1) {
            // The stored move is applied without being evaluated again.
            injectBefPair.move(solu, cIDs);
        } else if (choose == 1) {
            injectAftPair.move(solu, cIDs);
        }
    }

    public void execute(Solution solu, int cID1) {
        if (evaluate(solu, cID1)) {
            move(solu, cID1);
        }
    }
}
