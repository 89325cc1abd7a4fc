/*
 * Presses and then releases lock through the window's display connection off the event thread,
 * logging any failure. Afterwards, whenever a key recorder exists, done records a {POWER} key,
 * even if the press failed.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.imagestudio.ErrorLogger;

import javax.swing.SwingWorker;

class  PowerWorker extends SwingWorker<Object, Object> {
	final PowerAction owner;
	PowerWorker( PowerAction owner) {
		this.owner=owner;
	}
	@Override
	protected Object doInBackground() {
		try {
			owner.owner.device.pressLock();
			owner.owner.device.releaseLock();
		} catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
		}

		return null;
	}
	@Override
	protected void done() {
		if (owner.owner.getKeyRecorder() != null) {
			owner.owner.getKeyRecorder().recordKey(-1, "{POWER}");
		}
	}
}
