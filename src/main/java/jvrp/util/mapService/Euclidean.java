/*
 * Builds a complete cost matrix from node coordinates. Each ordered pair of distinct nodes gets
 * its straight-line distance, and a time equal to that distance times OSM_SCALE_TIME.
 */
package jvrp.util.mapService;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import jvrp.core.Address;
import jvrp.core.Node;
import jvrp.core.Problem;
import jvrp.util.Constants;
import jvrp.util.Cost;

/**
 * Straight-line distances between the coordinates; times scaled from them.
 */
public class Euclidean implements MapService {

    @Override
    public Table<Integer, Integer, Cost> getCostMatrix(Problem problem) {
        Table<Integer, Integer, Cost> costMatrix = HashBasedTable.create();
        for (Node node1 : problem.getNodes().values()) {
            for (Node node2 : problem.getNodes().values()) {
                // Compares by identity, so a node gets no entry to itself. Both directions are
                // stored, e.g. (0,0) and (3,4) get distance 5 each way.
                if (node1 != node2) {
                    Address a1 = node1.getAddress();
                    Address a2 = node2.getAddress();
                    double dist = Math.hypot(a1.getX() - a2.getX(), a1.getY() - a2.getY());
                    // Keyed by node index, not by address id.
                    costMatrix.put(node1.getIdx(), node2.getIdx(), new Cost(dist, dist * Constants.OSM_SCALE_TIME));
                }
            }
        }
        return costMatrix;
    }
}
