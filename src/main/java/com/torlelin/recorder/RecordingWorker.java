/*
 * Runs startRecording off the event thread for beginRecording, which blocks on get for the result.
 * A device target that is not Windows Phone gets up to 10000 ms to become ready, plus a 5000 ms
 * pause if it does not. Any exception makes the result null. done disposes the progress dialog and
 * brings the device's screen window to the front.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.wp.WPDeviceImpl;
import com.torlelin.imagestudio.model.DeviceType;

import imagestudio.ProgressDialog;
import imagestudio.actions.DeviceWaits;

import javax.swing.SwingWorker;

class RecordingWorker extends SwingWorker<DeviceType, Void> {
	private ProgressDialog dialog;
	private RecordingSettings settings;
	final Object target;
	final RecordingManager outer;

	public RecordingWorker(final RecordingManager outer, ProgressDialog progressDialog,
			RecordingSettings settings) {
		super();
		this.outer = outer;
		this.dialog = progressDialog;
		this.settings = settings;
		target = settings.getDevice();
	}

	protected DeviceType prepare() {
		try {
			if (target != null && target instanceof AbstractDevice && !(target instanceof WPDeviceImpl)) {
				if (!DeviceWaits.waitForReady((AbstractDevice) target, 10000)) {
					Thread.sleep(5000);
				}
			}
			return outer.startRecording(settings);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void done() {
		dialog.dispose();
		super.done();
		if (target != null && target instanceof AbstractDevice
				&& ((AbstractDevice) target).getScreenState() != null)
			((AbstractDevice) target).getScreenState().toFront();
	}

	@Override
	protected DeviceType doInBackground() {
		return prepare();
	}
}
