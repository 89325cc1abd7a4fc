package com.torlelin.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reports to the log, and remembers what it reported.
 */
class DefaultReportDelegate implements ReportDelegate {
	private static final Logger log = Logger.getLogger(DefaultReportDelegate.class);
	/**
	 * Synchronized so that reports and isReported checks from several threads can run at once.
	 */
	private final Set<String> reported = Collections.synchronizedSet(new HashSet<>());

	private void remember(String title, String message) {
		// The key is title, a newline, then the message. isReported has to build it the same way.
		reported.add(title + '\n' + message);
	}

	@Override
	public void reportStep(String title, String message) {
		remember(title, message);
		log.info(formatReport(title, message, true));
	}

	@Override
	public void reportWarning(String title, String warning) {
		remember(title, warning);
		// Warnings and errors are both formatted as failed and differ only in log level.
		log.warn(formatReport(title, warning, false));
	}

	@Override
	public void reportError(String title, String error) {
		remember(title, error);
		log.error(formatReport(title, error, false));
	}

	@Override
	public boolean isReported(String title, String message) {
		return reported.contains(title + '\n' + message);
	}

	@Override
	public void reportCondition(boolean condition, String message) {
		// The message becomes the title and the detail is empty, so only "[passed] msg" or
		// "[failed] msg" is logged.
		if (condition)
			reportStep(message, "");
		else
			reportError(message, "");
	}

	@Override
	public String formatReport(String title, String message, boolean state) {
		// A null or empty message leaves only the title, e.g. "[failed] Login". Otherwise the
		// result is "[failed] Login: timeout".
		return (state ? "[passed] " : "[failed] ") + title + (message == null || message.isEmpty() ? "" : ": " + message);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void flushReport() {
	}
}
