/*
 * Improves a routing solution by record-to-record travel, starting from a copy of the "solution"
 * input parameter. Each round runs an uphill phase, which may accept worsening neighbour moves
 * while the cost stays under (1 + epsilon) times the record, then a downhill phase that keeps only
 * improving moves; both reinsert customers after every operator pass. After maxStuck rounds
 * without lowering the record by more than 1E-3, a perturbation relocates high-detour customers
 * and the record is reset. The four shared operator objects carry a tentative move between
 * evaluate, cost queries and reverse, and update keeps the best copy that execute returns.
 */
package jvrp.metaheuristics.rof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.core.Route;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.metaheuristics.clarkeWright.NodePair;
import jvrp.operators.localSearchPair.LocalSearchPair;
import jvrp.operators.localSearchPair.PostsertPair;
import jvrp.operators.localSearchPair.PresertPair;
import jvrp.operators.localSearchPair.TwoOptCustomersPair;
import jvrp.operators.localSearchPair.TwoPointPair;
import jvrp.util.Fleet;
import jvrp.util.JMException;
import jvrp.util.Utils;
import jvrp.util.comparators.CompareLocalSearchPair;
import jvrp.util.comparators.SolutionComparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Record-to-Record Travel
 *
 */
public class RecordToRecord extends Algorithm {
  private static final Logger LOG = LoggerFactory.getLogger(RecordToRecord.class.getName());

  /**
   * Number of uphill passes; each pass runs all three operators over every node.
   */
  private int intensity = 20;
  /**
   * Rounds without record improvement allowed before a perturbation.
   */
  private int maxStuck = 5;
  private int maxPerturbs = 2;
  /**
   * Uphill tolerance: with record 1000 and epsilon 0.1, a worsening move is only kept if the
   * resulting cost stays below 1100.
   */
  private double epsilon = 0.1;
  /**
   * Fraction of customers ejectCustomers removes, before its cap of 100.
   */
  private final double ruinProb = 0.3;

  /**
   * Built in initial, so anything that ejects, sorts or inserts customers needs initial to have
   * run first.
   */
  private Fleet fleet;

  private final int ejectOption = 1; //1-random, 2-cost
  private final int injectOption = 2; //1-first, 2-best, 3-regret
  private final boolean useDynMaxStuck = false;

  private final LocalSearchPair presertPair = new PresertPair(null);
  private final LocalSearchPair postsertPair = new PostsertPair(null);
  private final LocalSearchPair twoOptPair = new TwoOptCustomersPair(null);
  private final LocalSearchPair twoPointPair = new TwoPointPair(null);
  /**
   * Used both as the modulus that picks an operator and as the number of operator passes.
   */
  private final int numOperators = 3;

  /**
   * Record
   */
  private double record;

  /**
   * Best solution ever visited
   */
  private Solution bestSolu;

  /**
   * Comparator for solutions
   */
  private Comparator soluComparator_;

  public RecordToRecord(Problem problem) {
    super(problem);
    name = "RecordToRecord";
  }

  /**
   * Overrides are read only when the key exists. The (int) and (double) casts unbox the stored
   * object, so a value of another boxed type throws ClassCastException.
   */
  public void initial() {
    fleet = new Fleet(problem);
    if (inputParameters.containsKey("intensity")) {
      intensity = (int) inputParameters.get("intensity");
    }
    if (inputParameters.containsKey("maxStuck")) {
      maxStuck = (int) inputParameters.get("maxStuck");
    }
    if (inputParameters.containsKey("maxPerturbs")) {
      maxPerturbs = (int) inputParameters.get("maxPerturbs");
    }
    if (inputParameters.containsKey("epsilon")) {
      epsilon = (double) inputParameters.get("epsilon");
    }
    soluComparator_ = new SolutionComparator();
  }

  /**
   * Keeps a copy of the solution if it is better than the best one so far
   *
   * @param soluSeed
   */
  public void update(Solution soluSeed) {
    // Only a result of exactly -1 counts as better. The stored value is a new Solution built from
    // the argument, not the same reference.
    int flag = soluComparator_.compare(soluSeed, bestSolu);
    if (flag == -1) {
      bestSolu = new Solution(soluSeed);
    }
  }

