package com.torlelin.logging.timing;

import org.apache.log4j.Logger;

/**
 * Runs a wait and logs how long it took.
 */
public final class TaskWaiter {
	private static final Logger log = Logger.getLogger(TaskWaiter.class);

	private TaskWaiter() {
	}

	public static long run(String message, Waitable waitable) {
		long start = System.currentTimeMillis();
		waitable.waitFor();
		long elapsed = System.currentTimeMillis() - start;
		// The time is appended straight after the message, e.g. "Waited " gives "Waited 120ms". It
		// is returned even when debug is off.
		log.debug(message + elapsed + "ms");
		return elapsed;
	}
}
