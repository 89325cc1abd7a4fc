/*
 * Exception for an app launch refused because of its code signature, entitlements or untrusted
 * profile. The first constructor puts the bundle path into ERROR_MESSAGE's %s and uses
 * OPERATION_FAILURE. The second fills %s with its message argument and passes appBundlePath as the
 * third InternalException argument.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.image.agent.InternalException;

public class CodeSignatureException extends InternalException {

	public static final String ERROR_MESSAGE = "\nUnable to launch %s because it has an invalid code signature, " +
			"inadequate entitlements or its profile has not been explicitly trusted by the user.\n" +
			"To trust a profile on the device go to Settings->General->Device Management";

	public CodeSignatureException(String appBundlePath) {
		super(null, String.format(CodeSignatureException.ERROR_MESSAGE, appBundlePath), OPERATION_FAILURE);
	}

	public CodeSignatureException(Throwable cause, String message, String appBundlePath) {
		super(cause, String.format(CodeSignatureException.ERROR_MESSAGE, message), appBundlePath);
	}
}