  /**
   * The callers pass 0 to 2, mapping to two-point, two-opt and presert in that order.
   */
  private LocalSearchPair findLocalSearchPair(int os) {
    LocalSearchPair ls = null;
    switch (os % numOperators) {
      case 0:
        ls = twoPointPair;
        break;
      case 1:
        ls = twoOptPair;
        break;
      case 2:
        ls = presertPair;
        break;
      case 3:
        ls = postsertPair;
        break;
      default:
        LOG.error("Error for best moveInfo in function findLocalSearch()!!!");
        break;
    }
    return ls;
  }

  /**
   * @param solu
   * @param os
   * @param cID1       customer
   * @param uphill     for uphill process
   * @param firstMoved
   * @throws JMException
   */
  private boolean localSearchPairProcess(Solution solu, int os, int cID1, boolean uphill, boolean firstMoved) throws JMException {
    int cID2_lm = -1;
    double minSaving_lm = Double.MAX_VALUE;
    LocalSearchPair ls = findLocalSearchPair(os);

    // Candidates are limited to the problem's neighbour list of cID1, not to every customer.
    List<Integer> searchSpace = solu.getProblem().getNeighbors(cID1);
    for (int k = 0; k < searchSpace.size(); k++) {
      int cID2 = searchSpace.get(k);
      if (cID1 == cID2) {
        continue;
      }
      // A position of -1 marks a customer that is skipped here, so pairs involving it are not
      // tried.
      if (solu.getInfo(cID1).getPos() == -1 || solu.getInfo(cID2).getPos() == -1) {
        continue;
      }

      int[] cIDs = {cID1, cID2};
      // evaluate prepares a tentative move; compare and getCost read the operator's state for that
      // move.
      if (ls.evaluate(solu, cIDs)) {
        //evaluate local search
        int flag = CompareLocalSearchPair.compare(ls, solu);
        // With firstMoved set, the first improving neighbour is applied and the method returns at
        // once, before any uphill move is chosen.
        if (flag == -1) {
          //Found better
          ls.move(solu, cIDs);
          update(solu);
          if (firstMoved) {
            return true;
          }
        } else if (uphill) {
          //Found worse (uphill process)
          double cost = Utils.getCost(solu);
          double costSaving = Utils.getCost(ls, solu);
          // Among worsening moves within the threshold, the one with the smallest cost change is
          // remembered rather than the first one found.
          if (cost + costSaving < (1 + epsilon) * record && costSaving < minSaving_lm) {
            minSaving_lm = costSaving;
            cID2_lm = cID2;
          }
        }
      }
      // Reached for every candidate that does not return early, including when evaluate was false
      // or a move was just applied.
      ls.reverse(solu, cIDs);
    }

    //uphill process
    if (uphill && cID2_lm != -1) {
      int[] cIDs = {cID1, cID2_lm};
      ls.execute(new Object[]{solu, cIDs});
    }

    return false;
  }

  /**
   * Uphill process
   *
   * @throws JMException
   */
  protected void uphill(Solution solu, List<Integer> nodes, int currPriority) throws JMException {
    boolean uphill = true;
    for (int i = 0; i < intensity; i++) {
      for (int j = 0; j < numOperators; j++) {
        Utils.getCost(solu);
        for (int k = 0; k < nodes.size(); k++) {
          int cID1 = nodes.get(k);
          localSearchPairProcess(solu, j, cID1, uphill, true);
        }
        // Customers with currPriority are reinserted after each operator pass, so the next pass
        // sees a complete solution again.
        injectCustomers(solu, currPriority);
        Utils.getCost(solu);
      }
      LOG.debug(String.format("   U: Curr(#C, #R, Dist) = (%d, %d, %.2f)\n",
            solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance()));
    }
  }

  /**
   * Downhill process
   *
   * @throws JMException
   */
  protected void downhill(Solution solu, List<Integer> nodes, int currPriority, boolean recursive) throws JMException {
    boolean uphill = false;

    // Operators run in order 0, 1, 2. Without recursive, as execute calls it, each runs exactly
    // once.
    for (int j = 0; j < numOperators; j++) {
      while (true) {
        double start = Utils.getCost(solu);

        for (int k = 0; k < nodes.size(); k++) {
          int cID1 = nodes.get(k);
          localSearchPairProcess(solu, j, cID1, uphill, true);
        }
        injectCustomers(solu, currPriority);
        double end = Utils.getCost(solu);
        // Repeats an operator only while a pass lowers the cost by more than 1E-3.
        if (!recursive || end >= start - 1E-3)
          break;
      }
    }
    LOG.debug(String.format("   D: Curr(#C, #R, Dist) = (%d, %d, %.2f)\n",
          solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance()));
    update(solu);
  }

