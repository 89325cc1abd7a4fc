/*
 * Handles the object spy toggle. Selecting it disables the device controls, adds a status and
 * shows a progress dialog while HierarchyTask dumps the screen. Deselecting it exits object spy
 * and re-enables the controls. restoreControls is also called by HierarchyTask and
 * PropertiesDialogCloseListener.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyToggleListener implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.record("New Hierarchy", this);

		if (frame.objectSpyToggle.isSelected()) {
			frame.powerButton.setEnabled(false);
			frame.homeButton.setEnabled(false);
			frame.backButton.setEnabled(false);
			frame.statusBar.addStatus("In Object Spy");
			frame.menuButton.setEnabled(false);
			frame.controlsPanel.setEnabled(false);

			ProgressDialog dProgress = new ProgressDialog(frame, true, true);

			dProgress.setTitle("Process Screen");
			dProgress.setShowPercent(false);
			dProgress.setIndeterminate(true);

			Thread t = new ProcessScreenThread(this, "Process Screen", dProgress);

			// invokeLater runs the dialog display on the event dispatch thread after this handler
			// returns, by which time the task below has been submitted.
			SwingUtilities.invokeLater(t);

			// The dump runs on the frame's executor, off the event thread.
			frame.executor.execute(new HierarchyTask(this, dProgress));

		} else {
			frame.exitObjectSpy();

			restoreControls();
		}

	} // !actionPerformed
		
	/**
	 * This also clears the toggle, which matters when it is called after an error, a cancellation
	 * or a dialog close.
	 */
	final void restoreControls() {
		frame.objectSpyToggle.setSelected(false);
		frame.powerButton.setEnabled(true);
		frame.homeButton.setEnabled(true);
		frame.backButton.setEnabled(true);
		frame.statusBar.removeStatus("In Object Spy");
		frame.menuButton.setEnabled(true);
		frame.controlsPanel.setEnabled(true);		
	} // !restoreControls
	
	HierarchyToggleListener(DeviceScreenFrame frame) { this.frame = frame; }
	
	final DeviceScreenFrame frame;
}
