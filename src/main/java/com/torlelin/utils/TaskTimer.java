package com.torlelin.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This util class measures the amount of time passed since the start of its execution.
 * This is useful for things like measuring code performance at runtime.
 *
 */
public class TaskTimer {
	private final Logger log;
	private final Level level;
	/**
	 * Zero until start() is called, so elapsed time before that is measured from the epoch.
	 */
	private long startTime;

	public TaskTimer() {
		this(Logger.getLogger(TaskTimer.class));
	}

	/**
	 * Contructs a TaskTimer with the given logger.
	 * @param log The logger to use.
	 */
	public TaskTimer(Logger log) {
		this(log, Level.TRACE);
	}

	public TaskTimer(Logger log, Level level) {
		this.log = log;
		this.level = level;
	}

	/**
	 * Resets the timer.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Logs the time that passed since the beginning of the execution of this current task.
	 */
	public void logRuntime(String taskName) {
		// Logs at trace level, so nothing appears unless trace is enabled.
		logElapsed(taskName, log);
	}
	
	/**
	 * Logs the time that passed since the beginning of the execution of this current task
	 * to the given logger.
	 */
	public void logElapsed(String taskName, Logger log) {
		// Wall-clock milliseconds, so a system clock change alters the result.
		long run = System.currentTimeMillis() - startTime;
		log.trace("Runtime for task: " + taskName + " : " + run + " milliseconds");
	}

	/** Logs the elapsed milliseconds at this timer's level, formatted by the pattern (%d). */
	public void logElapsed(String pattern) {
		log.log(level, String.format(pattern, System.currentTimeMillis() - startTime));
	}


}
