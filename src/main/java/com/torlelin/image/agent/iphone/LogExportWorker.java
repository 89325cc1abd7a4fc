/*
 * Exports the device log off the event thread. It resolves the agent's log folder, writes the
 * export to the chosen path and opens the result. done then closes the progress dialog.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.ProgressDialog;
import imagestudio.panels.DeviceLogExporter;

import java.io.IOException;

import javax.swing.SwingWorker;

class  LogExportWorker extends SwingWorker<Void, Void> {
	final String path;
	final ProgressDialog progressDialog;
	final DeviceLogAction owner;
	LogExportWorker( DeviceLogAction owner,  String path,  ProgressDialog progressDialog) {
		this.owner=owner;
		this.path = path;
		this.progressDialog = progressDialog;
	}
	@Override
	public Void doInBackground() {		
		try {
			String logFolder = DeviceLogExporter.getLogFolder(owner.owner.agent);
			DeviceLogExporter.exportLog(path, logFolder);
			DeviceLogExporter.openFile(path);
		} catch (IOException ex) {
			DeviceLogExporter.showError(ex);
		}
		return null;
	}
	@Override
	public void done() {
		progressDialog.dispose();
	}
}
