package imagestudio;

import com.torlelin.utils.ProgressMonitor2;

import java.awt.Component;

/**
 * Progress of loading a web view's content; shown while the monitor is in use.
 */
public class WebProgressDialog extends ProgressDialog implements ProgressMonitor2 {

	public WebProgressDialog(Component owner) {
		// Modeless and cancellable. It is shown as soon as it is built, so creating it puts it on
		// screen.
		super(owner, false, true);
		setTitle("Loading Web Content");
		setVisible(true);
	}

	@Override
	public void onSizeChanged(int min, int max) {
		setProgressRange(min, max);
	}

	@Override
	public void onUpdate(int value) {
		setProgress(value);
	}

	@Override
	public boolean checkAvailable(int value, String message) {
		setProgress(value, message);
		return isCanceled();
	}

	@Override
	public boolean isAvailable() {
		return isCancelled();
	}
}
