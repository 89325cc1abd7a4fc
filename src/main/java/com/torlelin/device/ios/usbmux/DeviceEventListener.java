/*
 * UsbMuxClient calls these on attach, on detach by device id, and when listening stops or fails.
 */
package com.torlelin.device.ios.usbmux;

public interface DeviceEventListener {

    void onDeviceAttached(UsbMuxClient client, UsbDeviceInfo deviceInfo);

    void onDeviceDetached(UsbMuxClient client, Integer deviceId);

    void onListenerClosed(UsbMuxClient client);
}
