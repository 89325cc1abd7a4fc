package com.torlelin.monitor;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.FrameListener;

/**
 * {@link FrameListener} registered while an Android device is monitored; incoming frames are ignored
 */
class AndroidMonitorListener implements FrameListener {
    /**
     * The owner is kept but never read by onFrame, which ignores every frame.
     */
    private final AndroidDeviceMonitor owner;

    AndroidMonitorListener(AndroidDeviceMonitor owner) {
        this.owner = owner;
    }

    @Override
    public void onFrame(DeviceFrame deviceFrame) {

    }
}
