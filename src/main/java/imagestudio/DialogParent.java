package imagestudio;

import java.awt.Component;

/**
 * Reports a task's progress in a progress dialog over the given window; the dialog opens with the
 * first range and closes on dispose.
 */
public class DialogParent implements com.torlelin.utils.ProgressMonitor2 {
	private final Component owner;
	private ProgressDialog dialog;

	public DialogParent(Component owner) {
		this.owner = owner;
	}

	/**
	 * Made on the first report, so a task that never reports opens no dialog. Synchronized so that
	 * reporting threads share a single dialog.
	 */
	private synchronized ProgressDialog dialog() {
		if (dialog == null) {
			dialog = new ProgressDialog(owner, false, true);
			dialog.setTitle("Loading...");
			dialog.setVisible(true);
		}
		return dialog;
	}

	@Override
	public void onSizeChanged(int min, int max) {
		dialog().setProgressRange(min, max);
	}

	@Override
	public void onUpdate(int value) {
		dialog().setProgress(value);
	}

	@Override
	public boolean checkAvailable(int value, String message) {
		dialog().setProgress(value, message);
		return dialog().isCanceled();
	}

	@Override
	public boolean isAvailable() {
		// Does not create the dialog; before the first report this answers false.
		return dialog != null && dialog.isCanceled();
	}

	@Override
	public synchronized void dispose() {
		if (dialog != null) {
			dialog.dispose();
			// Cleared so that a later report opens a fresh dialog.
			dialog = null;
		}
	}
}
