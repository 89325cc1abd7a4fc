/*
 * Internal exception that wraps a cause and message under the OPERATION_FAILURE code.
 */
package com.torlelin.image.agent;

public class OperationFailureException extends InternalException {

	private static final long serialVersionUID = -2992444020691496227L;

	public OperationFailureException(Throwable e, String message) {
		super(e, message,OPERATION_FAILURE);
	}
	
}
