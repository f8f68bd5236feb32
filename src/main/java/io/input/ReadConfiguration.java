/*
 * Loads the algorithm configuration by deserializing a JSON file with Gson into a Configuration
 * object. The constructor does the read at once, so getConfiguration holds the parsed result right
 * after construction, or null when the file was missing. The main method is a small manual run
 * against config.json.
 */
package io.input;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.input.configuration.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the algorithm configuration from a JSON file.
 */
public final class ReadConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(ReadConfiguration.class.getName());

    private final String fileName;
    private Configuration configuration;

    public ReadConfiguration(String fileName) {
        this.fileName = fileName;
        // Reading here means callers need not call readDom themselves, and a later call re-reads
        // the file and replaces the stored configuration.
        readDom();
    }

    public void readDom() {
        BufferedReader reader = null;

        File file;
        try {
            file = new File(fileName);
            reader = new BufferedReader(new FileReader(file));

            Gson gson = new GsonBuilder().create();
            // Only a missing file is caught below, so exceptions Gson raises for malformed JSON
            // pass to the caller.
            configuration = gson.fromJson(reader, Configuration.class);

            // fromJson can give null, for example on an empty file, so the name is logged only
            // when an object was produced.
            if (configuration != null) {
                LOG.info("Read algorithm configuration: " + configuration.getAlgorithmName());
            }
        } catch (FileNotFoundException ex) {
            LOG.error("Read algorithm configuraiton error!", ex);

        } finally {
            // Closing in finally releases the file handle even when parsing throws.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                LOG.error("Read algorithm configuraiton error!", ex);
            }
        }
        
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public static void main(String[] args) {
        ReadConfiguration readAlgorithm = new ReadConfiguration("config.json");
        readAlgorithm.readDom();

        if (readAlgorithm.configuration != null) {
            readAlgorithm.getConfiguration().getParas();
        }
    }
    
}
