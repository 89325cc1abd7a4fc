/*
 * Builds the object spy on a background thread. It dumps the device's web views into a
 * DumpSelector while the progress dialog shows range changes, then creates the properties dialog
 * and hands the selector to the screen view. The progress dialog is disposed on every path;
 * failure, a missing web inspector and cancellation each restore the panel controls instead of
 * showing the spy.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.NoWebInspectorDetected;
import com.torlelin.device.WebViewDumper;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Resources;

import imagestudio.Dialogs;
import imagestudio.ProgressDialog;
import imagestudio.Toast;

import java.awt.Point;

class SpyLoaderThread extends Thread {
    SpyLoaderThread(ObjectSpyToggleListener owner, ProgressDialog dialog){
        this.owner = owner;
        this.dialog = dialog;
    }
	
    @Override
    public void run() {
        DumpSelector selector = null;
        boolean noInspector = false;
        try {
            selector = new DumpSelector(null);
            WebViewDumper.dumpWebViews(this.owner.panel.device, selector, new ProgressMonitor2() {
                @Override
                public void onSizeChanged(int min, int max) {
                    dialog.setProgressRange(min, max);
                }

                @Override
                public void dispose() {
                    dialog.dispose();
                }
            }, new RepaintCallback(this));

            // Both the screen view and the properties dialog are registered as selector listeners,
            // under the keys "panel" and "dailog".
            selector.addListener("panel", this.owner.panel.screenView);

            this.owner.panel.propertiesDialog = new PropertiesDialog(this.owner.panel, selector, this.owner.panel.device, this.owner.panel.screenView);
            selector.addListener("dailog", this.owner.panel.propertiesDialog);
        } catch (NoWebInspectorDetected noInspectorEx) {
            noInspector = true;
            // The dialog is still created here, but without a selector listener; the error message
            // itself is shown in the finally block.
            this.owner.panel.propertiesDialog = new PropertiesDialog(this.owner.panel, selector, this.owner.panel.device, this.owner.panel.screenView);
        } catch (RuntimeException e) {
            if ((this.owner.panel.device != null) && (!this.owner.panel.device.supportsNonInstrumentedDump())) {
                Toast.create(Resources.getString("objectSpy.IOS6.NonInstrumented.notEnabled"), ToastLength.LENGTH_LONG).display();
            }
            this.owner.restoreControls();
            // Rethrown after the controls are restored, so the thread ends with the exception; the
            // finally block still disposes the progress dialog first.
            throw e;
        } finally {
            this.dialog.dispose();

            if (noInspector) {
                Dialogs dialogs = new Dialogs();
                dialogs.showError(Resources.getString("objectSpy.noWebinspectorDetected.message"), "Failed to open Object Spy");

                this.owner.restoreControls();
                return;
            }
        }
        if (this.dialog.isCancelled()) {
            this.owner.restoreControls();
            this.owner.panel.screenView.resetModel();
            return;
        }

        this.owner.panel.screenView.setDumpHandler(selector);
        this.owner.panel.screenView.setWebViewMode(true);
        this.owner.panel.screenView.repaint();

        Point panelLocation = this.owner.panel.getLocation();
        // Places the dialog left of the panel, or right of it when that would go below x = 0. For
        // example, a panel at x 300 and a dialog 400 wide give -100, so the dialog goes at 300
        // plus the panel width.
        int x = panelLocation.x - this.owner.panel.propertiesDialog.getPreferredSize().width;
        if (x < 0)
            x = panelLocation.x + this.owner.panel.getWidth();
        int y = panelLocation.y;
        this.owner.panel.propertiesDialog.setLocation(x, y);
        this.owner.panel.propertiesDialog.setVisible(true);
        // The close listener undoes the spy setup when the properties dialog is closed.
        this.owner.panel.propertiesDialog.addWindowListener(new SpyWindowCloseListener(this));
    }

    final ObjectSpyToggleListener owner;
    final ProgressDialog dialog;
}
