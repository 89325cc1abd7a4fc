/*
 * Handles the outcome of issue creation and attaches extra material to the new issue.
 * onIssueCreated first uploads the PDF report when "report.path" is in the field map. It then
 * attaches a log file and a PNG screenshot for each listed device and stores the issue key in
 * result[0]. onResult stores any error text in result[1], and the connector reads this two-slot
 * array once createIssueByKey returns.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.NullProgressMonitor;
import com.atlassian.jira.rest.client.domain.Issue;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.Frame2;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class IssueCreationCallback implements IssueMonitor {
    final Map issueFields;
    final File reportFile;
    /**
     * Shared with the caller: slot 0 receives the created issue key and slot 1 an error message,
     * so the array needs at least two elements.
     */
    final String result[];
    final JiraConnector connector;

    IssueCreationCallback(JiraConnector connector, Map issueFields, File reportFile, String result[]) {
        this.connector = connector;
        this.issueFields = issueFields;
        this.reportFile = reportFile;
        this.result = result;
    }

    @Override
    public void onIssueCreated(final Issue issue) {
        try {
            JiraConnector.log.info(connector.getToolName() + ": Created issue " + issue.getKey());
            // The connector adds report.path only when the report is included, so its presence
            // also decides whether reportFile is attached.
            if (issueFields.containsKey("report.path")) {
                connector.session.getIssueClient().addAttachment(
                        new NullProgressMonitor(),
                        issue.getAttachmentsUri(),
                        new FileInputStream(reportFile),
                        reportFile.getName());
                JiraConnector.log.info(connector.getToolName() + ": Attached pdf report to issue " + issue.getKey());
            }

        } catch (Exception e1) {
            JiraConnector.log.error(connector.getToolName() + ": Could not attach report file");
            // This path returns early, so no device logs or screenshots are attached and result[0]
            // stays null; the caller then fails with this message although the issue already
            // exists.
            result[1] = "Issue " + issue.getKey() + " created, but report attachment failed.";
            return;
        }
        if (issueFields.containsKey("include.devices.log")) {
            // Each device log is saved to a temp file, which is then attached.
            List<String> deviceList = IssueBuilder.toStringList(issueFields.get("include.devices.log"));

            // Each device has its own try block, so a failing device only logs an error and the
            // remaining devices are still attached; these failures never reach result.
            for (String deviceId1 : deviceList) {
                try {
                    Device device = DeviceManager.getInstance().getOrCreateDevice(deviceId1);
                    // Every non-alphanumeric character in the device name becomes an underscore,
                    // e.g. "Pixel 7 (A)" gives device_log_Pixel_7__A_.
                    File logFile = TempFileManager.getInstance().createTempFile2("device_log_" +
                            device.getFullName().replaceAll("[^a-zA-Z0-9]",
                                    "_"), ".log", null, true);
                    // The file just created is deleted at once, and only its path is passed to
                    // writeLog.
                    logFile.delete();
                    // A false return is turned into an exception, so this device is skipped
                    // through the catch below.
                    if (!device.writeLog(logFile.getAbsolutePath())) {
                        throw new RuntimeException("Failed to save device log");
                    }
                    connector.session.getIssueClient().addAttachment(
                            new NullProgressMonitor(),
                            issue.getAttachmentsUri(),
                            new FileInputStream(logFile),
                            logFile.getName());
                    JiraConnector.log.info(connector.getToolName() + ": Attached device log for device " + deviceId1 + " to issue " + issue.getKey());
                } catch (Exception e) {
                    JiraConnector.log.error(connector.getToolName() + ": Could not attach log file for device " + deviceId1);
                }
            }
        }
        if (issueFields.containsKey("include.devices.screenshot")) {
            List<String> deviceList = IssueBuilder.toStringList(issueFields.get("include.devices.screenshot"));

            for (String deviceId1 : deviceList) {
                try {
                    Device device = DeviceManager.getInstance().getOrCreateDevice(deviceId1);
                    Frame2 frame;
                    // A null frame means no screen could be read; throwing sends the device to the
                    // catch and skips it.
                    if ((frame = device.getScreen(false)) == null) {
                        throw new RuntimeException("Failed to get screen");
                    }
                    // The frame is encoded to PNG in memory, so screenshots need no temp file.
                    ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
                    ImageIO.write(frame.getImage(), "png", imageOutput);
                    ByteArrayInputStream imageInput = new ByteArrayInputStream(imageOutput.toByteArray());
                    connector.session.getIssueClient().addAttachment(
                            new NullProgressMonitor(),
                            issue.getAttachmentsUri(),
                            imageInput,
                            "device_screen_" + device.getFullName().
                                    replaceAll("[^a-zA-Z0-9]", "_") + ".png"
                    );
                    JiraConnector.log.info(connector.getToolName() + ": Attached screenshot for device " + deviceId1 + " to issue " + issue.getKey());
                } catch (Exception e) {
                    JiraConnector.log.error(connector.getToolName() + ": Could not attach screenshot for device " + deviceId1);
                }
            }
        }
        // Reached even when some device attachments failed; only a failed report attachment leaves
        // the key unset.
        result[0] = issue.getKey();

    }

    /**
     * Status updates are ignored.
     */
    @Override
    public void onStatus(String s) {

    }

    @Override
    public void onResult(boolean success, String error) {
        if (!success) {
            // When no key was stored, the connector uses this text as the message of the exception
            // it throws.
            result[1] = error;
            JiraConnector.log.warn(connector.getToolName() + ": Operation failed: " + error);
        } else {
            JiraConnector.log.info(connector.getToolName() + ": Operation finished successfully");
        }
    }

}
