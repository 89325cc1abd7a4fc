package imagestudio.actions;

import java.awt.event.ActionEvent;

/**
 * Exit from the File menu; once exiting is set (the agent asked the studio to close) no question
 * is asked.
 */
public class ExitAction extends ActionRecorder {
	private static final ExitAction instance = new ExitAction();
	/**
	 * Volatile, so a value set from any thread is seen by performAction.
	 */
	private volatile boolean exiting = false;

	public static ExitAction getInstance() {
		return instance;
	}

	ExitAction() {
		super("Exit", "ExitAction");
	}

	public void setExiting(boolean exiting) {
		this.exiting = exiting;
	}

	public boolean isExiting() {
		return exiting;
	}

	@Override
	public void performAction(ActionEvent e) {
		// This is set every time, so an earlier value never applies. QuitAction logs the quit as a
		// second action.
		QuitAction.getInstance().setForceQuit(exiting);
		QuitAction.getInstance().perform(e);
	}
}
