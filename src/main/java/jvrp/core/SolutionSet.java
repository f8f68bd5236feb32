package jvrp.core;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jvrp.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ordered list of solutions with a capacity. Only add(Solution) enforces the capacity.
 */
public class SolutionSet implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(SolutionSet.class.getName());
    private static final long serialVersionUID = -1822909758356020810L;
    /**
     * Stores the solutions of a problem
     */
    protected final List<Solution> solutionsList;
    /**
     * Stores the maximum size of the SolutionSet
     */
    private int capacity;

    /**
     * Creates an empty solution set
     */
    public SolutionSet() {
        // Integer.MAX_VALUE serves as "no limit" here.
        capacity = Integer.MAX_VALUE;
        solutionsList = new ArrayList<>();
    }

    /**
     * Create a new SolutionSet that allows maximumSize solutions to be stored.
     *
     * @param maximumSize the maximum size
     */
    public SolutionSet(int maximumSize) {
        capacity = 0;
        solutionsList = new ArrayList<>();
        this.capacity = maximumSize;
    }

    /**
     * Inserts a new solution into the SolutionSet
     *
     * @param solution The <code>Solution</code> to store
     * @return <b>true</b> if the <code>Solution</code> has been inserted,
     * <b>false</b> otherwise.
     */
    public boolean add(Solution solution) {
        // The set counts as full only when size equals capacity exactly. add(int, Solution) and
        // replace do not check it.
        if (solutionsList.size() == capacity) {
            LOG.error("The population is full");
            LOG.error("Capacity is : {}, size is {}", capacity, size());
            return false;
        }

        solutionsList.add(solution);
        return true;
    }

    /**
     * Inserts at index without any capacity check and always returns true.
     */
    public boolean add(int index, Solution solution) {
        solutionsList.add(index, solution);
        return true;
    }

    /**
     * Returns the ith solution in the set.
     *
     * @param i Position of the solution to obtain.
     * @return The ith solution.
     */
    public Solution get(int i) {
        // A negative index is not caught here, but List.get still throws IndexOutOfBoundsException
        // for it.
        if (i >= solutionsList.size()) {
            throw new IndexOutOfBoundsException("Index out of Bound " + i);
        }

        return solutionsList.get(i);
    }

    public int getMaxSize() {
        return capacity;
    }

    /**
     * Sorts the solutions in a SolutionSet using a <code>Comparator</code>.
     *
     * @param comparator <code>Comparator</code> used to compare the solutions.
     */
    public void sort(Comparator comparator) {
        if (comparator == null) {
            LOG.error("No criterium for comparing exist");
            return;
        }
        Collections.sort(solutionsList, comparator);
    }//sort

    /**
     * Returns the index of the best Solution using a <code>Comparator</code>
     *
     * @param comparator <code>Comparator</code> used to compare the solutions.
     * @return The index of the best Solution.
     */
    int indexBest(Comparator comparator) {
        if ((solutionsList == null) || (solutionsList.isEmpty())) {
            return -1;
        }

        // A candidate wins only when compare(bestKnown, candidate) returns exactly 1. A comparator
        // must therefore answer -1, 0 or 1. On ties the earliest solution is kept.
        int index = 0;
        Solution bestKnown = solutionsList.get(0), candidateSolution;
        int flag;
        for (int i = 1; i < solutionsList.size(); i++) {
            candidateSolution = solutionsList.get(i);
            flag = comparator.compare(bestKnown, candidateSolution);
            if (flag == 1) {
                index = i;
                bestKnown = candidateSolution;
            }
        }

        return index;
    }

    /**
     * Returns the best Solution using a <code>Comparator</code>
     *
     * @param comparator <code>Comparator</code> used to compare the solutions.
     * @return the best Solution.
     */
    public Solution best(Comparator comparator) {
        // Returns null for an empty set.
        int indexBest = indexBest(comparator);
        if (indexBest < 0) {
            return null;
        } else {
            return solutionsList.get(indexBest);
        }
    }

    /**
     * Mirror of indexBest. A candidate replaces the current worst only when compare returns
     * exactly -1, and ties keep the earliest solution.
     */
    public int indexWorst(Comparator comparator) {
        if ((solutionsList == null) || (solutionsList.isEmpty())) {
            return -1;
        }

        int index = 0;
        Solution worstKnown = solutionsList.get(0), candidateSolution;
        int flag;
        for (int i = 1; i < solutionsList.size(); i++) {
            candidateSolution = solutionsList.get(i);
            flag = comparator.compare(worstKnown, candidateSolution);
            if (flag == -1) {
                index = i;
                worstKnown = candidateSolution;
            }
        }

        return index;
    }

    public Solution worst(Comparator comparator) {
        int index = indexWorst(comparator);
        if (index < 0) {
            return null;
        } else {
            return solutionsList.get(index);
        }
    }

    /**
     * Returns the number of solutions in the SolutionSet.
     *
     * @return The size of the SolutionSet.
     */
    public int size() {
        return solutionsList.size();
    }

    /**
     * Writes the objective function values of the <code>Solutions</code> in the
     * set to a file.
     *
     * @param path The name of the file.
     */
    public void printObjectivesToFile(String path) {
        // Overwrites the file with one line per solution: the objective values, each followed by a
        // space. I/O failures are rethrown as UncheckedIOException.
        try (FileOutputStream fos = new FileOutputStream(path);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                BufferedWriter bw = new BufferedWriter(osw)) {

            for (Solution solution : solutionsList) {
                double[] objs = Utils.getObjectives(solution.getObjectives());
                for (int j = 0; j < objs.length; j++) {
                    bw.write(objs[j] + " ");
                }
                bw.newLine();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error write to the file " + path, e);
        }
    }

    /**
     * Writes one line per solution with the customer IDs of all routes in order. Route boundaries
     * are not marked, so lines cannot be split back into routes.
     */
    public void printVariablesToFile(String path) {
        try (FileOutputStream fos = new FileOutputStream(path);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                BufferedWriter bw = new BufferedWriter(osw)) {

            if (size() > 0) {
                for (Solution solu : solutionsList) {
                    for (int i = 0; i < solu.numOfRoutes(); i++) {
                        Route route = solu.getRoute(i);
                        for (int j = 0; j < route.numOfCustomers(); j++) {
                            bw.write(route.getCustomer(j) + " ");
                        }
                    }
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error write to the file " + path, e);
        }
    }

    public void printFeasibleFUN(String path) {
        try (FileOutputStream fos = new FileOutputStream(path);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                BufferedWriter bw = new BufferedWriter(osw)) {

            for (Solution solution : solutionsList) {
                // Only solutions whose overall constraint violation is exactly zero are written,
                // each value with %f (six decimals).
                if (Utils.getOverallConstraintViolation(solution.getObjectives()) == 0) {
                    double[] objs = Utils.getObjectives(solution.getObjectives());
                    String str = "";
                    for (double objVal : objs) {
                        str += String.format("%f ", objVal);
                    }
                    bw.write(str);
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error write to the file " + path, e);
        }
    }

    public void printFeasibleVAR(String path) {
        try (FileOutputStream fos = new FileOutputStream(path);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                BufferedWriter bw = new BufferedWriter(osw)) {

            if (size() > 0) {
                for (Solution solu : solutionsList) {
                    // Solutions with a violation above zero are left out. The remaining ones are
                    // written in the same layout as printVariablesToFile.
                    if (Utils.getOverallConstraintViolation(solu.getObjectives()) > 0) {
                        continue;
                    }
                    for (int i = 0; i < solu.numOfRoutes(); i++) {
                        Route route = solu.getRoute(i);
                        for (int j = 0; j < route.numOfCustomers(); j++) {
                            bw.write(route.getCustomer(j) + " ");
                        }
                    }
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error write to the file " + path, e);
        }
    }

    /**
     * Empty the SolutionSet (remove all solutions in the set).
     */
    public void clear() {
        solutionsList.clear();
    }

    public void remove(int i) {
        if (i > solutionsList.size() - 1) {
            LOG.error("Size is: {0}", size());
        }
        // An out-of-range i is only logged first. List.remove still throws for it.
        solutionsList.remove(i);
    }

    public Iterator<Solution> iterator() {
        return solutionsList.iterator();
    }

    /**
     * The new set shares the same Solution objects. Its capacity is the larger of this capacity
     * and the combined size, so every add succeeds. For example, sizes 3 and 4 with capacity 5
     * give 7, and with capacity 10 give 10.
     */
    public SolutionSet union(SolutionSet solutionSet) {
        // Check the size
        int newSize = size() + solutionSet.size();
        if (newSize < capacity) {
            newSize = capacity;
        }
        // Add the elements
        SolutionSet union = new SolutionSet(newSize);
        for (int i = 0; i < size(); i++) {
            union.add(this.get(i));
        }

        // size() stays fixed during this loop because elements go into union, not this set, so i -
        // size() runs from 0 to the other set's size - 1.
        for (int i = size(); i < size() + solutionSet.size(); i++) {
            union.add(solutionSet.get(i - size()));
        }
        return union;
    }

    /**
     * A position at or beyond the end appends instead of throwing, so the set can grow past
     * capacity.
     */
    public void replace(int position, Solution solution) {
        if (position >= solutionsList.size()) {
            solutionsList.add(solution);
            return;
        }
        solutionsList.remove(position);
        solutionsList.add(position, solution);
    }

    /**
     * Write objectives to matrix
     *
     * @return objectives[size][], or null if the set is empty
     */
    public double[][] writeObjectivesToMatrix() {
        // An empty set yields null, not an empty array.
        if (size() == 0) {
            return null;
        }

        double[][] objectives = new double[size()][];

        for (int i = 0; i < size(); i++) {
            objectives[i] = Utils.getObjectives(get(i).getObjectives());
        }

        return objectives;
    }

    /**
     * Logs every solution at debug level.
     */
    public void printObjectives() {
        for (int i = 0; i < solutionsList.size(); i++) {
            LOG.debug(solutionsList.get(i).toString());
        }
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

}
