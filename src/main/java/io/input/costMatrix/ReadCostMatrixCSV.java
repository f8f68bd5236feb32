/*
 * Loads a CSV of pairwise distances and travel times keyed by address id, then turns it into a
 * node-to-node cost table on a Problem. read is the entry point. It fills an address table from
 * the file, and setCostMatrix then looks up each ordered pair of nodes by their addresses and
 * hands the result to problem.setCostMatrix.
 */
package io.input.costMatrix;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import jvrp.core.Problem;
import jvrp.util.Cost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadCostMatrixCSV {

    private static final Logger LOG = LoggerFactory.getLogger(ReadCostMatrixCSV.class.getName());

    private final Problem problem;
    private String inputFile;
    private final String csvSplitBy = ","; //delim = delimiters
    /**
     * Row key is the from-address id and column key the to-address id. Entries are directional, so
     * (a, b) and (b, a) are stored separately.
     */
    private Table<String, String, Cost> addressCostMatrix;

    public ReadCostMatrixCSV(Problem problem, String inputFile) {
        this.problem = problem;
        this.inputFile = inputFile;

        addressCostMatrix = HashBasedTable.create();
    }

    /**
     * Left-pads codes of one to five characters with zeros; for example, "123" becomes "000123".
     * An empty string, or a code of six or more characters, comes back unchanged.
     */
    private String checkPostalCode(String postalCode) {
        switch (postalCode.length()) {
            case 1:
                postalCode = "0000" + postalCode;
                break;
            case 2:
                postalCode = "000" + postalCode;
                break;
            case 3:
                postalCode = "000" + postalCode;
                break;
            case 4:
                postalCode = "00" + postalCode;
                break;
            case 5:
                postalCode = "0" + postalCode;
                break;
        }
        return postalCode;
    }

    //read csv file of: from address id, to address id, distance, travel time; the first line is a header
    public void read() {
        String line = "";

        try (BufferedReader br = new BufferedReader(new FileReader(inputFile))) {
            br.readLine(); //skip first line

            while ((line = br.readLine()) != null) {
                // use comma as separator  0 -> addr1; 1 -> addr2; 2 -> distance; 3 -> time;
                String[] vals = line.split(csvSplitBy);
                // A row with fewer than four fields throws ArrayIndexOutOfBoundsException, and a
                // non-numeric distance or time throws NumberFormatException. Neither is caught in
                // this method.
                String addressId1 = vals[0];
                String addressId2 = vals[1];

                double dist = Double.parseDouble(vals[2]);
                double time = Double.parseDouble(vals[3]);
                Cost dt = new Cost(dist, time);

                // A repeated address pair replaces the earlier row, so the last occurrence in the
                // file wins.
                addressCostMatrix.put(addressId1, addressId2, dt);

            }
            LOG.info("Successfully read the file " + inputFile);
        } catch (FileNotFoundException e) {
            // Read failures are rethrown unchecked, so setCostMatrix is never reached when the
            // file cannot be read.
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        setCostMatrix();
    }

    private void setCostMatrix() {
        Table<Integer, Integer, Cost> costMatrix = HashBasedTable.create();

        // Every ordered pair of nodes is checked, so the work grows with the square of the node
        // count.
        List<Integer> allNodes = new ArrayList<>(problem.getNodes().keySet());

        for (int i = 0; i < allNodes.size(); i++) {
            int node1Id = allNodes.get(i);
            String addressId1 = problem.getNode(node1Id).getAddress().getId();

            for (int j = 0; j < allNodes.size(); j++) {
                int node2Id = allNodes.get(j);
                String addressId2 = problem.getNode(node2Id).getAddress().getId();

                // Nodes that share an address, including a node paired with itself, get no cell.
                // Pairs missing from the file are skipped as well, so the resulting table simply
                // lacks those entries.
                if (!addressId1.equals(addressId2)) {
                    Cost cost = addressCostMatrix.get(addressId1, addressId2);
                    if (cost != null) {
                        costMatrix.put(node1Id, node2Id, cost);
                    }
                }
            }
        }

        problem.setCostMatrix(costMatrix);
    }
}
