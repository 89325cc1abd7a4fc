/*
 * Opens a report chosen from the generate button's history with the desktop's default application,
 * and logs any failure through ErrorLogger.
 */
package com.torlelin.image.report;

import com.torlelin.imagestudio.ErrorLogger;

import imagestudio.FileChooserFactory;
import imagestudio.recent.RecentItemListener;

import java.awt.Desktop;

class ReportPdfOpenListener implements RecentItemListener<ReportFile> {
    final ReportToolBar owner;

    ReportPdfOpenListener(ReportToolBar owner) {
        this.owner = owner;
    }

    public void openReport(ReportFile report) {
        try {
            FileChooserFactory.prepare();
            Desktop.getDesktop().open(report);
        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }
    }

    /**
     * The cast sits outside the try, so an item that is not a ReportFile throws ClassCastException
     * to the caller.
     */
    public void onItemSelected(Object p) {
        openReport((ReportFile)p);
    }
}
