/*
 * Fixed-message exception with no cause, tagged with STOP_BY_USER.
 */
package com.torlelin.image.agent;

class StopException extends InternalException {

	public StopException() {
		super(null, "Stop by the user",STOP_BY_USER);
	}

}
