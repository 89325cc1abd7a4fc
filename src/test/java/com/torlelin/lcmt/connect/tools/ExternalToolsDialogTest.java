package com.torlelin.lcmt.connect.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.utils.Reporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.alm.AlmStandIn;

/** Runs under a display (xvfb-run -a). */
class ExternalToolsDialogTest {

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100L);
        }
        return false;
    }

    static <T extends Component> List<T> showing(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing()) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(showing((Container) c, type));
            }
        }
        return found;
    }

    static JDialog dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /** Types into the URL, user and password fields of the shown tab, leaving each as focus would. */
    static LcmtTool fill(JDialog dialog, String... values) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = showing(dialog, JTextField.class);
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
                fields.get(i).getInputVerifier().verify(fields.get(i));
            }
        });
        JComboBox<?> tools = showing(dialog, JComboBox.class).get(0);
        LcmtTool tool = (LcmtTool) ((ListItem) tools.getSelectedItem()).value;
        assertTrue(waitFor(() -> values[2].equals(tool.getServerConfig().getPassword())));
        return tool;
    }

    static void connect(JDialog dialog) throws Exception {
        SwingUtilities.invokeAndWait(() -> showing(dialog, JButton.class).stream()
                .filter(b -> ToolConnectionForm.CONNECT_LABEL.equals(b.getText())).findFirst().get().doClick());
    }

    @Test
    void connectsToAlmFromTheDialog() throws Exception {
        AlmStandIn alm = new AlmStandIn(0, "qa", "secret");
        alm.addRun("DEFAULT", "MOBILE", "Login flow");
        String url = "http://127.0.0.1:" + alm.getPort();
        try {
            ToolRegistry.startConnect(false, ToolType.TEST);
            assertTrue(waitFor(() -> dialog() != null && !showing(dialog(), JTextField.class).isEmpty()));
            JDialog dialog = dialog();

            LcmtTool tool = fill(dialog, url, "qa", "wrong");
            connect(dialog);
            assertTrue(waitFor(() -> Reporter.isReported("Failed to connect to server.", "Connection Failure")
                    || Reporter.isReported("Connection Failure", "Failed to connect to server.")));
            assertEquals(ConnectionState.IDLE, tool.getConnectionState());

            fill(dialog, url, "qa", "secret");
            connect(dialog);
            assertTrue(waitFor(() -> tool.getConnectionState() == ConnectionState.CONNECTED
                    && showing(dialog, JComboBox.class).size() == 3));
            assertEquals(tool, ToolRegistry.loadTool(ToolType.TEST));
            assertTrue(Reporter.isReported("Info", "Successfully Connected to " + url));
            List<JComboBox> combos = showing(dialog, JComboBox.class);
            assertEquals("DEFAULT", combos.get(1).getSelectedItem().toString());
            assertEquals("MOBILE", combos.get(2).getSelectedItem().toString());
            SwingUtilities.invokeAndWait(dialog::dispose);
        } finally {
            alm.stop();
        }
        assertNull(dialog());
    }
}
