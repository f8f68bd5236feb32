/*
 * Finds the cheapest place to inject customer cID1 directly before or after one of its neighbours,
 * then performs that insertion. Only neighbours already on a route whose vehicle cID1 may use are
 * considered. evaluate scores every candidate with the two pair operators and records the winner
 * in choose, bestcID2 and the inherited cost. move reads those fields, so it must follow evaluate
 * for the same cID1 on an unchanged solution; execute chains the two.
 */
package jvrp.operators.injectCustomer;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearchPair.InjectAftPair;
import jvrp.operators.localSearchPair.InjectBefPair;
import jvrp.util.Utils;


/**
 * This class represents the InjectCustomerBest.
 */
public class InjectCustomerBest extends InjectCustomer {

    private final InjectBefPair injectBefPair;
    private final InjectAftPair injectAftPair;

    /**
     * -1 means insert before bestcID2, 1 means after, 0 means nothing has been found yet.
     */
    private int choose;
    private int bestcID2;

    /**
     * Constructor
     *
     * @param parameters parameters
     */
    public InjectCustomerBest(HashMap<String, Object> parameters) {
        super(parameters);
        name = "InjectCustomerBest";
        injectBefPair = new InjectBefPair(null);
        injectAftPair = new InjectAftPair(null);
    }

    /**
     * evaluate the best cost of move cID1 to other customers
     */
    @Override
    public boolean evaluate(Solution solu, int cID1) {
        choose = 0;
        bestcID2 = -1;
        // Lowest cost seen so far. The strict comparisons below keep the first candidate on ties:
        // if neighbour A's before-cost is 3, a later cost of 3 for neighbour B does not replace
        // it.
        cost = Double.MAX_VALUE;

        List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);

        for (Integer cID2 : searchSpace) {
            int rID1 = solu.getInfo(cID2).getrID();
            // -1 marks a neighbour not assigned to any route, so there is nothing to inject next
            // to.
            if (rID1 == -1) {
                continue;
            }
            String vID1 = solu.getRoute(rID1).getVehicle().getId();

            if (!solu.getProblem().matchVehicle(cID1, vID1)) {
                continue;
            }

            int[] cIDs = new int[]{cID1, cID2};

            if (injectBefPair.evaluate(solu, cIDs)) {
                double costSaving = Utils.getCost(injectBefPair, solu);
                if (cost > costSaving) {
                    choose = -1;
                    cost = costSaving;
                    bestcID2 = cID2;
                }
            }
            // reverse is called after every trial, feasible or not, before the after-insertion is
            // tried on the same pair.
            injectBefPair.reverse(solu, cIDs);

            if (injectAftPair.evaluate(solu, cIDs)) {
                double costSaving = Utils.getCost(injectAftPair, solu);
                if (cost > costSaving) {
                    choose = 1;
                    cost = costSaving;
                    bestcID2 = cID2;
                }
            }
            injectAftPair.reverse(solu, cIDs);
        }
        // True only if at least one trial was feasible.
        return bestcID2 != -1;
    }

    /**
     * perform the best move for cID1
     */
    @Override
    public void move(Solution solu, int cID1) {
        if (bestcID2 == -1) {
            return;
        }

        int[] cIDs = new int[]{cID1, bestcID2};

        if (choose == -1) {
            // The stored move is checked again before it is applied, and nothing changes if it is
            // no longer feasible.
            if (injectBefPair.evaluate(solu, cIDs)) {
                injectBefPair.move(solu, cIDs);
            }
        } else if (choose == 1) {
            if (injectAftPair.evaluate(solu, cIDs)) {
                injectAftPair.move(solu, cIDs);
            }
        }
    }

    public void execute(Solution solu, int cID1) {
        if (evaluate(solu, cID1)) {
            move(solu, cID1);
        }
    }

}
