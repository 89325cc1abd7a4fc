/*
 * Callback told of a device event with its screen capture mode; may throw IOException.
 */
package com.torlelin.device;

import com.torlelin.device.android.ScreenMode;

import java.io.IOException;

public interface DeviceEventListener {

    public void onDeviceEvent(ScreenMode screenCaptureMode) throws IOException;
}
