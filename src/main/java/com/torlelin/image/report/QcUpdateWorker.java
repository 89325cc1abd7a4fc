/*
 * Connects to the test management tool if needed, lets the user pick a test run, and then builds a
 * run form controller for it. The task stops early with a message in two cases: no client after
 * one connection attempt, or an error while listing the runs.
 */
package com.torlelin.image.report;

import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClientException;
import com.torlelin.lcmt.qcrest.QCRunFormController;
import com.torlelin.lcmt.tool.AbstractExternalTool;
import com.torlelin.lcmt.ui.qc.run.RunFormListener;
import com.torlelin.utils.Reporter;

import imagestudio.Dialogs;
import imagestudio.qc.TestRunSelectionDialog;

import javax.swing.SwingWorker;

class QcUpdateWorker extends SwingWorker {
    final QcUpdateListener owner;

    QcUpdateWorker(QcUpdateListener owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground() {

        AbstractExternalTool loadTool = (AbstractExternalTool) ToolRegistry.loadTool(ToolType.TEST);
        // Only one connect attempt is made; if the tool is still missing afterwards, the update is
        // abandoned.
        if (loadTool == null) {
            ToolRegistry.startConnect(true, ToolType.TEST);
            loadTool = (AbstractExternalTool) ToolRegistry.loadTool(ToolType.TEST);
            if (null == loadTool) {
                Dialogs.showInfo("Test Run Update Aborted: Client is not connected.");
                return null;
            }
        }


        Entity run;
        try {
            // The cast requires the loaded test tool to be an ALMTestManagementTool; its client
            // supplies the runs to the selection dialog.
            run = new TestRunSelectionDialog(((ALMTestManagementTool) loadTool).getClient()).selectTestRun();

            // A null result means no run was chosen, so nothing more happens and no message is
            // shown.
            if (null == run) {
                return null;
            }
        } catch (QCRestClientException e) {
            ReportToolBar.log.error("Failed to get available test runs", e);
            Reporter.reportError("Failed to get available test runs:\n" + e.getMessage(), "Attachment Failed");
            return null;
        }
        // The controller gets the chosen run, the same client and a new RunFormListener; the
        // worker keeps no reference to it.
        new QCRunFormController(run, ((ALMTestManagementTool) loadTool).getClient(), new RunFormListener());
        return null;
    }
}
