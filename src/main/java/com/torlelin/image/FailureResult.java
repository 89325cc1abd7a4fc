/*
 * An OperationResult built with the flag true, and an empty message when none is given.
 */
package com.torlelin.image;

public class FailureResult extends OperationResult {
	public FailureResult() {
		super("", true);
	}

	public FailureResult(String msg) {
		super(msg, true);
	}
}
