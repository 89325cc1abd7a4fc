/*
 * Drives the external tools connection dialog on the event thread. The first test connects to a
 * local AlmStandIn server that was started on a system-chosen port with one user and one run in
 * DEFAULT/MOBILE. The second test builds the form directly for ALMTestManagementTool and for a
 * plain AbstractExternalTool. DialogFixture finds the showing components, fills and submits the
 * form, and polls with waitFor while the dialog works in the background. Reporter.isReported
 * checks the messages the dialog reported. Each test closes all dialogs in finally, and the first
 * also disconnects and clears the registered test tool, so no state carries over to the other
 * tests.
 */
package com.torlelin.lcmt.connect.tools;

import static com.torlelin.lcmt.DialogFixture.closeAll;
import static com.torlelin.lcmt.DialogFixture.connect;
import static com.torlelin.lcmt.DialogFixture.dialog;
import static com.torlelin.lcmt.DialogFixture.fill;
import static com.torlelin.lcmt.DialogFixture.showing;
import static com.torlelin.lcmt.DialogFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ServerConfig;
import com.torlelin.lcmt.connect.form.OperationFormDialog;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.lcmt.issue.JiraConnector;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.lcmt.tool.AbstractExternalTool;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.utils.Reporter;

import imagestudio.app.ui.panels.StackedPanel;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.alm.AlmStandIn;

@Timeout(60)
class ExternalToolsDialogTest {

    /**
     * Connects a fresh tool outside the dialog. The first test uses the exception this throws for
     * a wrong password to learn the exact message the dialog should report.
     */
    static void connectDirectly(String url, String password) {
        ALMTestManagementTool tool = new ALMTestManagementTool();
        tool.getServerConfig().setUrl(url);
        tool.getServerConfig().setUserName("qa");
        tool.getServerConfig().setPassword(password);
        tool.connect();
    }

    @Test
    void connectsToAlmFromTheDialog(@TempDir File dir) throws Exception {
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        // the studio makes its default project under user.home
        System.setProperty("user.home", dir.getAbsolutePath());
        // The server listens on a port the system picks. It accepts user qa with one password and
        // holds one run, so the domain and project lists have one entry each.
        AlmStandIn alm = new AlmStandIn(0, "qa", "secret");
        alm.addRun("DEFAULT", "MOBILE", "Login flow");
        String url = "http://127.0.0.1:" + alm.getPort();
        try {
            // as the Tools menu does, on the event thread
            SwingUtilities.invokeAndWait(() -> ToolRegistry.startConnect(false, ToolType.TEST));
            // The form is ready when three text fields are showing. fill writes the URL, the user
            // name and the password into them.
            assertTrue(waitFor(() -> dialog() != null && showing(dialog(), JTextField.class).size() == 3));
            JDialog dialog = dialog();

            JComboBox<?> tools = showing(dialog, JComboBox.class).get(0);
            LcmtTool tool = (LcmtTool) ((ListItem) tools.getSelectedItem()).value;
            JTextField form = fill(dialog, tool, null, url, "qa", "wrong");
            connect(dialog);
            // the error the dialog shows is the one a direct connect with that password gets
            Exception refused = assertThrows(Exception.class, () -> connectDirectly(url, "wrong"));
            // The expected text joins "Failed to connect to server." and the cause's message with
            // no space between them, matching the dialog's report exactly.
            assertTrue(waitFor(() -> Reporter.isReported("Failed to connect to server." + refused.getCause().getMessage(),
                    "Connection Failure")));
            // A refused login leaves the tool IDLE, not connected.
            assertEquals(ConnectionState.IDLE, tool.getConnectionState());

            form = fill(dialog, tool, form, url, "qa", "secret");
            connect(dialog);
            JTextField connected = form;
            // Success shows up as the info message, three text fields of which the first is a new
            // object (so the form was rebuilt), and three combo boxes: the tool, the domain and
            // the project.
            assertTrue(waitFor(() -> Reporter.isReported("Info", "Successfully Connected to " + url)
                    && showing(dialog, JTextField.class).size() == 3 && showing(dialog, JTextField.class).get(0) != connected
                    && showing(dialog, JComboBox.class).size() == 3));
            assertEquals(ConnectionState.CONNECTED, tool.getConnectionState());
            // Once connected, the tool is registered as the TEST tool.
            assertEquals(tool, ToolRegistry.loadTool(ToolType.TEST));
            List<JComboBox> combos = showing(dialog, JComboBox.class);
            // Combos 1 and 2 are the domain and project, filled from the one run added at setup.
            assertEquals("DEFAULT", combos.get(1).getSelectedItem().toString());
            assertEquals("MOBILE", combos.get(2).getSelectedItem().toString());

            // the rebuilt form offers Disconnect, which drops the domain and project fields
            List<JButton> disconnect = showing(dialog, JButton.class).stream()
                    .filter(b -> "Disconnect".equals(b.getText())).collect(Collectors.toList());
            assertEquals(1, disconnect.size());
            SwingUtilities.invokeAndWait(disconnect.get(0)::doClick);
            // After Disconnect only the tool combo is left, and the tool goes back to IDLE.
            assertTrue(waitFor(() -> tool.getConnectionState() == ConnectionState.IDLE
                    && showing(dialog, JComboBox.class).size() == 1));
        } finally {
            closeAll();
            // The registered tool is disconnected only if one exists, then cleared with
            // setTestTool(null) before the server stops.
            LcmtTool connected = ToolRegistry.loadTool(ToolType.TEST);
            if (connected != null) {
                connected.disconnect();
            }
            ToolRegistry.setTestTool(null);
            alm.stop();
        }
    }

    @Test
    void aToolWithoutSecondaryLoginShowsOnlyItsConnectionForm() throws Exception {
        ALMTestManagementTool alm = new ALMTestManagementTool();
        // This tool returns null from getSecondaryLoginController and always reports IDLE, so its
        // tab is expected to hold only its connection form.
        AbstractExternalTool plain = new AbstractExternalTool() {
            public String getToolName() { return "Plain"; }
            public String getVendorName() { return "Vendor"; }
            protected void doConnect(ServerConfig config) {}
            protected void doDisconnect() {}
            public String updateOrCreateEntity(Map<String, String> attributes, String folder) { return null; }
            public SecondaryLoginController getSecondaryLoginController(BusyIndicator view) { return null; }
            public ConnectionState getConnectionState() { return ConnectionState.IDLE; }
        };
        JiraConnector jira = new JiraConnector();
        try {
            // The form is built on the event thread with the ALM tool selected, and it is expected
            // to open its dialog.
            SwingUtilities.invokeAndWait(() -> new ExternalToolsForm(Arrays.asList(alm, plain), alm,
                    Arrays.asList(jira), jira, new OperationFormDialog(ToolType.TEST, null)));
            // ALM's tab holds its connection form and its domain and project form
            assertTrue(waitFor(() -> dialog() != null && showing(dialog(), StackedPanel.class).size() == 1
                    && showing(dialog(), StackedPanel.class).get(0).getComponentCount() == 2));
            StackedPanel tab = showing(dialog(), StackedPanel.class).get(0);
            // Index 1 of the tool combo is the plain tool, second in the list passed above.
            // Selecting it should leave one component in the tab.
            SwingUtilities.invokeAndWait(() -> showing(dialog(), JComboBox.class).get(0).setSelectedIndex(1));
            assertTrue(waitFor(() -> tab.getComponentCount() == 1));
        } finally {
            closeAll();
        }
    }
}
