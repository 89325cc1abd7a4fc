/*
 * Forwards cloud server device events for IOS and IOS_APP devices to the registry. An added device
 * is marked open or ready, and a removed one is marked offline. Events for any other device type
 * are ignored, and so are listener add and remove calls.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerEventListener;

class IosDeviceListener implements CloudServerEventListener {
    final IosDeviceRegistry manager;

    IosDeviceListener(IosDeviceRegistry manager) {
        this.manager = manager;
    }

    @Override
    public void addListener(String serial, CloudEvent pIosBridgeListener) {

    }

    @Override
    public void removeListener(String serial, CloudEvent pIosBridgeListener) {

    }

    @Override
    public void onDeviceAdded(DeviceInfo deviceInfo) {
        if (deviceInfo.getDeviceType().equals(DeviceType.IOS_APP) || deviceInfo.getDeviceType().equals(DeviceType.IOS)) {
            manager.markDeviceOpen(deviceInfo);

        }
    }

    @Override
    public void onDeviceRemoved(DeviceInfo deviceInfo) {
        if (deviceInfo.getDeviceType().equals(DeviceType.IOS_APP) || deviceInfo.getDeviceType().equals(DeviceType.IOS)) {
            // Only devices flagged remote are affected; see markRemoteDeviceOffline.
            manager.markRemoteDeviceOffline(deviceInfo);
        }
    }
}
