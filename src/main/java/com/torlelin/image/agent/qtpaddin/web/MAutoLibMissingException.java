/*
 * Signals that the MAuto library script is missing, raised with no cause and the internal-error
 * code.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.InternalException;

public class MAutoLibMissingException extends MAutoLibException {
	private static final long serialVersionUID = -6283190107259136704L;

	public MAutoLibMissingException() {
		super(null, "MAuto library script is missing", InternalException.INTERNAL_ERROR);
	}

}
