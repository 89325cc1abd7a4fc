package com.torlelin.device.ios.usbmux;

/**
 * The usbmux device id comes from the constructor instead of being looked up.
 */
public class FixedPortMuxConnection extends MuxConnection {

    private int portNumber2;

    public FixedPortMuxConnection(String host, Port portName, int portNumber, int portNumber2) {
        // This must be assigned before open, because open calls getBridgePort synchronously.
        this.portNumber2 = portNumber2;
        open(host, portName, portNumber);
    }

    @Override
    protected int getBridgePort() {
        return portNumber2;
    }
}
