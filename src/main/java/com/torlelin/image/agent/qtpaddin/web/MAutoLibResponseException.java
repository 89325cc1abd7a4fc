/*
 * Carries a caller-supplied error message as an exception with no cause, tagged with the
 * operation-failure code.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.image.agent.InternalException;

public class MAutoLibResponseException extends MAutoLibException {
    private static final long serialVersionUID = -7601077304174139955L;

    public MAutoLibResponseException(String error) {
        super(null, error, InternalException.OPERATION_FAILURE);
    }

}
