/*
 * Callbacks for registering per-server cloud event listeners and for being told when a device is
 * added or removed.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.device.DeviceInfo;

public interface CloudServerEventListener {
    void addListener(String cloudServer, CloudEvent cloudEvent);

    void removeListener(String cloudServer, CloudEvent cloudEvent);

    void onDeviceAdded(DeviceInfo dev);

    void onDeviceRemoved(DeviceInfo dev);
}
