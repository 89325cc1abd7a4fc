/*
 * Can be passed wherever a TaskTimer is taken, such as setStarter, so nothing is started or
 * logged.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.imagestudio.model.TaskTimer;

import org.apache.log4j.Logger;

/**
 * Task timer whose methods do nothing.
 */
class NoOpModelStarter extends TaskTimer {

	@Override
	public void start() {
	}

	@Override
	public void start(String name) {
	}

	@Override
	public void logElapsed(String name, Logger logger) {
	}
}
