package com.torlelin.lcmt.issue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.AdbBridge;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.connect.ConnectionState;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.jira.JiraStandIn;

@Timeout(60)
class JiraConnectorTest {

    @Test
    void createIssueCommandAttachesTheReport(@TempDir File dir) throws Exception {
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        AppConfiguration.init("jiratest");
        JiraStandIn jira = new JiraStandIn(0, "tester", "secret");
        jira.projects.put("DEMO", Arrays.asList("Bug", "Task"));
        try {
            JiraConnector connector = new JiraConnector();
            connector.getServerConfig().setUrl("http://127.0.0.1:" + jira.getPort());
            connector.getServerConfig().setUserName("tester");
            connector.getServerConfig().setPassword("wrong");
            // A wrong password throws and leaves the connector idle; the same connector is then
            // reused with the right one.
            assertThrows(Exception.class, connector::connect);
            assertEquals(ConnectionState.IDLE, connector.getConnectionState());

            connector.getServerConfig().setPassword("secret");
            connector.connect();
            // No property names this file: the report is taken from the folder passed to
            // runFromProperties and attached under its own name.
            Files.write(new File(dir, "index.pdf").toPath(), "%PDF report".getBytes());
            // the agent's report command hands the connected tool a properties file
            ToolRegistry.setBugTool(connector);
            Properties properties = new Properties();
            properties.setProperty("operation", "create_issue");
            properties.setProperty("project", "DEMO");
            // The issue type is given by name, not id.
            properties.setProperty("issuetype", "Bug");
            properties.setProperty("field.summary", "Login fails");
            // "login;mobile" is split on the semicolon into two labels.
            properties.setProperty("field.labels", "login;mobile");
            File file = new File(dir, "command.properties");
            try (FileWriter writer = new FileWriter(file)) {
                properties.store(writer, null);
            }
            // runFromProperties returns the created issue's key.
            assertEquals("DEMO-1", AdbBridge.runFromProperties(file, dir.getAbsolutePath()));
            assertEquals("Login fails", jira.issues.get("DEMO-1").getString("summary"));
            assertEquals("[\"login\",\"mobile\"]", jira.issues.get("DEMO-1").getJSONArray("labels").toString());
            assertArrayEquals("%PDF report".getBytes(), jira.attachments.get("DEMO-1").get("index.pdf"));

            Map<String, String> command = new HashMap<>();
            command.put("operation", "create_issue");
            command.put("project", "DEMO");
            // A project without an issuetype is refused with this exact message.
            Exception missing = assertThrows(Exception.class, () -> connector.updateOrCreateEntity(command, dir.getAbsolutePath()));
            assertEquals("project or issuetype properties are missing.", missing.getMessage());
        } finally {
            ToolRegistry.setBugTool(null);
            jira.stop();
        }
    }
}
