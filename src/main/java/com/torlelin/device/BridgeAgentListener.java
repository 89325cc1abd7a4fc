/*
 * Forwards cloud server device events to AdbManager: Android device additions become
 * onDeviceConnected calls and removals become onDeviceDisconnected calls, while other device types
 * and listener add or remove events are ignored.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerEventListener;

class BridgeAgentListener implements CloudServerEventListener {

    final AdbManager manager;

    BridgeAgentListener(AdbManager manager) {
        this.manager = manager;
    }

    @Override
    public void addListener(String remoteAgentId, CloudEvent cloudEvent) {
    }

    @Override
    public void removeListener(String remoteAgentId, CloudEvent cloudEvent) {

    }

    @Override
    public void onDeviceAdded(DeviceInfo info) {
        // Non-Android devices stop here, so the manager only sees Android ones.
        if (info.getDeviceType().equals(DeviceType.ANDROID)) {
            manager.onDeviceConnected(info);
        }
    }

    @Override
    public void onDeviceRemoved(final DeviceInfo info) {
        if (info.getDeviceType().equals(DeviceType.ANDROID)) {
            manager.onDeviceDisconnected(info);
        }
    }

}
