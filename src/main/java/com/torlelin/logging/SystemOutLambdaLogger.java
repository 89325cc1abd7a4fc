/*
 * Fallback logger with every level on. Trace, debug and info print to System.out, while warn,
 * error and fatal print to System.err, each line as "[name] time : message" with the time in
 * HH-mm-ss:SSS form. Debug and info hand String.valueOf of the message to trace.
 */
package com.torlelin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

class SystemOutLambdaLogger extends LambdaLogger {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss:SSS");

	private final String name;

	SystemOutLambdaLogger(String name) {
		this.name = name;
	}

	@Override
	public boolean isTraceEnabled() {
		return true;
	}

	@Override
	public synchronized void trace(Object message) {
		System.out.println("[" + name + "] " + date() + " : " + message);
	}

	/**
	 * The stack trace goes to System.err even though the message line goes to System.out.
	 */
	public synchronized void trace(Object message, Throwable t) {
		trace(message);
		t.printStackTrace(System.err);
	}

	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public void debug(Object message) {
		trace(String.valueOf(message));
	}

	@Override
	public void debug(Object message, Throwable t) {
		trace(String.valueOf(message), t);
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public void info(Object message) {
		trace(String.valueOf(message));
	}

	@Override
	public void info(Object message, Throwable t) {
		trace(String.valueOf(message), t);
	}

	/**
	 * Warnings are printed the same way as errors.
	 */
	@Override
	public void warn(Object message) {
		error(String.valueOf(message));
	}

	@Override
	public void warn(Object message, Throwable t) {
		error(String.valueOf(message), t);
	}

	@Override
	public void error(Object message) {
		System.err.println("[" + name + "] " + date() + " : " + message);
	}

	@Override
	public void error(Object message, Throwable t) {
		error(message);
		t.printStackTrace(System.err);
	}

	@Override
	public void fatal(Object message) {
		error(message);
	}

	@Override
	public void fatal(Object message, Throwable t) {
		error(message, t);
	}

	private static String date() {
		return dateFormat.format(new Date());
	}
}
