package imagestudio.actions;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Quits the studio: asks first unless forced, then ends the process.
 */
public class QuitAction extends ActionRecorder {
	private static final QuitAction instance = new QuitAction();
	private boolean forceQuit = false;

	public static QuitAction getInstance() {
		return instance;
	}

	QuitAction() {
		super("Quit", "QuitAction");
	}

	public void setForceQuit(boolean forceQuit) {
		this.forceQuit = forceQuit;
	}

	public void perform(ActionEvent e) {
		actionPerformed(e);
	}

	@Override
	public void performAction(ActionEvent e) {
		// A forced quit skips the question. Answering No, or closing the dialog, keeps the studio
		// running.
		if (!forceQuit && JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
				"Do you want to quit?", "Quit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		// Ends the whole process, with all its windows, with status 0.
		System.exit(0);
	}
}
