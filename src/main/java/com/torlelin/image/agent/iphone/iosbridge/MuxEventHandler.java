/*
 * Turns usbmux client events into registry updates. An attach builds a device tagged with the
 * client's host, port and secured flag and merges it into the registry. A detach reports and
 * removes the matching device, and a closed listener reports every device of that client as
 * disconnected.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.ios.usbmux.DeviceEventListener;
import com.torlelin.device.ios.usbmux.UsbDeviceInfo;
import com.torlelin.device.ios.usbmux.UsbMuxClient;

import java.util.List;

class MuxEventHandler implements DeviceEventListener {

    final IosDeviceRegistry manager;
    private boolean secured = false;

    public MuxEventHandler(IosDeviceRegistry manager, boolean secured) {
        this.manager = manager;
        this.secured = secured;
    }


    @Override
    public void onDeviceAttached(UsbMuxClient client, UsbDeviceInfo deviceInfo) {
        IosDevice device = new IosDevice(deviceInfo);
        device.setHost(client.getHost(), client.getPort(), secured);
        IosDeviceRegistry.getInstance().handleDeviceConnected(device);
    }

    @Override
    public void onDeviceDetached(UsbMuxClient client, Integer deviceId) {
        IosDevice device = manager.findDevice(deviceId, client.getHost(), client.getPort());
        manager.handleDeviceDisconnected(device);
        // Removal comes after the notifications; when no device matched, handleDeviceDisconnected
        // only warns and this removal finds nothing.
        manager.devices.remove(device);
    }

    @Override
    public void onListenerClosed(UsbMuxClient client) {
        List lst = manager.getDevices();
        String host = client.getHost();
        int port = client.getPort();
        String hostPort = host + ":" + port;
        for (Object o : lst) {
            IosDevice iDev = (IosDevice) o;
            if (hostPort.equals(iDev.getHostAndPort()))
                manager.handleDeviceDisconnected(iDev);
        }
        // The whole device list is emptied, including devices of other hosts, not only those
        // reported above.
        lst.clear();
    }
}
