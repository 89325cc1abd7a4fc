/*
 * Closes a device's remote channel on its own thread so BlackBerryDevice.close need not wait.
 */
package com.torlelin.image.agent.blackberry;

class CloseThread extends Thread {
	final BlackBerryDevice device;

	CloseThread(BlackBerryDevice device) {
		super();
		this.device = device;
	}

	public void run() {
		device.remoteComm.close();
	}
}
