/*
 * Waits on a CommandRunner in one-second joins, up to 10 in manual mode or 6 otherwise, and stops
 * early once the thread ends or any stderr text has arrived.
 */
package com.torlelin.device.instrumentation;

import com.torlelin.application.StudioConfig;
import com.torlelin.logging.timing.Waitable;

final class ProcessWaiter implements Waitable {
	final CommandRunner runner;
	
	ProcessWaiter(CommandRunner runner) {
		this.runner = runner;
	}

	@Override
	public void waitFor() {
		int times = (StudioConfig.manualMode) ? 10 : 6;
		
		for (int i = 0; i < times && runner.isAlive() && runner.getResult().result.isEmpty(); ++i) {
			try {
				runner.join(1000);
			} catch (InterruptedException e) {
				//do nothing
			}
		}		
	}
}
