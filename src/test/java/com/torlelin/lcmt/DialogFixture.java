package com.torlelin.lcmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.utils.Reporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Finds the studio's dialogs and their shown components, and fills the External Tools connection form, in tests that
 * run under a display (xvfb-run -a).
 */
public final class DialogFixture {

    /**
     * Polls every 100 ms up to 300 times, about 30 seconds, and returns false instead of throwing
     * so the caller's assertion reports it.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100L);
        }
        return false;
    }

    /**
     * Depth-first in component order, so index 0 is the first matching component in the tree;
     * containers are searched whether or not they match the type.
     */
    public static <T extends Component> List<T> showing(Container root, Class<T> type) {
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

    public static void closeAll() throws Exception {
        // invokeAndWait, so every window is disposed before the next test starts.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /**
     * With more than one dialog shown, the first in Window.getWindows order is returned.
     */
    public static JDialog dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Waits for the connection form of the shown tab (built anew after each Connect, so its first field is not
     * previous), then types into its URL, user and password fields, leaving each as focus would.
     */
    public static JTextField fill(JDialog dialog, LcmtTool tool, JTextField previous, String... values) throws Exception {
        assertTrue(waitFor(() -> {
            List<JTextField> fields = showing(dialog, JTextField.class);
            // Three fields: URL, user and password.
            return fields.size() == 3 && fields.get(0) != previous;
        }));
        List<JTextField> fields = showing(dialog, JTextField.class);
        // Text is set and verified on the event thread; the wait below checks that all three
        // values reached the tool's server config before Connect is clicked.
        SwingUtilities.invokeAndWait(() -> {
            // values needs at least three entries, since the wait reads values[0] to values[2].
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
                fields.get(i).getInputVerifier().verify(fields.get(i));
            }
        });
        assertTrue(waitFor(() -> values[0].equals(tool.getServerConfig().getUrl())
                && values[1].equals(tool.getServerConfig().getUserName())
                && values[2].equals(tool.getServerConfig().getPassword())));
        // Callers pass this back as previous so the next fill waits for the rebuilt form.
        return fields.get(0);
    }

    /**
     * Clicks Connect. The form connects and reports on a SwingWorker; Reporter makes its delegate lazily and
     * unsynchronized, so it is made here first: otherwise the worker's report and the test's first isReported can
     * each make one, and the report lands in the one that is dropped.
     */
    public static void connect(JDialog dialog) throws Exception {
        Reporter.getDelegate();
        List<JButton> buttons = showing(dialog, JButton.class).stream()
                .filter(b -> "Connect".equals(b.getText())).collect(Collectors.toList());
        // Exactly one Connect button must be shown.
        assertEquals(1, buttons.size());
        // Returns once the click is handled; the connect itself finishes later on the worker.
        SwingUtilities.invokeAndWait(buttons.get(0)::doClick);
    }
}
