package com.torlelin.utils;

/**
 * Where {@link Reporter} sends its reports.
 */
public interface ReportDelegate {
	void reportStep(String title, String message);

	void reportWarning(String title, String warning);

	void reportError(String title, String error);

	boolean isReported(String title, String message);

	void reportCondition(boolean condition, String message);

	String formatReport(String title, String message, boolean state);

	boolean isEnabled();

	void flushReport();
}
