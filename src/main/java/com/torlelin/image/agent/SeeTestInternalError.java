/*
 * Internal exception without a cause, tagged with the INTERNAL_ERROR code.
 */
package com.torlelin.image.agent;

public class SeeTestInternalError extends InternalException {
	public SeeTestInternalError(String message) {
		super(null,message,INTERNAL_ERROR);
	}

}
