/*
 * Turns a parsed Apache Commons CLI command line into run options, filling in defaults where an
 * option is absent. The constructor reads every option once. The optional config file is loaded
 * into a ReadConfiguration, and the constraint string is parsed into a ParseConstraints right
 * away. Getters hand these values out afterwards, and a few setters let callers replace the input
 * file, output file, version flag or parsed constraints.
 */
package io.input.command;

import io.configuration.Setting;
import io.input.ReadConfiguration;

import org.apache.commons.cli.CommandLine;

public class Command {
    private String inputFile;
    private String outputFile;
    private String costMatrixFile;
    private String configFile;
    private int maxIteration;
    private String constraints;
    private int numThread;
    private int dvrp;
    private int selectSolution;
    private double maxRunningTime;
    private boolean queryVersion;
    private boolean queryHelp;
    private boolean bruteForce;
    
    /**
     * Stays null unless the s option is given; otherwise it holds constraints the constructor has
     * already parsed.
     */
    private ParseConstraints parseConstraints;
    /**
     * Null unless the a option is present with a value.
     */
    private ReadConfiguration readConfiguration;
    private final Setting setting;

    public Command(CommandLine cmdLine) {        
        if (cmdLine.hasOption("a")) {
            configFile = cmdLine.getOptionValue("a");
            // getOptionValue can return null for an option given without an argument, so a
            // ReadConfiguration is only built for an actual path.
            if (configFile != null) {
                readConfiguration = new ReadConfiguration(configFile);
            }            
        }
        
        if (cmdLine.hasOption("c")) {
            costMatrixFile = cmdLine.getOptionValue("c");
        }
        
        if (cmdLine.hasOption("i")) {
            inputFile = cmdLine.getOptionValue("i");
        }
        
        if (cmdLine.hasOption("n")) {
            // Without n, maxIteration keeps the int default of zero. A non-numeric value throws
            // NumberFormatException here, and the same holds for the t, d, ds and maxRunningTime
            // values below.
            maxIteration = Integer.parseInt(cmdLine.getOptionValue("n"));
        }
        
        if (cmdLine.hasOption("o")) {
            outputFile = cmdLine.getOptionValue("o");
        }
        
        if (cmdLine.hasOption("s")) {
            constraints = cmdLine.getOptionValue("s");
            // parse() runs during construction, so the object returned by getParseConstraints is
            // already parsed.
            parseConstraints = new ParseConstraints(constraints);
            parseConstraints.parse();
        }
        
        // Two threads unless t overrides it.
        numThread = 2;
        if (cmdLine.hasOption("t")) {
            numThread = Integer.parseInt(cmdLine.getOptionValue("t"));
        } 
        
        // -1 marks that d was not given; ds uses the same sentinel just below.
        dvrp = -1;
        if (cmdLine.hasOption("d")) {
            dvrp = Integer.parseInt(cmdLine.getOptionValue("d"));
        }
        
        selectSolution = -1;
        if (cmdLine.hasOption("ds")) {
            selectSolution = Integer.parseInt(cmdLine.getOptionValue("ds"));
        }
        
        // Without the option the limit is the largest double, which leaves the running time
        // effectively unbounded.
        maxRunningTime = Double.MAX_VALUE;
        if (cmdLine.hasOption("maxRunningTime")) {
            maxRunningTime = Double.parseDouble(cmdLine.getOptionValue("maxRunningTime"));
        }
        
        queryVersion = false;
        if (cmdLine.hasOption("version")) {
            queryVersion = true;
        }
        
        // Both flags are plain presence checks; any argument given with them is ignored.
        queryHelp = cmdLine.hasOption("h");
        bruteForce = cmdLine.hasOption("bf");
        
        // The Setting is created with no arguments, separately from the configuration file read
        // above.
        setting = new Setting();
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getCostMatrixFile() {
        return costMatrixFile;
    }

    public String getInputFile() {
        return inputFile;
    }
    
    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    public int getMaxIteration() {
        return maxIteration;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getConstraints() {
        return constraints;
    }

    public int getNumThread() {
        return numThread;
    }

    public int getDvrp() {
        return dvrp;
    }

    public int getSelectSolution() {
        return selectSolution;
    }

    public double getMaxRunningTime() {
        return maxRunningTime;
    }
    
    public ReadConfiguration getReadConfiguration() {
        return readConfiguration;
    }

    public Setting getSetting() {
        return setting;
    }
    
    public boolean isQueryVersion() {
        return queryVersion;
    }

    public void setQueryVersion(boolean queryVersion) {
        this.queryVersion = queryVersion;
    }

    public boolean isQueryHelp() {
        return queryHelp;
    }

    public boolean isBruteForce() {
        return bruteForce;
    }

    public ParseConstraints getParseConstraints() {
        return parseConstraints;
    }

    public void setParseConstraints(ParseConstraints parseConstraints) {
        this.parseConstraints = parseConstraints;
    }

}
