/*
 * Runs each listed problem file through each listed algorithm name, times every run and writes a
 * tab-separated summary table. execute sets the problem and algorithm lists, then for each pair
 * builds a Command from parseArgs, overrides its input, output and algorithm name, and runs
 * Preprocess, the algorithm and Postprocess in turn. The first solution and the elapsed seconds go
 * into grids indexed by problem row and algorithm column. getExperimentalResults reads those
 * grids, so it runs only after every pair has finished; a pair that threw keeps a null solution
 * and a zero time.
 */
package io.solver;

import io.input.command.Command;
import io.solver.postprocess.Postprocess;
import io.solver.preprocess.Preprocess;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import jvrp.core.Algorithm;
import jvrp.core.Solution;
import jvrp.core.SolutionSet;
import jvrp.util.JMException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunExperiment {

    private static final Logger LOG = LoggerFactory.getLogger(RunExperiment.class.getName());
    private String[] probs;
    private String[] algos;
    /**
     * Row i matches probs[i] and column j matches algos[j]; execute sizes both grids from the
     * lists, so the lists must be set first.
     */
    private Solution[][] solus;
    private double[][] times;

    /**
     * Ignores the process arguments and parses a fixed argument string instead; only the cost
     * option can change, through the jlogistics.mapService system property. If parsing fails, the
     * error is logged and null is returned.
     */
    private CommandLine parseArgs() {
        String argString = "-n 500  -t 8 -i TEST.json -o TESTSol.json "
                + "-c " + System.getProperty("jlogistics.mapService", "http://203.0.113.10:80/map/distance_matrix") + " -a config.json "
                + "-s capacity_timeWindow_completedBeforeDueTime_"
                + "restrictJobsToSpecificVehicles_priorityJob_consolidation";
        String[] args = argString.split(" ");
        Options options = new Options();
        options.addOption("a", "algorithm", true, "Algorithm configuration xml file")
                .addOption("c", "cost", true, "Costing matrix")
                .addOption("h", "help", false, "help")
                .addOption("i", "input", true, "Input file")
                .addOption("if", "iformat", true, "Input format. Default = json")
                .addOption("n", "maxInterations", true, "Maximum number of iterations. Default = 500")
                .addOption("o", "output", true, "Output file")
                .addOption("s", "constraints", true, "Set up constraints, valid values=capacity"
                        + "_timeWindow_restrictJobsToSpecificVehicles_priorityJob"
                        + "_completedBeforeDueTime_consolidation")
                .addOption("t", "thread", true, "Maximum number of threads will be use Default = 4")
                .addOption("bf", "bruteforce", false, "using brute force to get solution (#customer < 10)")
                .addOption("d", "dynamicVehicleRouting", true, "using dynamic vehicle routing: 0/1/2/3/4 means "
                        + "evalute solution, handle one urgent order, inject customers into best position,"
                        + " and re-optimize by MA")
                .addOption("ds", "dvrp-select solution", true, "The solution to be evaluated. Null = select the "
                        + "solution from candidate solutions with the least distance")
                .addOption("maxRunningTime", "maxRunningTime", true, "The maximum ruining time for algorithm")
                .addOption("v", "version", false, "Get the version of solver");
        CommandLineParser parser = new GnuParser();
        CommandLine cmdLine = null;
        try {
            cmdLine = parser.parse(options, args);
        } catch (ParseException ex) {
            LOG.error("parse option error!", ex);
        }
        return cmdLine;
    }

    /**
     * The header puts each algorithm name followed by four tabs, one per metric column, so with ma
     * and fma it reads tab, ma, four tabs, fma, four tabs; each body row has the problem name and
     * then four cells per algorithm.
     */
    private void getExperimentalResults() {
        String metrics = "(#C\tNV\tTD\tTime)\t";
        String head = "\t";
        String body = "";
        for (String algo : algos) {
            head += algo + "\t\t\t\t";
        }
        for (int i = 0; i < probs.length; i++) {
            String prob = probs[i];
            body += prob + "\t";
            for (int j = 0; j < algos.length; j++) {
                // Four dashes keep the failed cell as wide as a filled one, so later columns stay
                // aligned under their headers.
                if (solus[i][j] == null) {
                    // this pair failed: its error is logged
                    body += "-\t-\t-\t-\t";
                    continue;
                }
                // A run with 50 customers, 5 routes, distance 1234.567 and 2.5 seconds gives 50,
                // 5, 1234.57 and 2.50, each followed by a tab.
                body += String.format("%d\t%d\t%.2f\t%.2f\t",
                        solus[i][j].numOfCustomers(),
                        solus[i][j].numOfRoutes(),
                        solus[i][j].getObjectives().getDistance(),
                        times[i][j]);
            }
            body += "\n";
        }
        String text = String.format("\n\n%s\n%s\n%s", metrics, head, body);
        LOG.debug(text);
        // Writes to experiment.txt in the working directory and replaces any earlier content; a
        // write failure is only logged.
        try (BufferedWriter out = new BufferedWriter(new FileWriter("experiment.txt"))) {
            out.write(text);
        } catch (IOException ex) {
            LOG.error("write experiment.txt error!", ex);
        }
    }

    private void copy() {
        probs = new String[]{
            "QI-Problem1.json",
            "QI-Problem2.json",
            "QI-Problem3.json",
            "QI-Problem4.json",
            "QI-Problem5.json",
            "QI-Problem6.json",
            "Cust_100.json",
            "Cust_250.json",
            "Cust_500.json",
            "Cust_1000.json"
        };
        algos = new String[]{
            "ma",
            "fma",
        };
    }

    /**
     * Every pair gets a new Command, so the input, output and algorithm overrides set for one pair
     * never carry over to the next.
     */
    public void execute() {
        probs = new String[]{
            "QI-Problem1.json",
            "QI-Problem2.json",
            "QI-Problem3.json",
            "QI-Problem4.json",
            "QI-Problem5.json",
            "QI-Problem6.json"
        };
        algos = new String[]{
            "ma",
            "fma",
        };
        solus = new Solution[probs.length][algos.length];
        times = new double[probs.length][algos.length];

        for (int i = 0; i < probs.length; i++) {
            String prob = probs[i];
            for (int j = 0; j < algos.length; j++) {
                String algo = algos[j];
                try {
                    Command cmd = new Command(parseArgs());
                    cmd.setInputFile(prob);
                    // For ma on QI-Problem1.json the output file is ma_QI-Problem1.json, so runs
                    // of the same problem do not overwrite each other.
                    cmd.setOutputFile(algo + "_" + prob); // each pair its own solution file
                    cmd.getReadConfiguration().getConfiguration().setAlgorithmName(algo);
                    Preprocess preprocess = new Preprocess(cmd);
                    preprocess.execute();
                    Algorithm algorithm = preprocess.getAlgorithm();
                    // Only algorithm.execute is timed; preprocessing and postprocessing fall
                    // outside the measured interval.
                    long initTime = System.currentTimeMillis();
                    SolutionSet population = algorithm.execute();
                    // Milliseconds become seconds, so 2500 ms is stored as 2.5.
                    double estimatedTime = (System.currentTimeMillis() - initTime) / 1000.0;  // Seconds
                    // The result is stored before Postprocess runs, so the pair still shows in the
                    // table if postprocessing throws.
                    solus[i][j] = population.get(0);
                    times[i][j] = estimatedTime;
                    Postprocess postprocess = new Postprocess(cmd, algorithm, population);
                    postprocess.execute(preprocess.getInvalidJobIDList(), estimatedTime);

                    LOG.debug("Time for algorithm: {} Seconds", estimatedTime);
                } catch (JMException ex) {
                    LOG.error("Run experiment error!", ex);
                } catch (ClassNotFoundException ex) {
                    LOG.error("Run experiment error!", ex);
                } catch (RuntimeException ex) {
                    LOG.error("Run experiment error!", ex);
                }
            }
        }
        // Called once, after both loops, so the table covers every pair, failed ones included.
        getExperimentalResults();
    }

    /**
     * Command-line arguments are not passed on; all settings come from the lists in execute and
     * the fixed string in parseArgs.
     */
    public static void main(String[] args) {
        RunExperiment runExp = new RunExperiment();
        runExp.execute();
    }
}
