/*
 * Installs an application package on a device on a SwingWorker background thread while the
 * caller's progress dialog stays up. The dialog is disposed in done, so it closes whether the
 * install succeeded or failed. A failure is reported to the user and then rethrown, and it reaches
 * the caller of get as an ExecutionException.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.actions.InstallApplicationAction;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.utils.Reporter;

import imagestudio.ProgressDialog;

import javax.swing.SwingWorker;

class InstallAppWorker extends SwingWorker<Void, Void> {
	private ProgressDialog dlg;
	private AbstractDevice device;
	private AppPackage pkg;
	final RecordingManager outer;

	public InstallAppWorker(final RecordingManager outer, ProgressDialog dlg, AbstractDevice device,
			AppPackage application) {
		super();
		this.outer = outer;
		this.dlg = dlg;
		this.device = device;
		this.pkg = application;
	}

	@Override
	protected Void doInBackground() {
		try {
			InstallApplicationAction action = new InstallApplicationAction(device, pkg);
			action.performAction();
			return null;
		} catch (Exception e) {
			Reporter.reportError("Failed to install the application", "Recording");
			throw new RuntimeException("Failed to install the application: " + e.getMessage());
		}
	}

	@Override
	protected void done() {
		dlg.dispose();
		super.done();
	}
}
