/*
 * Base for input validators, where each subclass checks a single Node and a whole Problem. Job IDs
 * that fail go into invalidNodeList, and toString turns that list into a one-line summary.
 */
package io.error;

import java.util.ArrayList;
import java.util.List;

import jvrp.core.Node;
import jvrp.core.Problem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Error {

    private static final Logger LOG = LoggerFactory.getLogger(Error.class.getName());

    protected final String name;
    /**
     * Subclasses fill this during checkProblem, and nothing here clears it, so repeated checks add
     * to the same list.
     */
    protected List<String> invalidNodeList = new ArrayList<>();

    public Error(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getInvalidNodeList() {
        return invalidNodeList;
    }

    public String toString() {

        String str = "";

        // Joins entries with ", " and closes the bracket after the last one, so entries A and B
        // give "[A, B]" after the prefix.
        if (invalidNodeList != null && !invalidNodeList.isEmpty()) {
            str = "Invlidate List: [";
            int size = invalidNodeList.size();
            for (int i = 0; i < size - 1; i++) {
                str += invalidNodeList.get(i) + ", ";
            }

            str += invalidNodeList.get(size - 1) + "]";
        }
        else {
            str = "All valiate";
        }

        return str;
    }

    public abstract boolean checkNode(Node node);

    public abstract boolean checkProblem(Problem problem);
}
