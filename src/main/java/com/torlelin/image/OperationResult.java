package com.torlelin.image;

/**
 * Result of an operation on a device element: the returned text (or error message) and whether it failed.
 */
public class OperationResult {
	private final String result;
	private final boolean error;

	public OperationResult(String result, boolean error) {
		this.result = result;
		this.error = error;
	}

	public String getResult() {
		return result;
	}

	public boolean isError() {
		return error;
	}

	public boolean isSucceed() {
		return !error;
	}

	@Override
	public String toString() {
		// Failures get an "error: " prefix and successes print the text alone, so a failed
		// "timeout" prints "error: timeout".
		return (error ? "error: " : "") + result;
	}
}
