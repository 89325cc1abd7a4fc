package com.torlelin.device;

import com.torlelin.device.android.ScreenMode;

/**
 * Receives device events, each carrying a screen capture mode.
 */
public interface DeviceEventListener {

    public void onDeviceEvent(ScreenMode screenCaptureMode);
}
