/*
 * Wraps a failure to set up the WebKit client as an internal error, keeping the cause.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class NoWebInspectorDetected extends InternalException {

	private static final long serialVersionUID = -3082425530511916962L;

	public NoWebInspectorDetected(Throwable cause) {
		super(cause, "Could not init WebKit client.", INTERNAL_ERROR);
	}
}
