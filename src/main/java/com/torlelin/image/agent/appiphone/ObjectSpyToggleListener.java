/*
 * Switches the panel into or out of object spy mode when the spy toggle is clicked. Entering
 * disables conflicting controls, shows a progress dialog and loads the web view dump on a
 * SpyLoaderThread; leaving hides the spy and restores the controls.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ObjectSpyToggleListener implements ActionListener {
    ObjectSpyToggleListener(IPhoneDevicePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (panel.spyToggle.isSelected()) {
            panel.settingsButton.setEnabled(false);
            panel.inspectButton.setEnabled(false);

            panel.statusBar.addStatus("In Object Spy");
            panel.toolBarPanel.setEnabled(false);

            ProgressDialog progressDialog = new ProgressDialog(panel, true, true);
            progressDialog.setTitle("Process Screen");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancellable(false);
            // Queued to run on the event thread after this handler returns, while the loader
            // thread starts right away.
            SwingUtilities.invokeLater(new ShowDialogThread(this, "Process Screen", progressDialog));

            new SpyLoaderThread(this, progressDialog).start();
        } else {
            panel.hideSpy();
            restoreControls();
        }
    }

    /**
     * Shared exit path after failure, cancellation or closing of the properties dialog. It also
     * deselects the toggle to match the restored state, and keeps inspect disabled when no device
     * is set.
     */
    final void restoreControls() {
        panel.spyToggle.setSelected(false);
        panel.settingsButton.setEnabled(true);
        if (panel.device != null)
            panel.inspectButton.setEnabled(!panel.device.supportsNonInstrumentedDump() || panel.device.isNonInstrumented());
        else {
            panel.inspectButton.setEnabled(false);
        }
        panel.statusBar.removeStatus("In Object Spy");
        panel.toolBarPanel.setEnabled(true);
    }

    final IPhoneDevicePanel panel;
}
