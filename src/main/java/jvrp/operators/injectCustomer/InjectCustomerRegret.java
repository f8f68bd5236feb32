/*
 * Measures how much customer cID1 stands to lose if its cheapest insertion is not taken, and can
 * then apply that cheapest insertion. evaluate tries injecting cID1 before and after each routed
 * neighbour whose vehicle it may use. It stores the cheapest trial in choose and bestcID2, and the
 * two lowest costs over all trials in best and secondBest. It then overwrites the inherited cost
 * with their difference, the regret, while move uses the stored position, so move depends on a
 * preceding evaluate for the same cID1.
 */
package jvrp.operators.injectCustomer;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Solution;
import jvrp.operators.localSearchPair.InjectAftPair;
import jvrp.operators.localSearchPair.InjectBefPair;
import jvrp.util.Fleet;
import jvrp.util.Utils;

/**
 * This class represents the InjectCustomerRegret.
 */
public class InjectCustomerRegret extends InjectCustomer {

    private final InjectBefPair injectBefPair;
    private final InjectAftPair injectAftPair;

    private Fleet fleet;

    /**
     * The two lowest feasible costs among all before- and after-trials; each is Double.MAX_VALUE
     * while unset.
     */
    private double best;
    private double secondBest;

    /**
     * 0 means insert before bestcID2 and 1 means after; it stays -1 when nothing is feasible.
     */
    private int choose;
    private int bestcID2;

    /**
     * Constructor
     *
     * @param parameters parameters
     */
    public InjectCustomerRegret(HashMap<String, Object> parameters) {
        super(parameters);
        name = "InjectCustomerRegret";

        injectBefPair = new InjectBefPair(null);
        injectAftPair = new InjectAftPair(null);

        fleet = null;
    }

    @Override
    public boolean evaluate(Solution solu, int cID1) {
        choose = -1;
        bestcID2 = -1;
        cost = Double.MAX_VALUE;

        best = Double.MAX_VALUE;
        secondBest = Double.MAX_VALUE;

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

            if (injectBefPair.evaluate(solu, cIDs)) {
                double costSaving = Utils.getCost(injectBefPair, solu);

                if (cost > costSaving) {
                    choose = 0;
                    cost = costSaving;
                    bestcID2 = cID2;
                }

                // Keeps best <= secondBest. With costs 4, 2, 3 in that order, best becomes 4, then
                // best becomes 2 with secondBest 4, then secondBest drops to 3.
                if (best == Double.MAX_VALUE) {
                    best = costSaving;
                } else if (costSaving < best) {
                    secondBest = best;
                    best = costSaving;
                } else if (secondBest == Double.MAX_VALUE || costSaving < secondBest) {
                    secondBest = costSaving;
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

                if (best == Double.MAX_VALUE) {
                    best = costSaving;
                } else if (costSaving < best) {
                    secondBest = best;
                    best = costSaving;
                } else if (secondBest == Double.MAX_VALUE || costSaving < secondBest) {
                    secondBest = costSaving;
                }
            }
            injectAftPair.reverse(solu, cIDs);
        }

        // regret value: difference between the second best and the best insertion
        cost = secondBest - best;

        // In the example above the regret is 3 - 2 = 1. With a single feasible trial, secondBest
        // stays at Double.MAX_VALUE and the regret is Double.MAX_VALUE minus best. With none, both
        // stay there, cost becomes 0, and false is returned.
        return best != Double.MAX_VALUE;
    }

    @Override
    public void move(Solution solu, int cID1) {
        if (choose == 2) { // create a new route containing only cID1
            fleet.addRoute(solu, new int[]{cID1});
            return;
        } else if (bestcID2 == -1) {
            return;
        }

        int[] cIDs = new int[]{cID1, bestcID2};

        if (choose == 0) {
            // The stored insertion is checked again and skipped if it is no longer feasible.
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
