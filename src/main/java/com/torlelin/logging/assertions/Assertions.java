package com.torlelin.logging.assertions;

import com.torlelin.logging.LambdaLoggerApi;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Checks of conditions the code expects. A failed check is logged as an error with the caller's
 * stack, and the call returns false; only {@link #require} throws. The log is a log4j Logger or a
 * LambdaLogger.
 */
public final class Assertions {
	private Assertions() {
	}

	public static boolean check(boolean condition, String message, Object log) {
		if (!condition)
			report(message, log);
		return condition;
	}

	/**
	 * The supplier runs only on failure, so a costly message is built only then.
	 */
	public static boolean check(boolean condition, Supplier<String> message, Object log) {
		if (!condition)
			report(message.get(), log);
		return condition;
	}

	public static boolean assertTrue(boolean condition, String message, Object log) {
		return check(condition, message, log);
	}

	public static boolean assertNull(Object value, String message, Object log) {
		return check(value == null, message, log);
	}

	public static boolean assertNotNull(Object value, String message, Object log) {
		return check(value != null, message, log);
	}

	public static boolean notNull(Object value, String message, Object log) {
		return assertNotNull(value, message, log);
	}

	/** Like check, but a failure throws IllegalStateException after it is logged. */
	public static void require(boolean condition, String message, Object log) {
		// The failure is logged before the exception is thrown.
		if (!check(condition, message, log))
			throw new IllegalStateException(message);
	}

	public static void report(String message, Object log) {
		// Created, not thrown, so the log shows the caller's stack.
		Throwable where = new IllegalStateException("Assertion failed: " + message);
		// Any other log object, null included, prints the stack to standard error.
		if (log instanceof Logger)
			((Logger) log).error(message, where);
		else if (log instanceof LambdaLoggerApi)
			((LambdaLoggerApi) log).error(message, where);
		else
			where.printStackTrace(System.err);
	}
}
