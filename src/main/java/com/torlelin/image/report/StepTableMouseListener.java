/*
 * Mouse handling for the step table. A double click in the screenshot column opens a preview
 * window for the step's first capture, or passes its video file to the desktop. A popup trigger
 * builds a fresh context menu to delete rows, add a row above, save the capture or copy it. Both
 * paths read the step at the selection's lead index and use the table's shared selectedScreenshot
 * field, which every mouse release clears before the menu is rebuilt.
 */
package com.torlelin.image.report;

import com.torlelin.device.DeviceManager;
import com.torlelin.utils.Reporter;

import imagestudio.scriptbuilder.ScreenshotCopyAction;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class StepTableMouseListener extends MouseAdapter {
	final StepTable table;

	StepTableMouseListener(final StepTable table) {
		this.table = table;
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// Cleared on each release, so it holds a capture only while the menu opened by this
		// release is showing.
		this.table.selectedScreenshot = null;
		showPopupMenu(e);
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		final int selectedColumn = this.table.self.getSelectedColumn();
		final TestStep selected = getSelectedStepGroup();
		// Acts only on a double click in column 2 for a step that has at least one capture.
		if ((e.getClickCount() == 2) && (selected != null) && (selectedColumn == 2) && (selected.devices.isEmpty() == false)) {
			final CaptureSelection c = selected.devices.values().iterator().next();
			try {
				final ImagePreviewDialog d = c.getPreviewDialog();
				// A dialog already showing is brought to the front instead of opening a second one
				// for the same capture.
				if ((d != null) && (d.isVisible())) {
					this.table._log.debug("Sending step window to front.");
					d.toFront();
				} else {
					// Limit the number of preview windows open at the same time
					int count = 0;
					for (final TestStep row : ((StepTableModel) this.table.self.getModel()).getRows()) {
						for (final CaptureSelection cp : row.devices.values()) {
							if (cp == null) {
								continue;
							}
							if ((cp.getPreviewDialog() != null) && (cp.getPreviewDialog().isVisible())) {
								count++;
								// Counts visible dialogs across all rows and refuses once the 20th
								// is found, so at most 20 previews can be open.
								if (count >= 20) {
									this.table._log.debug("Too many step windows are opened. request denied.");
									Reporter.reportError("Too many step windows are opened.\nPlease close other windows and try again.",
											"Openning window denied");
									return;
								}
							}
						}
					}
					try {
						// Called only to log when the image can't be loaded; the dialog still
						// opens afterwards.
						c.getImage();
					} catch (final Exception x) {
						this.table._log.error("Image not available for this step");
					}

					this.table._log.debug("Openning step window.");
					if (c.videoFile == null) {
						// The dialog is stored on the capture, so later double clicks and row
						// removal can find it; its device is looked up by the model's serial.
						final ImagePreviewDialog screenshotPanel = c.setPreviewDialog(new ImagePreviewDialog(selected.stepId,
								DeviceManager.getInstance().getDeviceBySerial(this.table.getTableModel().deviceSerialNumber)));
						// A null reference component centres the dialog on the screen.
						screenshotPanel.setLocationRelativeTo(null);
						screenshotPanel.setVisible(true);
					} else {
						openInDefaultApp(c.videoFile);
					}
				}
			} catch (final Exception ex) {
				this.table._log.error(ex);
			}
		}
	}

	/**
	 * Does nothing when the desktop or its OPEN action is unsupported; a failed open, such as a
	 * missing file, is only logged.
	 */
	private void openInDefaultApp(final String videoFile) {
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if ((desktop != null) && (desktop.isSupported(Desktop.Action.OPEN))) {
			try {
				// Let the desktop open the file with its associated application
				final File vf = new File(videoFile);
				desktop.open(vf);
			} catch (final Exception x) {
				this.table._log.error(x);
			}
		}
	}

	private void showPopupMenu(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			if (this.table.getSelectedRows().length > 0) {
				// The menu is rebuilt on every trigger, and the lead step's first capture becomes
				// the shared selection.
				final TestStep selected = getSelectedStepGroup();
				if (selected.devices.values().isEmpty()) {
					this.table.selectedScreenshot = null;
				} else {
					this.table.selectedScreenshot = selected.devices.values().iterator().next();
				}
				this.table.popupMenu = new JPopupMenu();
				this.table.popupMenu.setName("popupMenu");
				// The field names don't match the items: copyItem holds delete, clearItem holds
				// add-row-above, pasteItem holds save and deleteItem holds copy.
				this.table.copyItem = new JMenuItem();
				this.table.copyItem.setName("deleteRows");
				// The delete action is a shared singleton and is re-enabled each time the menu
				// opens.
				DeleteRowsAction.getInstance().setEnabled(true);
				this.table.copyItem.setAction(DeleteRowsAction.getInstance());
				this.table.popupMenu.add(this.table.copyItem);
				this.table.clearItem = new JMenuItem();
				this.table.clearItem.setName("addRows");
				this.table.clearItem.setAction(AddRowAboveAction.getInstance());
				this.table.popupMenu.add(this.table.clearItem);
				this.table.pasteItem = new JMenuItem();
				this.table.pasteItem.setName("saveScreenshot");
				this.table.pasteItem.setAction(SaveScreenshotAction.getInstance());
				if (this.table.selectedScreenshot != null) {
					SaveScreenshotAction.getInstance().setCurrentCapture(this.table.selectedScreenshot);
					SaveScreenshotAction.getInstance().setEnabled(this.table.selectedScreenshot != null);
				} else {
					// Without a capture only this menu item is disabled; the shared save action
					// keeps whatever state it had before.
					this.table.pasteItem.setEnabled(false);
				}
				this.table.deleteItem = new JMenuItem();
				this.table.deleteItem.setName("copyScreenshot");
				if (this.table.selectedScreenshot != null) {
					// The copy action gets the image read now, when the menu opens; without a
					// capture the item has no action and is disabled.
					this.table.deleteItem.setAction(new ScreenshotCopyAction(this.table.selectedScreenshot.getImage()));
				}
				this.table.deleteItem.setEnabled(this.table.selectedScreenshot != null);
				this.table.popupMenu.add(this.table.pasteItem);
				this.table.popupMenu.add(this.table.deleteItem);
				this.table.popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	TestStep getSelectedStepGroup() {
		// With no selection the lead index is -1, and get(-1) throws IndexOutOfBoundsException.
		final int selectedRowIndex = this.table.self.getSelectionModel().getLeadSelectionIndex();
		return this.table.getTableModel().getRows().get(selectedRowIndex);
	}
}
