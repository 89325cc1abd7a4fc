/*
 * Checks that when an operation of a list form panel throws, the failure goes to Reporter instead
 * of escaping the click. A stub controller accepts every value change and throws from
 * operationPerformed, and the panel is built from a spec whose container sits in a shown frame and
 * whose single operation is Refresh.
 */
package com.torlelin.lcmt.ui.form.panel;

import static com.torlelin.lcmt.DialogFixture.showing;
import static com.torlelin.lcmt.DialogFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.utils.Reporter;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class ListFormPanelTest {

    @Test
    void anOperationThatFailsIsReported() throws Exception {
        // valueChanged returns a ChangeResult built with null, while operationPerformed always
        // throws, so any press of the operation's button fails.
        FormController controller = new FormController() {
            public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object state) {
                return new ChangeResult(null);
            }

            public void operationPerformed(String action, Object state) {
                throw new IllegalStateException("no server");
            }
        };
        JFrame frame = new JFrame();
        JPanel container = new JPanel(new BorderLayout());
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.add(container);
                // The test relies on setFormSpec putting a button for the one FormAction into the
                // container, so the first button found below is Refresh.
                new ListFormPanel().setFormSpec(new FormContainerPanel() {
                    public JComponent getContainer() { return container; }
                    public FormAction[] getFormOperations() { return new FormAction[] { new FormAction(controller, "Refresh", "Refresh") }; }
                });
                frame.pack();
                frame.setVisible(true);
            });
            Reporter.getDelegate();
            SwingUtilities.invokeAndWait(() -> showing(container, JButton.class).get(0).doClick());
            // The expected report pairs the exception's toString, rebuilt from the same type and
            // message, with the action name followed by Failed.
            assertTrue(waitFor(() -> Reporter.isReported(new IllegalStateException("no server").toString(), "Refresh Failed")));
        } finally {
            // Disposing on the event thread releases the frame even when the assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
