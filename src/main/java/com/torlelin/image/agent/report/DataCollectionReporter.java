package com.torlelin.image.agent.report;

import java.util.Properties;

/**
 * Collects a test's data (name, steps, verdict) for the manager server in legacy mode.
 */
public class DataCollectionReporter extends ReportEntry {
    public DataCollectionReporter() {
        super("datacollection");
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        // Left out when the test name is null, because Properties rejects null values.
        if (getTestName() != null) {
            properties.setProperty("name", getTestName());
        }
        // Counts every reported step, passed or failed.
        properties.setProperty("steps", Integer.toString(getOutFiles().size()));
        properties.setProperty("status", isPassed() ? "pass" : "fail");
        return properties;
    }
}
