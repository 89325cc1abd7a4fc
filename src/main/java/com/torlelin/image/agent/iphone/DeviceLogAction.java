/*
 * Handles the Device Log button: it records the action, asks for a target file and, unless no path
 * comes back, starts a background export behind a progress dialog.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;
import imagestudio.panels.DeviceLogExporter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class  DeviceLogAction implements ActionListener {
    final IPhoneDeviceWindow owner;
	
     DeviceLogAction(IPhoneDeviceWindow owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionRecorder.recordAction("Device Log", this);
		
		String path = DeviceLogExporter.chooseLogFile(owner.agent);
		if (path == null)
			return;
		final ProgressDialog pd = DeviceLogExporter.createProgressDialog();	
		// The worker disposes the dialog when it finishes, whether or not the export succeeded.
		new LogExportWorker(this,path,pd).execute();
	
	}
}
