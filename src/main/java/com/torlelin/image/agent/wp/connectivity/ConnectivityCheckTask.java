/*
 * Runnable that, on each scheduled run, makes its owning monitor recheck devices.
 */
package com.torlelin.image.agent.wp.connectivity;

class ConnectivityCheckTask implements Runnable {
	final ConnectivityMonitor owner;

	ConnectivityCheckTask(ConnectivityMonitor owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.checkDevices();
	}
}
