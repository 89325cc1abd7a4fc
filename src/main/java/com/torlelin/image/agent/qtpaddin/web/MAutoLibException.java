package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.InternalException;

/**
 * A failure of the MAuto script library that runs inside a web view.
 */
public class MAutoLibException extends InternalException {
	private static final long serialVersionUID = 2958601946624839371L;

	/**
	 * All three arguments go to InternalException unchanged.
	 */
	public MAutoLibException(Throwable cause, String message, String causeId) {
		super(cause, message, causeId);
	}
}
