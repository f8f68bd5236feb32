/*
 * Runs one solver job from command-line arguments. It parses them into a Command, and answers a
 * version or help query and stops. Otherwise Preprocess builds the algorithm, the run is timed,
 * and the resulting population goes to Postprocess for output. parseArgs must run before the help
 * branch, because it fills the options field that HelpFormatter prints.
 */
package io.solver;

import io.input.command.Command;
import io.solver.postprocess.Postprocess;
import io.solver.preprocess.Preprocess;

import javax.swing.JOptionPane;

import jvrp.core.Algorithm;
import jvrp.core.SolutionSet;
import jvrp.util.JMException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Optimization {

    private final String version = "6.9.7";
    private static final Logger LOG = LoggerFactory.getLogger(Optimization.class.getName());
    /**
     * Kept from construction so parseArgs can read them later.
     */
    private final String[] args;
    private Options options;

    public Optimization(String[] args) {
        this.args = args;
    }

    /**
     * Registers every accepted flag on a fresh Options, then parses with the GNU-style parser; on
     * any parse exception it logs and returns null, and execute passes that null to Command
     * unchecked.
     */
    private CommandLine parseArgs() {
        options = new Options();
        options.addOption("a", "algorithm", true, "Algorithm configuration json file")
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
                .addOption("version", "version", false, "Get the version of solver");
        // The short names include multi-letter ones such as "if", "bf" and "ds", which this parser
        // accepts after a single dash.
        CommandLineParser parser = new GnuParser();
        CommandLine cmdLine = null;
        try {
            cmdLine = parser.parse(options, args);
        } catch (Exception ex) {
            LOG.error("Parse option error!");
        }
        return cmdLine;
    }

    public void execute() {
        LOG.info("jLogistics version: {}", version);
        try {
            // Command wraps the parsed line; its query methods decide whether this run only prints
            // information.
            Command cmd = new Command(parseArgs());
            if(cmd.isQueryVersion()) {
                System.out.println(version);
                return;
            }
            if (cmd.isQueryHelp()) {
                new HelpFormatter().printHelp("jlogistics", options);
                return;
            }
            Preprocess preprocess = new Preprocess(cmd);
            preprocess.execute();
            Algorithm algorithm = preprocess.getAlgorithm();
            LOG.info("Prepare for optimization");
            // Timing brackets only algorithm.execute, so preprocessing and output are excluded;
            // for example, 2500 ms elapsed becomes 2.5 seconds.
            long initTime = System.currentTimeMillis();
            SolutionSet population = algorithm.execute();
            double estimatedTime = (System.currentTimeMillis() - initTime) / 1000.0;
            Postprocess postprocess = new Postprocess(cmd, algorithm, population);
            // Passes the invalid job ID list collected during preprocessing, with the run time in
            // seconds, to the output step.
            postprocess.execute(preprocess.getInvalidJobIDList(), estimatedTime);
            LOG.debug("Time for algorithm: {}s", estimatedTime);
        } catch (JMException ex) {
            LOG.error("jvrp optimization error!", ex);
        } catch (ClassNotFoundException ex) {
            LOG.error("jvrp optimization error!", ex);
        }
    }

    /**
     * Shows a modal information dialog with no parent frame, prefixing the title with "InfoBox: ".
     */
    protected void infoBox(String infoMessage, String titleBar) {
        JOptionPane.showMessageDialog(null, infoMessage,
                "InfoBox: " + titleBar, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Any exception that escapes execute prints its message to standard error and ends the process
     * with exit status 1.
     */
    public static void main(String[] args) {
        try {
            Optimization opt = new Optimization(args);
            opt.execute();
        } catch (Exception exp) {
            System.err.println("Optimization failed. Reason: " + exp.getMessage());
            System.exit(1);
        }
    }
}
