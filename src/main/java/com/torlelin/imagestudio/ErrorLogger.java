/*
 * A single shared instance writes any Throwable passed to logError at error level, with its stack
 * trace, through a logger obtained from Log4jConfigurator.
 */
package com.torlelin.imagestudio;

import com.torlelin.logging.Log4jConfigurator;

import org.apache.log4j.Logger;

public class ErrorLogger {
	private static ErrorLogger instance = new ErrorLogger();
	private Logger _log = Log4jConfigurator.getLogger(ErrorLogger.class);

	private ErrorLogger() {
	}
	
	public static ErrorLogger getInstance() {
		return instance;
	}
	

	public void logError(Throwable exc)
	{
		_log.error("Got an exception.", exc);
	}
}
