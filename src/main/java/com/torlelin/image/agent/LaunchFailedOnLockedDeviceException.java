/*
 * InternalException with a fixed message, no cause and the OPERATION_FAILURE id, for an
 * application launch that failed because the device was locked.
 */
package com.torlelin.image.agent;

public class LaunchFailedOnLockedDeviceException extends InternalException {

    private static final String message = "Failed to launch application because the device was locked";
    private static final long serialVersionUID = 4749793300004258932L;

    public LaunchFailedOnLockedDeviceException() {
        super(null,message, InternalException.OPERATION_FAILURE);
    }
}
