package com.torlelin.device.instrumentation.ios;

/**
 * No usable provisioning profile for signing an app for the device.
 */
public class ProvisionProfileException extends Exception {
    /**
     * Checked, so callers must handle it; it carries only a message, no cause.
     */
    public ProvisionProfileException(String message) {
        super(message);
    }
}
