package com.torlelin.lcmt.qcrest;

import static com.torlelin.lcmt.DialogFixture.closeAll;
import static com.torlelin.lcmt.DialogFixture.showing;
import static com.torlelin.lcmt.DialogFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.lcmt.ui.qc.run.RunFormListener;

import java.awt.Window;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.alm.AlmStandIn;

@Timeout(60)
class QCRunFormTest {

    /**
     * Finds a showing dialog by exact title. Returns null while none is up, which is the condition
     * waitFor polls on.
     */
    static JDialog titled(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    void runFormUpdatesStatusAndComments(@TempDir File dir) throws Exception {
        // Keeps temporary files inside this test's own directory.
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        // the studio makes its default project under user.home
        System.setProperty("user.home", dir.getAbsolutePath());
        AlmStandIn alm = new AlmStandIn(0, "qa", "secret");
        String runId = alm.addRun("DEFAULT", "MOBILE", "Login flow");
        try {
            ALMTestManagementTool tool = new ALMTestManagementTool();
            tool.getServerConfig().setUrl("http://127.0.0.1:" + alm.getPort());
            tool.getServerConfig().setUserName("qa");
            tool.getServerConfig().setPassword("secret");
            tool.putResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID, "DEFAULT");
            tool.putResource(ALMSecondaryLoginController.PROJECT_FIELD_ID, "MOBILE");
            tool.connect();
            // as the report's test run update does once a run is chosen
            Entity run = tool.getClient().getAvailableRuns().get(0);
            new QCRunFormController(run, tool.getClient(), new RunFormListener());
            // Also waits for the checkbox, not only the dialog, because the form's components
            // appear after the dialog shows.
            assertTrue(waitFor(() -> titled("Update run: " + runId) != null
                    && showing(titled("Update run: " + runId), JCheckBox.class).size() == 1));
            JDialog form = titled("Update run: " + runId);
            // Swing components are read and changed only on the event dispatch thread.
            SwingUtilities.invokeAndWait(() -> {
                JList<?> status = showing(form, JList.class).get(0);
                for (int i = 0; i < status.getModel().getSize(); i++) {
                    if ("Passed".equals(status.getModel().getElementAt(i).toString())) {
                        status.setSelectedIndex(i);
                    }
                }
                JTextArea comments = showing(form, JTextArea.class).get(0);
                comments.setText("all steps passed");
                // Runs the field's verifier, as leaving the field would.
                comments.getInputVerifier().verify(comments);
                showing(form, JCheckBox.class).get(0).setSelected(false);
            });
            Thread.sleep(300); // the form takes the values on background workers
            SwingUtilities.invokeAndWait(() -> showing(form, JButton.class).stream()
                    .filter(b -> "Ok".equals(b.getText())).findFirst().get().doClick());

            assertTrue(waitFor(() -> titled("Message") != null));
            JOptionPane done = showing(titled("Message"), JOptionPane.class).get(0);
            assertEquals("Successfully updated test run: " + runId, done.getMessage());
            Map<String, String> kept = alm.domains.get("DEFAULT").get("MOBILE").get(runId);
            assertEquals("Passed", kept.get("status"));
            assertEquals("all steps passed", kept.get("comments"));
        } finally {
            // Closed in finally, so a failed run leaves no dialog behind to confuse a later title
            // lookup.
            closeAll();
            alm.stop();
        }
    }
}
