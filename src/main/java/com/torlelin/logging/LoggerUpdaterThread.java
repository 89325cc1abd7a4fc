package com.torlelin.logging;

/**
 * Bumps the shared configuration version now and then, so every {@link AbstractLevelLogger}
 * re-reads its levels after the log configuration changed.
 */
class LoggerUpdaterThread extends Thread {
	static final long PERIOD_MILLIS = 5000;

	LoggerUpdaterThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			// Bumped before the first sleep, so starting the thread triggers a re-read at once.
			AbstractLevelLogger.configVersion.incrementAndGet();
			try {
				Thread.sleep(PERIOD_MILLIS);
			} catch (InterruptedException e) {
				// Catching the exception clears the interrupt flag, so the loop test would not see
				// it; returning ends the thread.
				return;
			}
		}
	}
}
