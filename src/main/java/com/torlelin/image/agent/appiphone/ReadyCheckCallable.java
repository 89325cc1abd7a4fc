/*
 * Callable that reports the device ready once getVersionStream returns a non-null stream.
 */
package com.torlelin.image.agent.appiphone;

import java.util.concurrent.Callable;

class ReadyCheckCallable implements Callable<Boolean> {
	final IosDevice device;

	ReadyCheckCallable(IosDevice device) {
		this.device = device;
	}

	@Override
	public Boolean call() {
		return device.getVersionStream() != null;
	}
}
