/*
 * Declares the callbacks through which a device reports messages, events, exceptions and detail
 * values, plus a debug-mode switch.
 */
package com.torlelin.device;

/**
 * Receives the log notifications of a device.
 */
public interface DeviceLogger {
    void logMessage(String msg);

    void logEvent(String eventType, String message, String reportMsg);

    void logException(String msGeneralError, String msExceptionOnDevice, Exception e);

    void logDetails(String msg, String value);

    public void setDebugMode(boolean debugmode);
}
