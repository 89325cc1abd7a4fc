package com.torlelin.lcmt.qcrest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.lcmt.AdbBridge;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.connect.AuthenticationException;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.alm.AlmStandIn;

@Timeout(60)
class AlmRunUpdateTest {
    AlmStandIn alm;
    String runId;

    @BeforeEach
    void start() throws Exception {
        alm = new AlmStandIn(0, "qa", "secret");
        runId = alm.addRun("DEFAULT", "MOBILE", "Login flow");
        // A second domain and project give the listing and domain-switch tests a choice besides
        // the default pair.
        alm.addRun("OTHER", "WEB", "Search");
    }

    @AfterEach
    void stop() {
        alm.stop();
    }

    private ALMTestManagementTool tool(String password) {
        ALMTestManagementTool tool = new ALMTestManagementTool();
        tool.getServerConfig().setUrl("http://127.0.0.1:" + alm.getPort());
        tool.getServerConfig().setUserName("qa");
        tool.getServerConfig().setPassword(password);
        return tool;
    }

    @Test
    void listsAndUpdatesRunWithReport(@TempDir File reportDir) throws Exception {
        Files.write(new File(reportDir, "index.pdf").toPath(), "%PDF report".getBytes());
        ALMTestManagementTool tool = tool("secret");
        // Domain and project are set before connect, so the login goes straight into
        // DEFAULT/MOBILE.
        tool.putResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID, "DEFAULT");
        tool.putResource(ALMSecondaryLoginController.PROJECT_FIELD_ID, "MOBILE");
        tool.connect();
        assertEquals(ConnectionState.CONNECTED, tool.getConnectionState());

        QCRestClient client = tool.getClient();
        // Sorted, because the test does not rely on the order in which the server lists domains.
        assertEquals(Arrays.asList("DEFAULT", "OTHER"), client.getAvailableDomains().getDomains().stream()
                .map(Domain::getName).sorted().collect(Collectors.toList()));
        assertEquals("WEB", client.getAvailableProjects("OTHER").getProjects().get(0).getName());
        List<Entity> runs = client.getAvailableRuns();
        assertEquals("Login flow", runs.get(0).getFields().getFirst("name"));

        // the agent's report command hands the connected tool a properties file
        ToolRegistry.setTestTool(tool);
        File command = new File(reportDir, "command.properties");
        Properties properties = new Properties();
        properties.setProperty("operation", "update_test_run");
        properties.setProperty("run.id", runId);
        properties.setProperty("field.status", "Passed");
        // Angle brackets and an ampersand must reach the server's record unchanged.
        properties.setProperty("field.comments", "ran <ok> & fine");
        try (FileWriter writer = new FileWriter(command)) {
            properties.store(writer, null);
        }
        try {
            // The report directory is also where index.pdf is looked up for attaching to the run.
            AdbBridge.runFromProperties(command, reportDir.getAbsolutePath());
        } finally {
            // Reset in finally, so a failure does not leave this tool registered for later tests.
            ToolRegistry.setTestTool(null);
        }

        Map<String, String> run = alm.domains.get("DEFAULT").get("MOBILE").get(runId);
        assertEquals("Passed", run.get("status"));
        assertEquals("ran <ok> & fine", run.get("comments"));
        assertArrayEquals("%PDF report".getBytes(), alm.attachments.get(runId).get("index.pdf"));
    }

    @Test
    void attachmentIsUploadedAfterTheSessionExpires(@TempDir File reportDir) throws Exception {
        Files.write(new File(reportDir, "index.pdf").toPath(), "%PDF report".getBytes());
        ALMTestManagementTool tool = tool("secret");
        tool.putResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID, "DEFAULT");
        tool.putResource(ALMSecondaryLoginController.PROJECT_FIELD_ID, "MOBILE");
        tool.connect();
        // a restarted server knows no session: the upload gets a 401, logs in again and is sent again
        int port = alm.getPort();
        alm.stop();
        alm = new AlmStandIn(port, "qa", "secret");
        runId = alm.addRun("DEFAULT", "MOBILE", "Login flow");
        assertEquals(true, tool.getClient().attachToRun(runId, new File(reportDir, "index.pdf").getPath()));
        assertArrayEquals("%PDF report".getBytes(), alm.attachments.get(runId).get("index.pdf"));
    }

    @Test
    void switchingToADomainWithoutTheProjectLogsIntoItsFirstProject() throws Exception {
        ALMTestManagementTool tool = tool("secret");
        tool.putResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID, "DEFAULT");
        tool.putResource(ALMSecondaryLoginController.PROJECT_FIELD_ID, "MOBILE");
        tool.connect();
        ALMSecondaryLoginController login = (ALMSecondaryLoginController) tool.getSecondaryLoginController(new BusyIndicator() {
            public void terminate() {}
            public void setFormSpec(Object formSpec) {}
            public void onFieldIndex(String id, int level) {}
            public void onValuesChanged(LinkedHashMap<FormField, FieldValue> valuesMap) {}
        });
        FormField domain = login.getFields().keySet().stream()
                .filter(f -> ALMSecondaryLoginController.DOMAIN_FIELD_ID.equals(f.fieldId)).findFirst().get();
        ListItem other = domain.options.stream().filter(i -> "OTHER".equals(i.key)).findFirst().get();
        // OTHER has no MOBILE project, so choosing it must move the login into WEB.
        login.valueChanged(FieldAction.SET, domain, FieldValue.of(other), null);
        assertEquals("OTHER", tool.getClient().getCurrentDomainName());
        assertEquals("WEB", tool.getClient().getCurrentProjectName());
    }

    @Test
    void commandErrorsAndWrongPassword(@TempDir File emptyDir) {
        ALMTestManagementTool tool = tool("secret");
        Map<String, String> command = new HashMap<>();
        command.put("operation", "create_issue");
        Exception other = assertThrows(Exception.class, () -> tool.updateOrCreateEntity(command, emptyDir.getPath()));
        assertEquals("Currently only 'update_test_run' operation is supported for this tool.", other.getMessage());
        command.put("operation", "update_test_run");
        command.put("run.id", runId);
        // emptyDir holds no index.pdf, so the update is refused for the missing report.
        Exception noReport = assertThrows(Exception.class, () -> tool.updateOrCreateEntity(command, emptyDir.getPath()));
        assertEquals("Could not find index.pdf file. You must use PDF reporter to attach it to external tool.", noReport.getMessage());

        ALMTestManagementTool wrong = tool("wrong");
        assertThrows(AuthenticationException.class, wrong::connect);
        // A refused login leaves the state IDLE.
        assertEquals(ConnectionState.IDLE, wrong.getConnectionState());
    }
}
