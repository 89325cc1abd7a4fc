package imagestudio.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * The "Extract Element" menu item of a device screen: its text, tip and icon. The extraction is
 * done by the listeners the screen adds to the item.
 */
public class ExtractAction extends AbstractAction {
	private final JComponent screen;

	public ExtractAction(JComponent screen) {
		super("Extract Element", ActionRecorder.getIcon("/imagestudio/resources/CaptureAction"));
		this.screen = screen;
		putValue(Action.SHORT_DESCRIPTION, "Extract the selected element into the project");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// This only gives the screen focus. The item's other listeners do the extracting.
		screen.requestFocusInWindow();
	}
}
