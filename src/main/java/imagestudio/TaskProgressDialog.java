package imagestudio;

import java.awt.Component;

/**
 * Progress dialog of a spy or dump task on a device window.
 */
public class TaskProgressDialog extends ProgressDialog {

	public TaskProgressDialog(Component owner, boolean modal, boolean cancellable) {
		super(owner, modal, cancellable);
		// Always indeterminate, since no progress values are set here.
		setIndeterminate(true);
	}
}
