/*
 * Evaluates relocating customer j next to customer b by asking a Presert and a Postsert operator
 * to score the move. It then copies the chosen operator's savings into this operator's fields and
 * records which one won in moveType. Before delegating, evaluate rejects identical customers,
 * vehicle start nodes, and cross-route moves that would exceed b's vehicle capacity in any load
 * dimension. move replays the recorded operator, so it relies on evaluate having run last with the
 * same IDs; execute chains the two.
 */
package jvrp.operators.localSearch;

import java.util.HashMap;

import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OnePoint tries both a Presert and a Postsert of j at b and keeps the better one.
 */
public class OnePoint extends LocalSearch {

    private static final Logger LOG = LoggerFactory.getLogger(OnePoint.class.getName());
    /**
     * Both delegates are built with null parameters and are reused for every evaluation.
     */
    private Postsert postsert = new Postsert(null);
    private Presert presert = new Presert(null);
    /**
     * Set by evaluate and read by move. Before any evaluate it matches neither name, so move would
     * go to postsert.
     */
    private String moveType = "noname";

    public OnePoint(HashMap<String, Object> parameters) {
        super(parameters);
        this.name = "OnePoint";
    }

    @Override
    protected boolean evaluateAllowVehicle(Solution solu, int[] cIDs) {
        return true;
    }

    @Override
    protected boolean evaluatePickupDeliverySequence(Solution solu, int[] cIDs) {
        return true;
    }

    @Override
    protected boolean evaluatePickupDelivery(Solution solu, int[] cIDs) {
        return true;
    }

    @Override
    protected boolean evaluateTW(Solution solu, int[] cIDs) {
        return true;
    }

    @Override
    public boolean evaluate(Solution solu, int[] cIDs) {
        int j = cIDs[0];
        int b = cIDs[1];

        int j_rID = solu.getInfo(j).getrID();
        int b_rID = solu.getInfo(b).getrID();
        Route j_route = solu.getRoute(j_rID);
        Route b_route = solu.getRoute(b_rID);
        Problem prob = solu.getProblem();

        /* CANNOT INCLUDING VEHICLE AT THE RELOCATE MOVE. */
        if (b == j) {
            return false;
        }
        if (b == b_route.getVehicle().getStartID() || j == j_route.getVehicle().getStartID()) {
            return false;
        }
        
        // Moving within one route leaves that route's load unchanged, so capacity is checked only
        // across routes. Example: pickup 3, delivery 0, current load 8 and capacity 10 give a new
        // load of 11, which rejects the move.
        if (j_rID != b_rID) {
            // check capacity
            double ls = 1.0;
            int loadLen = prob.getLoadLen();
            double[] newLoad = new double[loadLen];
            for (int l = 0; l < loadLen; l++) {
                newLoad[l] = prob.getNode(j).getPickup()[l] - prob.getNode(j).getDelivery()[l] +
                        b_route.getObjectives().getLoad()[l];
                if (newLoad[l] > ls * b_route.getVehicle().getCapacity()[l]) {
                    return false;
                }
            }
        }

        boolean foundMove = false;
        double saving1 = Double.MAX_VALUE;
        double saving2 = Double.MAX_VALUE;

        if (presert.evaluate(solu, new int[]{j, b})) {
            saving1 = presert.getDistSaving();
            foundMove = true;
        }
        if (postsert.evaluate(solu, new int[]{j, b})) {
            saving2 = postsert.getDistSaving();
            foundMove = true;
        }

        // keep the move with the smaller value; an infeasible one stays at MAX_VALUE
        if (saving1 < saving2) {
            distSaving = presert.getDistSaving();
            numVehicleSaving = presert.getNumVehicleSaving();
            numCustomerSaving = presert.getNumCustomerSaving();
            waitingTimeSaving = presert.getWaitingTimeSaving();
            delayTimeSaving = presert.getDelayTimeSaving();
            penaltyTWSaving = presert.getPenaltyTWSaving();
            penaltyLoadSaving = presert.getPenaltyLoadSaving();
            timeSaving = presert.getTimeSaving();            
            moveType = "Presert";
        } else {
            distSaving = postsert.getDistSaving();
            numVehicleSaving = postsert.getNumVehicleSaving();
            numCustomerSaving = postsert.getNumCustomerSaving();
            waitingTimeSaving = postsert.getWaitingTimeSaving();
            delayTimeSaving = postsert.getDelayTimeSaving();
            penaltyTWSaving = postsert.getPenaltyTWSaving();
            penaltyLoadSaving = postsert.getPenaltyLoadSaving();
            timeSaving = postsert.getTimeSaving();
            moveType = "Postsert";
        }
        return foundMove;
    }

    @Override
    protected void movePickupDelivery(Solution solu, int[] cIDs) {

    }

    @Override
    protected void moveTW(Solution solu, int[] cIDs) {

    }

    @Override
    public void move(Solution solu, int[] IDs) {
        // Must follow evaluate on the same IDs, since moveType reflects only the last evaluation.
        if ("Presert".equals(moveType)) {
            presert.move(solu, IDs);
        } else {
            postsert.move(solu, IDs);
        }
    }

    @Override
    public Object execute(Object obj) {
        Object[] paras = (Object[]) obj;
        Solution solu = (Solution) paras[0];
        int[] cIDs = (int[]) paras[1];

        // A wrong length is only logged; evaluate still reads cIDs[0] and cIDs[1].
        if (cIDs.length != 2) {
            LOG.error("Must have 2 customers in LocalSearch {}", name);
        }

        if (evaluate(solu, cIDs)) {
            move(solu, cIDs);
        }
        // Returns true whether or not a move was applied.
        return true;
    }
}
