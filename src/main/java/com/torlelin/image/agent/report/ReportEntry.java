package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A reporter of one test, started by the client's setReporter: it keeps the steps the Controller
 * reports and, on generateReport, writes them as report.xml into the test's report folder.
 */
public class ReportEntry {
    private final String type;
    private final List<Map<String, Object>> steps = new ArrayList<>();
    private String id;
    private String applicationTitle;
    private String applicationPackage;
    private String applicationVersion;
    private String projectPath;
    private String testName;
    private File reportFile;
    private boolean showImageAsLink = false;
    private String reportPath;

    public ReportEntry(String type) {
        this.type = type;
    }

    public String getType() { return type; }
    public void setId(String id) { this.id = id; }
    public void setApplicationTitle(String applicationTitle) { this.applicationTitle = applicationTitle; }
    public void setApplicationPackage(String applicationPackage) { this.applicationPackage = applicationPackage; }
    public void setApplicationVersion(String applicationVersion) { this.applicationVersion = applicationVersion; }
    public void setProjectPath(String projectPath) { this.projectPath = projectPath; }
    public void setTestName(String testName) { this.testName = testName; }
    public String getTestName() { return testName; }
    public void setReportFile(File reportFile) { this.reportFile = reportFile; }
    public void setShowImageAsLink(boolean showImageAsLink) { this.showImageAsLink = showImageAsLink; }
    /**
     * The report "file" is a folder: generateReport writes report.xml inside it.
     */
    public File getReportDirectory() { return reportFile; }
    public String getReportFolder() { return reportFile == null ? null : reportFile.getAbsolutePath(); }
    public List<Map<String, Object>> getOutFiles() { return steps; }
    public String getReportPath() { return reportPath; }
    public String getPdfVersion() { return null; }
    public double getUploadTime() { return -1; }

    /** Adds one command result as a step and returns the step's index. */
    public int addToReport(Map<String, Object> result, DeviceGenericInfo device, Date monitorStart, List<?> commandParameters) {
        // Works on a copy, so later changes to the caller's map do not reach the step, and the
        // device and parameters go into the copy only.
        Map<String, Object> step = new LinkedHashMap<>(result);
        if (device != null) {
            step.put("device", device.getModel());
        }
        if (commandParameters != null) {
            step.put("parameters", String.valueOf(commandParameters));
        }
        steps.add(step);
        // This index equals the step's index attribute in report.xml.
        return steps.size() - 1;
    }

    /**
     * Only a status of Boolean.FALSE fails a step; a missing status or the string "false" counts
     * as passed, and no steps at all means passed.
     */
    public boolean isPassed() {
        for (Map<String, Object> step : steps) {
            if (Boolean.FALSE.equals(step.get("status"))) {
                return false;
            }
        }
        return true;
    }

    /** Writes report.xml into the report folder and returns that folder's path. */
    public String generateReport() {
        // Without a report folder nothing is written and reportPath keeps its earlier value.
        if (reportFile == null) {
            return null;
        }
        // If the folder cannot be made, opening the file fails and surfaces as the
        // IllegalStateException below.
        reportFile.mkdirs();
        File xml = new File(reportFile, "report.xml");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(xml), StandardCharsets.UTF_8)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<report type=\"" + esc(type) + "\" test=\"" + esc(testName) + "\" id=\"" + esc(id)
                    + "\" application=\"" + esc(applicationTitle) + "\" package=\"" + esc(applicationPackage)
                    + "\" version=\"" + esc(applicationVersion) + "\" project=\"" + esc(projectPath)
                    + "\" status=\"" + (isPassed() ? "pass" : "fail") + "\" imageAsLink=\"" + showImageAsLink + "\">\n");
            for (int i = 0; i < steps.size(); i++) {
                Map<String, Object> step = steps.get(i);
                w.write("  <step index=\"" + i + "\" status=\"" + esc(step.get("status")) + "\" image=\""
                        + esc(step.get("outFile")) + "\">" + esc(step.get("logLine")) + "</step>\n");
            }
            w.write("</report>\n");
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + xml, e);
        }
        // Set only after the whole file was written and closed.
        reportPath = xml.getAbsolutePath();
        return reportFile.getAbsolutePath();
    }

    /**
     * Null becomes an empty string; "&" goes first so the entities added after it are not escaped
     * again, e.g. "a<b" gives "a&lt;b", not "a&amp;lt;b".
     */
    private static String esc(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
