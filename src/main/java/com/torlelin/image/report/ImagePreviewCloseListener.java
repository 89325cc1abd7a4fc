/*
 * Window listener that releases a closed preview dialog. It drops the image, unregisters from
 * DeviceManager, clears the capture's preview reference and removes the dialog's listeners.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ImagePreviewCloseListener extends WindowAdapter {
	final Device device;
	final int stepIndex;
	final ImagePreviewDialog previewDialog;

	ImagePreviewCloseListener(ImagePreviewDialog previewDialog, Device device,
			int stepIndex) {
		this.previewDialog = previewDialog;
		this.device = device;
		this.stepIndex = stepIndex;
	}

	public void windowClosed(WindowEvent e) {
		previewDialog.image = null;
		DeviceManager.getInstance().removeListener(previewDialog);
		// Any failure looking up the step or the device capture is ignored, so closing always
		// continues.
		try{
		ReportRecorder.getInstance().getEntry(device, stepIndex).devices.get(device.getDeviceInfo().getSerialNumber()).setPreviewDialog(null);
		} catch (Exception e2){}
		try{
		previewDialog.removeComponentListener(previewDialog.resizeListener);
		previewDialog.removeWindowListener(this);
		}catch (Exception e3){}
		// Requests garbage collection once the full-size image reference has been dropped.
		System.gc();

	}
}
