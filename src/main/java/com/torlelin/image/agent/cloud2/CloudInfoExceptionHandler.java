/*
 * Handles uncaught exceptions for threads that fetch cloud server info, and only logs the thread
 * name and the throwable at error level.
 */
package com.torlelin.image.agent.cloud2;

import org.apache.log4j.Logger;

public class CloudInfoExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static Logger _log = Logger.getLogger(CloudInfoExceptionHandler.class);
	private String serverName;

	public CloudInfoExceptionHandler(String serverName) {
		this.serverName = serverName;
	}


	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// The throwable is concatenated into the message, so its stack trace is not logged.
		_log.error("caught exception in Thread - " + thread.getName() + " while retrieving info form cloud server " + e);
	}
}
