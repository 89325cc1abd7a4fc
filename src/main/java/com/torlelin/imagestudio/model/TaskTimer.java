/*
 * Measures the milliseconds from start to logElapsed and logs them at debug level.
 */
package com.torlelin.imagestudio.model;

import org.apache.log4j.Logger;

import com.torlelin.logging.Log4jConfigurator;

/**
 * Simple timer for performance analysis.
 * 
 */
public class TaskTimer {
	private final Logger log;
	private long startTime;

	public TaskTimer() {
		this(Log4jConfigurator.getLogger(TaskTimer.class));
	}

	public TaskTimer(Logger log) {
		this.log = log;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void start(String message) {
		this.start();
		log.debug(message);
	}

	public void logElapsed(String taskName, Logger logger) {
		// startTime stays 0 until start runs, so calling this first reports the milliseconds since
		// the epoch.
		long msElapsed = System.currentTimeMillis() - startTime;
		logger.debug("Runtime for task: " + taskName + " : " + msElapsed + " milliseconds");
	}
}
