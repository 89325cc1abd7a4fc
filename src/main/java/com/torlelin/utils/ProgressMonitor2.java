package com.torlelin.utils;

/**
 * Progress of a long task: a range, the current value with an optional note, and a cancel flag.
 * Implementations may answer under either set of names; the defaults pass one to the other.
 */
public interface ProgressMonitor2 {

	void onSizeChanged(int min, int max);

	void dispose();

	default void setRange(int min, int max) {
		onSizeChanged(min, max);
	}

	default void onStatus(int status) {
	}

	/**
	 * The chain runs setProgress, then onUpdate, then onStatus, which does nothing by default.
	 */
	default void onUpdate(int value) {
		onStatus(value);
	}

	default void setProgress(int value) {
		onUpdate(value);
	}

	/**
	 * Reports the value, then answers whether the task was cancelled. The default ignores the
	 * message.
	 */
	default boolean checkAvailable(int value, String message) {
		onUpdate(value);
		return isCanceled();
	}

	default boolean onEvent(int value, String message) {
		return checkAvailable(value, message);
	}

	default void setProgress(int value, String message) {
		onEvent(value, message);
	}

	/** True when the user cancelled. */
	default boolean isAvailable() {
		return false;
	}

	default boolean isPending() {
		return isAvailable();
	}

	/**
	 * isCanceled calls isPending, which calls isAvailable, which is false by default. Overriding
	 * any one of them is enough.
	 */
	default boolean isCanceled() {
		return isPending();
	}
}