  /**
   * Collects the customers of all routes of the solution
   *
   * @param solu
   */
  private List<Integer> findNodes(Solution solu) {
    List<Integer> nodes = new ArrayList<>();
    for (int i = 0; i < solu.numOfRoutes(); i++) {
      Route route = solu.getRoute(i);
      // Nodes follow route order, then customer order within each route.
      List<Integer> customers = new ArrayList<>(route.getCustomerList());
      nodes.addAll(customers);
    }
    return nodes;
  }

  /**
   * Queue of customers ordered by the inverse of their removal saving
   *
   * @param solu
   */
  private PriorityQueue<NodePair> createSaving(Solution solu) {
    // PriorityQueue rejects an initial capacity below 1, so an empty solution still gets capacity
    // 1.
    int size = solu.numOfCustomers();
    if (size == 0) {
      size = 1;
    }
    PriorityQueue<NodePair> savingPQ = new PriorityQueue<>(size, new Comparator<NodePair>() {
      @Override
      public int compare(NodePair o1, NodePair o2) {
        double objective1 = o1.getValue();
        double objective2 = o2.getValue();
        if (objective1 < objective2) {
          return -1;
        } else if (objective1 > objective2) {
          return 1;
        } else {
          return 0;
        }
      }
    });
    Problem prob = solu.getProblem();
    for (int i = 0; i < solu.numOfRoutes(); i++) {
      Route route = solu.getRoute(i);
      for (int j = 0; j < route.numOfCustomers(); j++) {
        int cID = route.getCustomer(j);
        int cID_prev = solu.getPrevCustomer(cID);
        int cID_next = solu.getNextCustomer(cID);
        // The value is the inverse of the customer's detour, so larger detours sort first. For
        // distances 5, 5 and 6 the detour is 4 and the value is about 0.25; a detour of 1 gives
        // about 1.
        double saving = 1.0 / (1E-3 + prob.getDistance(cID_prev, cID) + prob.getDistance(cID, cID_next) -
              prob.getDistance(cID_prev, cID_next));
        NodePair np = new NodePair(cID, cID, saving);
        savingPQ.add(np);
      }
    }
    return savingPQ;
  }

  private void perturb(Solution solu) throws JMException {
    PriorityQueue<NodePair> SavingPQ = createSaving(solu);
    // Relocates a fifth of the customers, capped at 30: 120 customers give 24, 200 give 30, and
    // fewer than 5 give none.
    int size = Math.min(30, solu.numOfCustomers() / 5);
    for (int k = 0; k < size; k++) {
      int best_cID = -1;
      double best_savingDist = Double.MAX_VALUE;
      String type = "noname";
      // The queue order is fixed at creation and is not recomputed as customers move.
      NodePair np = SavingPQ.peek();
      int cID = np.getNode1();

      for (int i = 0; i < solu.numOfRoutes(); i++) {
        Route route = solu.getRoute(i);
        int b = -1;
        for (int j = 0; j < route.numOfCustomers(); j++) {
          b = route.getCustomer(j);
          // Tries inserting cID before each customer of every route, keeping the cheapest cost
          // change and the operator that produced it.
          if (presertPair.evaluate(solu, new int[]{cID, b})) {
            double costSaving = Utils.getCost(presertPair, solu);
            if (costSaving < best_savingDist) {
              best_savingDist = costSaving;
              best_cID = b;
              type = presertPair.getName();
            }
          }
          presertPair.reverse(solu, new int[]{cID, b});
        }

        // Appending after the route's last customer is the one position presert cannot reach.
        b = route.last();
        if (postsertPair.evaluate(solu, new int[]{cID, b})) {
          double costSaving = Utils.getCost(postsertPair, solu);
          if (costSaving < best_savingDist) {
            best_savingDist = costSaving;
            best_cID = b;
            type = postsertPair.getName();
          }
        }
        postsertPair.reverse(solu, new int[]{cID, b});
      }
      // Nothing moves if no insertion passed evaluate.
      if (best_cID != -1) {
        if (type == null ? presertPair.getName() == null : type.equals(presertPair.getName())) {
          presertPair.execute(new Object[]{solu, new int[]{cID, best_cID}});
        } else {
          postsertPair.execute(new Object[]{solu, new int[]{cID, best_cID}});
        }
      }
      update(solu);
      SavingPQ.poll();
    }
  }

