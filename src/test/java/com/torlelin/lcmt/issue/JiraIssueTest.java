package com.torlelin.lcmt.issue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.rest.client.auth.BasicHttpAuthenticationHandler;
import com.atlassian.jira.rest.client.domain.Issue;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.jira.JiraStandIn;

@Timeout(60)
class JiraIssueTest {
    JiraStandIn jira;

    @BeforeEach
    void start(@TempDir File settings) throws Exception {
        System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
        AppConfiguration.init("jiratest");
        jira = new JiraStandIn(0, "tester", "secret");
        jira.projects.put("DEMO", Arrays.asList("Bug", "Task"));
    }

    @AfterEach
    void stop() {
        jira.stop();
    }

    /**
     * Status and result messages go into one list in arrival order, so the tests check their order
     * as well as their text.
     */
    static class Monitor implements IssueMonitor {
        final List<String> results = new ArrayList<>();
        Issue created;

        public void onIssueCreated(Issue issue) {
            created = issue;
        }

        public void onStatus(String status) {
            results.add(status);
        }

        public void onResult(boolean ok, String msg) {
            results.add(ok + ":" + msg);
        }
    }

    /**
     * No separate connect step: a wrong password only shows up when createIssueByKey runs.
     */
    private IssueBuilder builder(String password) throws Exception {
        JiraSession session = new JiraSession(new URI("http://127.0.0.1:" + jira.getPort()),
                new BasicHttpAuthenticationHandler("tester", password));
        return new IssueBuilder(session.getIssueClient());
    }

    @Test
    void createsIssueWithFieldsTagsAndFiles(@TempDir File dir) throws Exception {
        File log = new File(dir, "device.log");
        Files.write(log.toPath(), "log line".getBytes());
        IssueBuilder builder = builder("secret");
        builder.setFieldValue("summary", "App crashes");
        // A field addressed by its display name; it lands in description.
        builder.setFieldValue("name.Description", "on start");
        // Two labels, "ui" and "crash".
        builder.setFieldValue("labels", "ui;crash");
        // The value is a file path; the file is attached under its name.
        builder.setFieldValue("attachment", log.getAbsolutePath());
        // The comment is stored separately from the issue's fields.
        builder.setFieldValue("comment", "seen twice");
        Monitor monitor = new Monitor();
        builder.createIssueByKey("DEMO", "Task", monitor);

        assertEquals("DEMO-1", monitor.created.getKey());
        // The attachment status comes before the final result, which is a success with a null
        // message.
        assertEquals(Arrays.asList("device.log successfully attached", "true:null"), monitor.results);
        assertEquals("App crashes", jira.issues.get("DEMO-1").getString("summary"));
        assertEquals("on start", jira.issues.get("DEMO-1").getString("description"));
        // Task is the second type listed for DEMO, id 2.
        assertEquals("2", jira.issues.get("DEMO-1").getJSONObject("issuetype").getString("id"));
        assertEquals("[\"ui\",\"crash\"]", jira.issues.get("DEMO-1").getJSONArray("labels").toString());
        assertArrayEquals("log line".getBytes(), jira.attachments.get("DEMO-1").get("device.log"));
        assertEquals(Arrays.asList("seen twice"), jira.comments.get("DEMO-1"));
    }

    @Test
    void unknownIssueTypeAndWrongPasswordFail() throws Exception {
        Monitor monitor = new Monitor();
        // Epic is not one of DEMO's types; the failure reaches the monitor instead of being
        // thrown.
        builder("secret").createIssueByKey("DEMO", "Epic", monitor);
        assertEquals(Arrays.asList("false:Cannot get field metadata for issue type: Epic"), monitor.results);

        monitor = new Monitor();
        // A wrong password creates nothing and reports the 401 through the monitor.
        builder("wrong").createIssueByKey("DEMO", "Bug", monitor);
        assertNull(monitor.created);
        assertTrue(monitor.results.get(0).startsWith("false:JIRA answered 401"), monitor.results.toString());
        // Neither failure left an issue behind.
        assertTrue(jira.issues.isEmpty());
    }
}
