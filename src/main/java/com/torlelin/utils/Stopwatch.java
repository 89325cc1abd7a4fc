package com.torlelin.utils;

import org.apache.commons.lang.time.StopWatch;

/**
 * A simple wrapper to commons' StopWatch that provides thread-safety.
 */
public class Stopwatch {
	/**
	 * Every method is synchronized on this wrapper, so calls are serialized.
	 */
	private StopWatch sw = new StopWatch();

	/**
	 * Starts the timer.
	 */
	public synchronized void start() {
		sw.start();
	}
	
	/**
	 * Resets the timer.
	 */
	public synchronized void reset() {
		sw.reset();
	}
	
	/**
	 * Resets the timer and then starts it.
	 */
	public synchronized void restart() {
		// Reset first, because the wrapped StopWatch refuses to start while running.
		reset();
		start();
	}
	
	/**
	 * Gets the elapsed time in milliseconds.
	 */
	public synchronized long getTime() {
		return sw.getTime();
	}
}