  protected void ejectCustomers(Solution solu, int currPriority) {
    // The fraction is floored: 50 customers give 15, and 400 give 120, which is capped to 100.
    int ejectSize = (int) (solu.numOfCustomers() * ruinProb);
    if (ejectSize > 100)
      ejectSize = 100;
    switch (ejectOption) {
      case 1:
        fleet.ejectCustomerRandom(solu, ejectSize, currPriority);
        break;
      case 2:
        fleet.ejectCustomerCost(solu, ejectSize, currPriority);
        break;
    }
    update(solu);
  }

  protected void injectCustomers(Solution solu, int currPriority) {
    // Option 1 fixes the sort order passed to the fleet; injectOption 2 then inserts each customer
    // at its best position.
    int insertOption = 1;
    List<Integer> candidate = Utils.candidateInjectCustomers(solu, currPriority);
    List<Integer> custIDs = fleet.sortInjectCustomers(candidate, insertOption);

    switch (injectOption) {
      case 1:
        fleet.injectCustomerFirst(solu, custIDs);
        break;
      case 2:
        //Insert best
        fleet.injectCustomerBest(solu, custIDs);
        break;
      case 3:
        //Insert by regret
        fleet.injectCustomerRegret(solu, custIDs);
        break;
    }
    update(solu);
  }

  private String debugInfo(Solution solu) {
    // Guards logging before any best solution has been stored.
    if (bestSolu == null) {
      return "Null bestSolution\n";
    }
    return String.format("(#C #R Dist) solu = (%d, %d, %.2f), best = (%d, %d, %.2f)",
          solu.numOfCustomers(), solu.numOfRoutes(), solu.getObjectives().getDistance(),
          bestSolu.numOfCustomers(), bestSolu.numOfRoutes(), bestSolu.getObjectives().getDistance());
  }

  public String algorithmInfo() {
    // Concatenates the four operators' descriptions and logs them at debug level.
    String str = presertPair.toString() + postsertPair.toString()
          + twoPointPair.toString() + twoOptPair.toString();
    LOG.debug(str);
    return str;
  }

  @Override
  public SolutionSet execute() throws JMException, ClassNotFoundException {
    // Resets parameters and the fleet, so fields set by an earlier run are overwritten.
    initial();

    int currPriority = (int) getInputParameter("currPriority");
    Solution soluSeed = (Solution) getInputParameter("solution");
    int maxPriority = (int) getInputParameter("maxPriority");
    Solution solu = new Solution(soluSeed);
    update(solu);

    // The first round starts at 0, while later rounds restart at 1, so the first round may run one
    // extra iteration.
    int stuck = 0;
    int perturbs = 0;
    int dynMaxStuck = maxStuck;
    // The record is the reference cost for the uphill threshold.
    record = Utils.getCost(solu);
    while (perturbs < maxPerturbs) {
      while (stuck < dynMaxStuck) {
        List<Integer> nodes = findNodes(solu);
        uphill(solu, nodes, currPriority);
        double cost = Utils.getCost(solu);
        // An uphill improvement lowers the record but does not reset the stuck counter; only a
        // downhill improvement does.
        if (cost < record - 1E-3) {
          record = cost;
        }
        nodes = findNodes(solu);
        downhill(solu, nodes, currPriority, false);
        cost = Utils.getCost(solu);
        if (cost < record - 1E-3) {
          record = cost;
          stuck = 1;
        } else {
          stuck++;
        }
        LOG.debug("   stuck = {}, {}", stuck, debugInfo(solu));
      }

      perturb(solu);
      // The record is reset to the perturbed cost even when that cost is worse, so the next uphill
      // threshold follows the new solution.
      record = Utils.getCost(solu);
      stuck = 1;
      perturbs++;
      LOG.debug("perturbs = {}, {}", perturbs, debugInfo(solu));
    }

    // Returns the best solution stored by update, not the final working solution.
    SolutionSet solus = new SolutionSet(1);
    solus.add(bestSolu);

    return solus;
  }
}
