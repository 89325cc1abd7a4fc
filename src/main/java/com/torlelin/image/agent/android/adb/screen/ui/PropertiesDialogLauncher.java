/*
 * Runnable that sets up the studio look and feel and opens a properties dialog on the main frame
 * with null dump data. It then types "999" into the dialog's search field.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ImageStudioApp;
import imagestudio.lnf.StudioLookAndFeel;

final class PropertiesDialogLauncher
implements Runnable {
    PropertiesDialogLauncher() {
    }

    @Override
    public void run() {
        new StudioLookAndFeel();
        PropertiesDialog propertiesDialog = new PropertiesDialog(ImageStudioApp.getInstance().getMainFrame(), null, null, null);
        // In Swing, close operation 2 is DISPOSE_ON_CLOSE.
        propertiesDialog.setDefaultCloseOperation(2);
        propertiesDialog.setVisible(true);
        propertiesDialog.searchField.setText("999");
    }
}
