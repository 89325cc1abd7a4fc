/*
 * Runnable wrapper that runs IosInjector.tryInitForFrontMostApp on whichever thread executes it.
 */
package com.torlelin.image.agent.appiphone;

class ConnectionTask implements Runnable {
	final IosInjector connection;

	ConnectionTask(IosInjector connection) {
		this.connection = connection;
	}

	public void run() {
		connection.tryInitForFrontMostApp();
	}

}
