/*
 * Turns a parsed command into a configured algorithm. It reads, parses and validates the problem,
 * picks a map service and, in any non-negative dvrp mode, also loads a prior solution. It then
 * chooses a Settings class, builds the parameter map and calls configure. Modes 0 to 4 select
 * fixed classes; any other value falls through to brute force or to the algorithm named in the
 * configuration. getAlgorithm and getInvalidJobIDList return null until execute has finished.
 */
package io.solver.preprocess;

import io.input.ReadProblem;
import io.input.command.Command;
import io.input.configuration.Configuration;

import java.util.HashMap;
import java.util.List;

import jvrp.core.Algorithm;
import jvrp.core.Problem;
import jvrp.experiments.Settings;
import jvrp.experiments.settings.BF_Settings;
import jvrp.experiments.settings.CMA_Settings;
import jvrp.experiments.settings.DVRPEVAL_Settings;
import jvrp.experiments.settings.DVRPNN_Settings;
import jvrp.experiments.settings.DVRPROUTE_Settings;
import jvrp.experiments.settings.DVRPSO_Settings;
import jvrp.experiments.settings.FMA_Settings;
import jvrp.experiments.settings.MA_Settings;
import jvrp.experiments.settings.ROF_Settings;
import jvrp.util.JMException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read and validate the problem, load the costs and build the algorithm.
 */
public class Preprocess {

    private static final Logger LOG = LoggerFactory.getLogger(Preprocess.class.getName());
    private final Command cmd;
    private Algorithm algorithm;
    /**
     * Job ids that ReadProblem rejected during validation, copied in by execute.
     */
    private List<String> invalidJobIDList;

    public Preprocess(Command cmd) {
        this.cmd = cmd;
    }

    // parameters of the named algorithm block of config.json, plus the running time limit
    private HashMap<String, Object> findParas(String algorithmName) {
        Configuration config = cmd.getReadConfiguration().getConfiguration();
        String configName = config.getAlgorithmName();
        // Switches the configuration to the requested name only long enough for getParas to return
        // that block, then restores the original name. Copying into a new map means the later put
        // cannot touch the map the configuration returned.
        config.setAlgorithmName(algorithmName);
        HashMap<String, Object> paras = new HashMap<>(config.getParas());
        config.setAlgorithmName(configName);
        // Added after the copy, so it replaces any same-named entry from the configuration block.
        paras.put("maxRunningTime", cmd.getMaxRunningTime());
        return paras;
    }

    public void execute() throws JMException, ClassNotFoundException {
        ReadProblem rp = new ReadProblem(cmd);
        rp.readDom();
        rp.parseSettings();
        rp.parseProblem();
        rp.validateProblem();
        rp.findMapService();
        // The loaded solution is passed to the algorithm later as the "solution" parameter.
        if (cmd.getDvrp() >= 0) {
            rp.parseSolution(cmd.getSelectSolution());
        }
        invalidJobIDList = rp.getInvalidJobIDList();

        Problem problem = rp.getProblem();
        String algorithmName = cmd.getReadConfiguration().getConfiguration().getAlgorithmName();
        Settings settings;
        // Modes 0 to 2 and brute force keep this empty map; the only entry they can receive is the
        // solution added below.
        HashMap<String, Object> paras = new HashMap<>();
        if (cmd.getDvrp() == 0) {
            settings = new DVRPEVAL_Settings(problem);
        } else if (cmd.getDvrp() == 1) {
            settings = new DVRPSO_Settings(problem);
        } else if (cmd.getDvrp() == 2) {
            settings = new DVRPNN_Settings(problem);
        } else if (cmd.getDvrp() == 3) {
            settings = new DVRPROUTE_Settings(problem);
            paras = findParas("rof");
        } else if (cmd.getDvrp() == 4) {
            settings = new MA_Settings(problem);
            paras = findParas("ma");
        } else if (cmd.isBruteForce()) {
            settings = new BF_Settings(problem);
        } else {
            // Names match case-insensitively, e.g. "FMA" selects FMA_Settings; an unknown name
            // throws before findParas runs.
            switch (algorithmName.toLowerCase()) {
                case "rof":
                    settings = new ROF_Settings(problem);
                    break;
                case "ma":
                    settings = new MA_Settings(problem);
                    break;
                case "fma":
                    settings = new FMA_Settings(problem);
                    break;
                case "cma":
                    settings = new CMA_Settings(problem);
                    break;
                default:
                    throw new JMException("No such algorithm: " + algorithmName);
            }
            paras = findParas(algorithmName);
        }
        // Any dvrp mode above 4 also gets the solution here, because the test is >= 0 and not
        // limited to 0 to 4.
        if (cmd.getDvrp() >= 0) {
            paras.put("solution", rp.getSolution());
        }

        try {
            algorithm = settings.configure(paras);
        } catch (IllegalAccessException ex) {
            // The IllegalAccessException is rewrapped with only its message, so callers handle a
            // single exception type.
            throw new JMException("Configure algorithm error: " + ex.getMessage());
        }
        if (cmd.getDvrp() == 3) {
            // DVRPROUTE_Settings keeps only the solution; DVRPROUTE passes its parameters on to ROF_Settings
            paras.forEach(algorithm::setInputParameter);
        }
        LOG.info("Algorithm: {}", algorithm.getName());
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public List<String> getInvalidJobIDList() {
        return invalidJobIDList;
    }
}
