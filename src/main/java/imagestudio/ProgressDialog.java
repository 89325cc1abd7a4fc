package imagestudio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small dialog with a progress bar, a status line and, when cancellable, a Cancel button.
 * Its methods may be called from any thread; the widgets are updated on the event thread.
 */
public class ProgressDialog extends JDialog {
	protected final JProgressBar progressBar = new JProgressBar();
	protected final JLabel statusLabel = new JLabel(" ");
	private final JButton cancelButton = new JButton("Cancel");
	private final Action cancelAction;
	/**
	 * Volatile because worker threads poll it while the event thread sets it.
	 */
	private volatile boolean cancelled = false;

	public ProgressDialog(Component owner, boolean modal, boolean cancellable) {
		this(owner, modal, cancellable, null);
	}

	public ProgressDialog(Component owner, boolean modal, Action cancelAction) {
		this(owner, modal, true, cancelAction);
	}

	private ProgressDialog(Component owner, boolean modal, boolean cancellable, Action cancelAction) {
		// A component that is not a window is mapped to its window ancestor.
		super(windowOf(owner), modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		this.cancelAction = cancelAction;
		// Only the Cancel button can close the dialog, so cancelling always runs the cancel
		// action.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		progressBar.setStringPainted(true);
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(statusLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		cancelButton.addActionListener(this::cancel);
		cancelButton.setVisible(cancellable);
		setContentPane(panel);
		setMinimumSize(new Dimension(320, 110));
		pack();
		setLocationRelativeTo(getOwner());
	}

	static Window windowOf(Component owner) {
		if (owner == null || owner instanceof Window) {
			return (Window) owner;
		}
		return SwingUtilities.getWindowAncestor(owner);
	}

	private void cancel(ActionEvent e) {
		// Set before the action runs, so a worker polling isCancelled sees it.
		cancelled = true;
		if (cancelAction != null) {
			cancelAction.actionPerformed(e);
		}
		dispose();
	}

	private void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			// Callers off the event thread don't wait for the update.
			SwingUtilities.invokeLater(r);
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		onEdt(() -> {
			progressBar.setIndeterminate(indeterminate);
			// The percentage is hidden while the bar shows no real progress.
			progressBar.setStringPainted(!indeterminate);
		});
	}

	public void setShowPercent(boolean show) {
		onEdt(() -> progressBar.setStringPainted(show));
	}

	public void setProgressRange(int min, int max) {
		onEdt(() -> {
			progressBar.setMinimum(min);
			progressBar.setMaximum(max);
		});
	}

	public void setProgress(int value) {
		onEdt(() -> progressBar.setValue(value));
	}

	public void setProgress(int value, String message) {
		onEdt(() -> {
			progressBar.setValue(value);
			// Null or empty text becomes a space so the label keeps its height.
			statusLabel.setText(message == null || message.isEmpty() ? " " : message);
		});
	}

	public void setCancelable(boolean cancelable) {
		onEdt(() -> cancelButton.setVisible(cancelable));
	}

	public void setCancellable(boolean cancellable) {
		setCancelable(cancellable);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isCanceled() {
		return cancelled;
	}

	/** Lays the dialog out and centres it on its owner, ready to be shown. */
	public void showProgress() {
		onEdt(() -> {
			pack();
			setLocationRelativeTo(getOwner());
		});
	}
}
