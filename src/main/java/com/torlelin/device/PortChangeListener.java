package com.torlelin.device;

/**
 * Implemented by code that must follow a port being reassigned.
 */
public interface PortChangeListener {
    /**
     * Called when the port changes.
     *
     * @param newPort the new port number
     */
    void onPortChanged(int newPort);
}
