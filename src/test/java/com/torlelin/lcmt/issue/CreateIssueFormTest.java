package com.torlelin.lcmt.issue;

import static com.torlelin.lcmt.DialogFixture.closeAll;
import static com.torlelin.lcmt.DialogFixture.connect;
import static com.torlelin.lcmt.DialogFixture.dialog;
import static com.torlelin.lcmt.DialogFixture.fill;
import static com.torlelin.lcmt.DialogFixture.showing;
import static com.torlelin.lcmt.DialogFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.lcmt.ui.form.dialog.LoadingDialog;
import com.torlelin.utils.Reporter;

import imagestudio.actions.ReportBugAction;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.jira.JiraStandIn;

@Timeout(60)
class CreateIssueFormTest {

    /**
     * Searches every window the JVM knows for a showing JFileChooser and returns the first one
     * found, or null while none is open; callers call it afresh on each use, so a chooser that has
     * closed in between yields null.
     */
    static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !showing(w, JFileChooser.class).isEmpty()) {
                return showing(w, JFileChooser.class).get(0);
            }
        }
        return null;
    }

    /**
     * Sets the text and then runs the field's InputVerifier by hand, since setText alone does not
     * trigger verification; the field must have a verifier installed, because getInputVerifier
     * returns null otherwise and the call fails.
     */
    static void type(JTextComponent field, String text) {
        field.setText(text);
        field.getInputVerifier().verify(field);
    }

    @Test
    void reportBugCreatesTheIssueFromTheForm(@TempDir File dir) throws Exception {
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        // the studio makes its default project under user.home
        System.setProperty("user.home", dir.getAbsolutePath());
        AppConfiguration.init("jiratest");
        // Port 0 is passed, and the real port is read back with getPort when the URL is built; the
        // user name and password here are the ones typed into the tools dialog below.
        JiraStandIn jira = new JiraStandIn(0, "tester", "secret");
        jira.projects.put("DEMO", Arrays.asList("Bug", "Task"));
        try {
            // no bug tool is connected: Report Bug first opens External Tools on its bug tab
            String url = "http://127.0.0.1:" + jira.getPort();
            SwingUtilities.invokeLater(() -> new ReportBugAction().performAction(null));
            // Three showing text fields mark the External Tools bug tab as ready; waitFor polls
            // until the condition holds, and the assert fails if it never does.
            assertTrue(waitFor(() -> dialog() != null && showing(dialog(), JTextField.class).size() == 3));
            JDialog tools = dialog();
            // The connector is whatever the first combo box has selected, unwrapped from its
            // ListItem; fill gets it together with the URL and credentials, and connect presses
            // the dialog's connect action.
            LcmtTool connector = (LcmtTool) ((ListItem) showing(tools, JComboBox.class).get(0).getSelectedItem()).value;
            fill(tools, connector, null, url, "tester", "secret");
            connect(tools);
            // The success report confirms the connection before Done is pressed.
            assertTrue(waitFor(() -> Reporter.isReported("Info", "Successfully Connected to " + url)));
            SwingUtilities.invokeAndWait(() -> showing(tools, JButton.class).stream()
                    .filter(b -> "Done".equals(b.getText())).findFirst().get().doClick());
            // The Create Issue form is recognised by its single text area, which is where the
            // description is typed.
            assertTrue(waitFor(() -> dialog() != null && showing(dialog(), JTextArea.class).size() == 1));
            JDialog dialog = dialog();
            assertEquals("Create Issue", dialog.getTitle());
            List<JTextField> texts = showing(dialog, JTextField.class);
            // The summary is taken as the first text field and the tags as the last, so these
            // lookups depend on the order of the form's fields.
            JTextField tags = texts.get(texts.size() - 1);
            SwingUtilities.invokeAndWait(() -> {
                type(texts.get(0), "App crashes");
                type(showing(dialog, JTextArea.class).get(0), "on start");
                // Tags get plain setText rather than type, because the tag is committed by the
                // action event posted below and not by verification.
                tags.setText("crash");
            });
            // Enter adds the typed tag once the field has asked for completions
            assertTrue(waitFor(() -> tags.getActionListeners().length > 0));
            // postActionEvent fires the field's action listeners as an Enter press would, adding
            // crash as a tag.
            SwingUtilities.invokeAndWait(tags::postActionEvent);
            // Browse opens the file chooser; the picked file is listed in the form
            File log = new File(dir, "device.log");
            Files.write(log.toPath(), "log line".getBytes());
            // The Browse button carries its caption in a child JLabel, so it is matched through
            // its labels rather than through getText.
            JButton browse = showing(dialog, JButton.class).stream().filter(b -> showing(b, JLabel.class).stream()
                    .anyMatch(l -> "Browse".equals(l.getText()))).findFirst().get();
            // invokeLater rather than invokeAndWait, so the test thread does not wait for the
            // click to return and can go on to look for the chooser.
            SwingUtilities.invokeLater(browse::doClick);
            assertTrue(waitFor(() -> chooser() != null));
            SwingUtilities.invokeAndWait(() -> {
                // Selecting and approving run in one event-thread task, so both calls reach the
                // same chooser.
                chooser().setSelectedFile(log);
                chooser().approveSelection();
            });
            // A label with the file name shows that the picked file was taken into the form.
            assertTrue(waitFor(() -> showing(dialog, JLabel.class).stream().anyMatch(l -> "device.log".equals(l.getText()))));
            Thread.sleep(300); // the form takes typed values and files on background workers
            SwingUtilities.invokeAndWait(() -> showing(dialog, JButton.class).stream()
                    .filter(b -> "Submit".equals(b.getText())).findFirst().get().doClick());

            assertTrue(waitFor(() -> Reporter.isReported("Info", "Created issue DEMO-1")));
            assertEquals("App crashes", jira.issues.get("DEMO-1").getString("summary"));
            assertEquals("on start", jira.issues.get("DEMO-1").getString("description"));
            assertEquals("1", jira.issues.get("DEMO-1").getJSONObject("issuetype").getString("id"));
            assertEquals("[\"crash\"]", jira.issues.get("DEMO-1").getJSONArray("labels").toString());
            assertArrayEquals("log line".getBytes(), jira.attachments.get("DEMO-1").get("device.log"));
            // Submitting also closes the form, which is checked by the dialog no longer being
            // displayable.
            assertTrue(waitFor(() -> !dialog.isDisplayable()));
        } finally {
            // Cleanup disconnects and clears the registered bug tool, so a later run again starts
            // with none connected, which the Report Bug path above relies on.
            closeAll();
            LcmtTool connected = ToolRegistry.loadTool(ToolType.BUG);
            if (connected != null) {
                connected.disconnect();
            }
            ToolRegistry.setBugTool(null);
            jira.stop();
        }
    }

    @Test
    void anOperationThatFailsIsReportedAndClosesTheForm(@TempDir File dir) throws Exception {
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        System.setProperty("user.home", dir.getAbsolutePath());
        AppConfiguration.init("jiratest");
        JiraStandIn jira = new JiraStandIn(0, "tester", "secret");
        jira.projects.put("DEMO", Arrays.asList("Bug", "Task"));
        // The connector is configured and connected directly, skipping the tools dialog, and is
        // handed to a new form that is built on the event thread.
        JiraConnector connector = new JiraConnector();
        try {
            connector.getServerConfig().setUrl("http://127.0.0.1:" + jira.getPort());
            connector.getServerConfig().setUserName("tester");
            connector.getServerConfig().setPassword("secret");
            connector.connect();
            SwingUtilities.invokeAndWait(() -> new CreateIssueForm(connector, new LoadingDialog()));
            assertTrue(waitFor(() -> dialog() != null && showing(dialog(), JTextArea.class).size() == 1));
            JDialog form = dialog();
            // the bug tool is disconnected (External Tools) while its form is open: Clear then fails
            connector.disconnect();
            Reporter.getDelegate();
            SwingUtilities.invokeAndWait(() -> showing(form, JButton.class).stream()
                    .filter(b -> "Clear".equals(b.getText())).findFirst().get().doClick());
            // After disconnect, asking the session for its issue client throws
            // NullPointerException, and that exception's text is what the failure report is
            // expected to carry together with Clear Failed.
            Exception failure = assertThrows(NullPointerException.class, () -> connector.getSession().getIssueClient());
            // The report and the form's disposal are polled in one condition.
            assertTrue(waitFor(() -> Reporter.isReported(failure.toString(), "Clear Failed") && !form.isDisplayable()));
        } finally {
            closeAll();
            jira.stop();
        }
    }
}
