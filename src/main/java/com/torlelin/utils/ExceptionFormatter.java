package com.torlelin.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Text of an exception with its stack and causes, for reports.
 */
public final class ExceptionFormatter {
	private ExceptionFormatter() {
	}

	public static String format(Throwable t) {
		// A null throwable gives an empty string instead of throwing.
		return t == null ? "" : ExceptionUtils.getStackTrace(t);
	}
}
