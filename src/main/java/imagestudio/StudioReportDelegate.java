package imagestudio;

import com.torlelin.utils.ReportDelegate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The studio's reports: each goes to the delegate before it (the log) and is shown in the studio's message
 * dialogs; callers give the message first and the title second. Questions are asked in a confirm dialog.
 */
public class StudioReportDelegate implements ReportDelegate {
	private final ReportDelegate log;

	public StudioReportDelegate(ReportDelegate log) {
		this.log = log;
	}

	@Override
	public void reportStep(String message, String title) {
		// The log is written first, on the caller's thread. The dialog follows later on the event
		// thread, so the caller doesn't wait for it.
		log.reportStep(message, title);
		SwingUtilities.invokeLater(() -> Dialogs.showMessage(message, title));
	}

	@Override
	public void showInfo(String message) {
		log.showInfo(message);
		SwingUtilities.invokeLater(() -> Dialogs.showInfo(message));
	}

	@Override
	public int showConfirmDialog(String message, String title) {
		// This is not logged and not moved to the event thread, since the caller waits for the
		// answer.
		return Dialogs.confirm(message, title, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	@Override
	public void reportWarning(String message, String title) {
		log.reportWarning(message, title);
		SwingUtilities.invokeLater(() -> Dialogs.showMessage(message, title));
	}

	@Override
	public void reportError(String message, String title) {
		log.reportError(message, title);
		SwingUtilities.invokeLater(() -> new Dialogs().showError(message, title));
	}

	@Override
	public boolean isReported(String title, String message) {
		return log.isReported(title, message);
	}

	@Override
	public void reportCondition(boolean condition, String message) {
		log.reportCondition(condition, message);
	}

	@Override
	public String formatReport(String title, String message, boolean state) {
		return log.formatReport(title, message, state);
	}

	@Override
	public boolean isEnabled() {
		return log.isEnabled();
	}

	@Override
	public void flushReport() {
		log.flushReport();
	}
}
