/*
 * Exception that prefixes every message with ERROR_MESSAGE before passing it to InternalException;
 * the one-argument form has no cause and uses OPERATION_FAILURE as its failure type.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

public class CannotEvaluateJSException extends InternalException {
    static public final String ERROR_MESSAGE = "Apparently running JavaScript on device is not possible due to code blocking: ";
    public CannotEvaluateJSException(String details) {
        super(null, ERROR_MESSAGE + details, OPERATION_FAILURE);
    }
    public CannotEvaluateJSException(Throwable cause, String details, String failureType) {
        super(cause, ERROR_MESSAGE + details, failureType);
    }
}
