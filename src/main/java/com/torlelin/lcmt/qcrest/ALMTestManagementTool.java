/*
 * Connects the external-tool framework to HP ALM through a single QCRestClient that lives as long
 * as the tool. doConnect connects, then logs into the domain and project that the secondary-login
 * controller saved as resources. getSecondaryLoginController unregisters the previous controller
 * before registering a new one. updateOrCreateEntity handles only the update_test_run operation.
 * It checks the attributes, can switch domain or project, attaches the PDF report, sets "field."
 * values and attaches device logs and screenshots to the run.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.Frame2;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ServerConfig;
import com.torlelin.lcmt.connect.tools.SecondaryLoginController;
import com.torlelin.lcmt.issue.IssueBuilder;
import com.torlelin.lcmt.tool.AbstractExternalTool;
import com.torlelin.lcmt.tool.ToolSupport;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of generic test management tool for HP ALM.
 */
public class ALMTestManagementTool extends AbstractExternalTool {

    /**
     * The controller reaches this same client through getClient.
     */
    private final QCRestClient client = new QCRestClient();
    /**
     * Null until getSecondaryLoginController first runs, so that first call removes a null
     * listener.
     */
    private ALMSecondaryLoginController currentSecLogCtrl;

    private static final Logger log = Logger.getLogger(ALMTestManagementTool.class);

    public ALMTestManagementTool() {
    }

    public void attach(Entity entity, File f) {
        client.attach(entity, f);
    }

    public List<Entity> fetch(ToolSupport customizeOperationForm) {
        return client.fetch(customizeOperationForm);
    }

    @Override
    public String getToolName() {
        return "Application Lifecycle Management";
    }

    @Override
    public String getVendorName() {
        return "HP";
    }

    @Override
    public void doConnect(ServerConfig config) {
        // Order: connect, then domain, then project, using the names that
        // ALMSecondaryLoginController.valueChanged stored.
        client.connect(config);
        client.loginDomain(getResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID));
        client.loginProject(getResource(ALMSecondaryLoginController.PROJECT_FIELD_ID));
    }


    @Override
    public void doDisconnect()  {
        client.disconnect();
    }

    @Override
    @SneakyThrows
    public String updateOrCreateEntity(Map<String, String> attributes, String attachmentFolder) {
        File pdf = new File(attachmentFolder, "index.pdf");
        String operation = attributes.get("operation");
        if (operation == null) {
            throw new Exception("operation property must be specified.");
        }

        if (!operation.equals("update_test_run")) {
            log.error("ALM: Currently only 'update_test_run' operation is supported for this tool.");
            throw new Exception("Currently only 'update_test_run' operation is supported for this tool.");
        }

        String runId = attributes.get("run.id");
        // StringUtils.isEmpty rejects both a missing id and an empty one.
        if (StringUtils.isEmpty(runId)) {
            log.error("ALM: run.id property must be specified.");
            throw new Exception("run.id property must be specified.");
        }

        // These logins switch the client for this call and later ones but are not saved as
        // resources.
        if (attributes.containsKey("tool.connection.domain")) {
            String domain = attributes.get("tool.connection.domain");
            client.loginDomain(domain);
            log.info("ALM: Domain: " + domain);
        }

        if (attributes.containsKey("tool.connection.project")) {
            String project = attributes.get("tool.connection.project");
            client.loginProject(project);
            log.info("ALM: Project: " + project);
        }

        // The report is attached unless include.report is exactly "false"; if the key is absent or
        // has any other value, a missing index.pdf throws before any fields are set.
        if (!"false".equals(attributes.get("include.report"))) {
            if (!pdf.isFile()) {
                String error = "Could not find index.pdf file. You must " +
                        "use PDF reporter to attach it to external tool.";
                log.error("ALM: " + error);
                throw new Exception(error);
            }
            client.attachToRun(runId, pdf.getAbsolutePath());
            log.info("ALM: Attached pdf report");
        }

        // Example: key "field.status" with value "Passed" calls updateField(runId, "status",
        // "Passed"); updates follow the map's iteration order.
        for (Map.Entry<String, String> o : attributes.entrySet()) {
            if (o.getKey().toString().startsWith("field.")) {
                String fieldName = o.getKey().toString().substring("field.".length());
                String value = o.getValue().toString();
                client.updateField(runId, fieldName, value);
                log.info("ALM: Set " + fieldName + ": \"" + value + "\"");
            }
        }

        if (attributes.containsKey("include.devices.log")) {
            // Each device id from IssueBuilder.toStringList is handled on its own; a failure is
            // logged and skipped, so other devices and the operation go on.
            for (String dev: IssueBuilder.toStringList(attributes.get("include.devices.log"))) {
                try {
                    Device device = DeviceManager.getInstance().getOrCreateDevice(dev);
                    // Characters that are not letters or digits become underscores, e.g. the full
                    // name "Pixel 7 (A)" gives "Pixel_7__A_".
                    File logFile = TempFileManager.getInstance().createTempFile2("device_log_" +
                                    device.getFullName().replaceAll("[^a-zA-Z0-9]", "_"), ".log",
                            null, true);
                    //noinspection ResultOfMethodCallIgnored - if not exists, does not matter
                    logFile.delete();
                    // A false result from writeLog is turned into an exception so the catch below
                    // logs it.
                    if (!device.writeLog(logFile.getAbsolutePath())) {
                        throw new RuntimeException("Failed to save device log");
                    }
                    client.attachToRun(runId, logFile.getAbsolutePath());
                    log.info("ALM: Attached device log for device " + dev);
                } catch (Exception e) {
                    // ignore
                    log.error("ALM: Could not attach log file for: " + dev);
                }

            }
        }

        if (attributes.containsKey("include.devices.screenshot")) {
            for (String dev: IssueBuilder.toStringList(attributes.get("include.devices.screenshot"))) {
                try {
                    Device device = DeviceManager.getInstance().getOrCreateDevice(dev);
                    Frame2 screen = device.getScreen(false);
                    // A null screen is turned into an exception, which the catch below logs.
                    if (screen == null) {
                        throw new RuntimeException("Failed to get screen");
                    }
                    File screenshot = TempFileManager.getInstance().createTempFile2(
                            "device_screen_" + device.getFullName().replaceAll("[^a-zA-Z0-9]", "_"), ".png", null, true);
                    // The image is written as PNG into the temp file before that file is attached.
                    ImageIO.write(screen.getImage(), "png", screenshot);
                    client.attachToRun(runId, screenshot.getAbsolutePath());
                    log.info("ALM: Attached screenshot for device " + dev);
                } catch (Exception e) {
                    // ignore
                    log.error("ALM: Could not attach screenshot for: " + dev);
                }
            }
        }
        log.info("ALM: Operation finished");
        return null;
    }

    @Override
    public SecondaryLoginController getSecondaryLoginController(BusyIndicator view) {
        // The replaced controller is unregistered before the new one is registered.
        removeConnectionListener(currentSecLogCtrl);
        // Seeded with the client's current domain and project so they are preselected.
        currentSecLogCtrl = new ALMSecondaryLoginController(this, view,
                client.getCurrentDomainName(), client.getCurrentProjectName());
        addConnectionListener(currentSecLogCtrl);
        return currentSecLogCtrl;
    }

    @Override
    public ConnectionState getConnectionState() {
        // Any state other than connected is reported as IDLE.
        return client.isConnected() ? ConnectionState.CONNECTED : ConnectionState.IDLE;
    }

    public QCRestClient getClient() {
        return client;
    }
}
