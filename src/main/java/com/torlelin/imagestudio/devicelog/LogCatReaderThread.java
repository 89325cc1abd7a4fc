/*
 * Runs the owner's logcat receiver task on a named thread of its own, so the constructor does not
 * wait for it.
 */
package com.torlelin.imagestudio.devicelog;

class LogCatReaderThread extends Thread {
	final LocalAndroidLogBuffer owner;

	LogCatReaderThread(LocalAndroidLogBuffer owner, String name) {
		super(name);
		this.owner = owner;
	}

	public void run() {
		owner.logCatReceiver.run();
	}
}
