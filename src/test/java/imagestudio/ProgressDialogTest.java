package imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ProgressDialogTest {

	/**
	 * Depth-first search that returns the first matching button, or null.
	 */
	private static JButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			if (child instanceof Container) {
				JButton b = find((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	@Test
	void cancelRunsTheCancelActionMarksCancelledAndCloses() throws Exception {
		AtomicInteger aborted = new AtomicInteger();
		ProgressDialog[] dialog = new ProgressDialog[1];
		// Built and shown on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new ProgressDialog(null, false, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					aborted.incrementAndGet();
				}
			});
			// Progress 2 of the range 0 to 3.
			dialog[0].setProgressRange(0, 3);
			dialog[0].setProgress(2, "Generating Report");
			dialog[0].setVisible(true);
		});
		assertFalse(dialog[0].isCancelled());
		// invokeAndWait, so the cancel action has run before the asserts.
		SwingUtilities.invokeAndWait(() -> find(dialog[0].getContentPane(), "Cancel").doClick());
		assertTrue(dialog[0].isCanceled());
		// The cancel action runs exactly once.
		assertEquals(1, aborted.get());
		// Not displayable means the dialog was disposed.
		assertFalse(dialog[0].isDisplayable());
	}
}
