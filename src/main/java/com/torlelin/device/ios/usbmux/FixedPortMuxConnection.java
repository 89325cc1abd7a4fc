/*
 * Tunnel whose getBridgePort returns the mux device id, which the constructor stores before open
 * so connect() sends that id.
 */
package com.torlelin.device.ios.usbmux;

public class FixedPortMuxConnection extends MuxConnection {

    private int muxDeviceId;

    public FixedPortMuxConnection(String host, Port portName, int portNumber, int muxDeviceId) {
        this.muxDeviceId = muxDeviceId;
        open(host, portName, portNumber);
    }

    @Override
    protected int getBridgePort() {
        return muxDeviceId;
    }
}
