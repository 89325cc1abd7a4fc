/*
 * Static facade that forwards every reporting call to one shared ReportDelegate, creating a
 * DefaultReportDelegate on first use unless setDelegate has installed another.
 */
package com.torlelin.utils;

/**
 * A util class for reporting through a lazily created, replaceable delegate.
 */
public class Reporter {
	/**
	 * Shared by all callers; null until first use, or again after setDelegate(null).
	 */
	private static ReportDelegate delegate;
	
	public static ReportDelegate getDelegate() {
		// After setDelegate(null), the next call builds a fresh default delegate here.
		if (delegate == null) delegate = new DefaultReportDelegate();
		return delegate;
	}
	
	public static ReportDelegate getInstance() {
		return getDelegate();
	}

	/**
	 * Replaces the delegate for every later static call made through this class.
	 */
	public static void setDelegate(ReportDelegate delegate) {
		Reporter.delegate = delegate;
	}

	public static void reportStep(String title, String message) {
		getDelegate().reportStep(title, message);
	}

	public static void reportWarning(String title, String warning) {
		getDelegate().reportWarning(title, warning);

	}

	public static void reportError(String title, String error) {
		getDelegate().reportError(title, error);
	}

	public static boolean isReported(String title, String message) {
		return getDelegate().isReported(title, message);
	}
	
	public static void reportCondition(boolean condition, String message) {
		Reporter.getDelegate().reportCondition(condition, message);

	}
	
	public static String formatReport(String title, String message, boolean state) {
		return getDelegate().formatReport(title, message, state);
	}
	
	public static boolean isEnabled() {
		return getDelegate().isEnabled();
	}
	
	public static void flushReport() {
		getDelegate().flushReport();
	}
}
