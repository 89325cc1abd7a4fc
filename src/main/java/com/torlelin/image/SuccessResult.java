/*
 * An OperationResult built with the flag false, and a null message when none is given.
 */
package com.torlelin.image;

public class SuccessResult extends OperationResult {
	public SuccessResult() {
		super(null, false);
	}

	public SuccessResult(String msg) {
		super(msg, false);
	}
}
