/*
 * Callbacks for device life-cycle events; added, updated and removed default to no-ops, so
 * implementers need supply only the connected, disconnected and unauthorized handlers.
 */
package com.torlelin.device.android;

public interface DeviceListener {
    public default void deviceAdded(AndroidDevice iDevice) {
    }

    public default void deviceUpdated(AndroidDevice iDevice, String string) {
    }

    public default void deviceRemoved(AndroidDevice iDevice) {
    }

    public void deviceConnected(AndroidDevice iDevice, String agentHost);

    public void deviceDisconnected(AndroidDevice iDevice);

    public void deviceUnauthorized(AndroidDevice iDevice);
}
