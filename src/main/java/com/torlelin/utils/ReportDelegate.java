package com.torlelin.utils;

/**
 * Where {@link Reporter} sends its reports.
 */
public interface ReportDelegate {
	void reportStep(String title, String message);

	/** A message for the user; reported as a step unless the delegate shows it. */
	default void showInfo(String message) {
		// Reported with the title "Info".
		reportStep("Info", message);
	}

	/** Asks the user: 0 yes, 1 no, other cancel. A delegate that shows no dialog reports it and answers yes. */
	default int showConfirmDialog(String message, String title) {
		reportStep(title, message);
		// Always answers yes (0).
		return 0;
	}

	/** Called when a device opens; a delegate that reports per device keeps it. */
	default void register(Object device) {
	}

	/** The recording stopped because the heap is nearly full. */
	default void onLowMemory() {
		// Reported as a warning, not an error.
		reportWarning("Recording", "Recording stopped: low memory");
	}

	void reportWarning(String title, String warning);

	void reportError(String title, String error);

	boolean isReported(String title, String message);

	void reportCondition(boolean condition, String message);

	String formatReport(String title, String message, boolean state);

	boolean isEnabled();

	void flushReport();
}
