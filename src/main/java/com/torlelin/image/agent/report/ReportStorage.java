package com.torlelin.image.agent.report;

import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a client's test reports go: it creates each test's report folder, keeps the step results
 * the Controller built, and the generated reports' info.
 */
public class ReportStorage {
    /**
     * Volatile so every thread sees the folder of the latest createReportDir; createReportFile and
     * saveSummary write into it.
     */
    private volatile File lastReportDir = null;

    private final ExternalClientFileMapping fileMapping;
    /**
     * Synchronized for single calls only; iterating the list from getResults needs a lock on the
     * list itself.
     */
    private final List<Map<String, Object>> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Unlike results, this list is not synchronized.
     */
    private final List<Map<String, Object>> reports = new ArrayList<>();

    public ReportStorage(ExternalClientFileMapping fileMapping) {
        this.fileMapping = fileMapping;
    }

    /** The transaction summary file of the report being written. */
    public File createReportFile() {
        // Before any report folder was made, the file goes to the reports folder under the
        // settings.
        File dir = lastReportDir != null ? lastReportDir : new File(ProductSettings.getSettingsDir(), "reports");
        dir.mkdirs();
        return new File(dir, "transactions.csv");
    }

    /**
     * Creates testDir/<testName>_<time> (reportName instead when given); testDir null means the
     * reports folder under the settings. Returns null when the folder can't be made.
     */
    public File createReportDir(String testName, String testDir, String reportName) {
        File parent = testDir != null ? new File(testDir) : new File(ProductSettings.getSettingsDir(), "reports");
        // A given reportName is used as is, with no time and no replacing; otherwise characters
        // not allowed in Windows file names become "_", e.g. "my/test" gives
        // "my_test_yyyyMMdd_HHmmss_SSS".
        String name = reportName != null ? reportName
                : (testName == null ? "Untitled" : testName.replaceAll("[\\\\/:*?\"<>|]", "_"))
                + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        File dir = new File(parent, name);
        // mkdirs also returns false when the folder already exists, so an existing folder is
        // accepted.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        // Only a folder that exists becomes the last one.
        lastReportDir = dir;
        return dir;
    }

    /** For the manual report recorder, which has no client file mapping. */
    public ReportStorage() {
        this(null);
    }

    /**
     * Copies a generated report folder into testDir/<testName>_<time> (see createReportDir);
     * returns the copy, or null when it can't be made.
     */
    public File store(String testName, String testDir, File generated) {
        // lastReportDir already points at the new folder, even when the copy below fails and null
        // is returned.
        File dir = createReportDir(testName, testDir, null);
        if (dir != null) {
            try {
                org.apache.commons.io.FileUtils.copyDirectory(generated, dir);
            } catch (java.io.IOException e) {
                return null;
            }
        }
        return dir;
    }

    /** Writes the run's start, duration and result as summary.properties into the last report folder. */
    public void saveSummary(String runStarted, String duration, boolean passed) {
        // With no report folder made yet, no summary is written.
        if (lastReportDir == null) {
            return;
        }
        java.util.Properties summary = new java.util.Properties();
        // Null values become empty, as Properties rejects null.
        summary.setProperty("runStarted", runStarted == null ? "" : runStarted);
        summary.setProperty("duration", duration == null ? "" : duration);
        summary.setProperty("passed", Boolean.toString(passed));
        try (java.io.OutputStream out = new java.io.FileOutputStream(new File(lastReportDir, "summary.properties"))) {
            summary.store(out, null);
        } catch (java.io.IOException e) {
            // the report itself is kept; only its summary is missing
        }
    }

    public void store(Map<String, Object> result) {
        results.add(result);
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }

    public void addReportInfo(String pdfVersion, String path, double uploadTime) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("pdfVersion", pdfVersion);
        // The path is stored relative through the client's file mapping; without a mapping, or for
        // a null path, it is kept as given.
        info.put("path", fileMapping != null && path != null ? fileMapping.getRelativePath(path) : path);
        info.put("uploadTime", uploadTime);
        reports.add(info);
    }

    public List<Map<String, Object>> getReports() {
        return reports;
    }
}
