/*
 * A mux connection to one device bridge that runs its open step from each constructor. Its
 * getBridgePort supplies the usbmux device id: from the local registry when the host is loopback,
 * otherwise by asking the remote mux endpoint through MuxDeviceLookup.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.ios.usbmux.MuxConnection;
import com.torlelin.device.ios.usbmux.Port;

import javax.net.SocketFactory;

public class IosBridgeConnection extends MuxConnection {

    /**
     * Connects through the given host, port and socket factory, then opens toward the usbPort's
     * own port number.
     */
    public IosBridgeConnection(String hostName, Port usbPort, String host, int port, SocketFactory socketFactory) {
        super(host, port, socketFactory);
        open(hostName, usbPort, usbPort.getPort());
    }

    public IosBridgeConnection(String hostName, Port usbPort, int port) {
        open(hostName, usbPort, port);
    }

    private boolean isLocalHost(String host) {
        return host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1");
    }

    @Override
    protected int getBridgePort() {
        // Both lookups log their exceptions instead of throwing, so -1 comes back whenever a
        // lookup fails.
        int ret = -1;
        if (isLocalHost(host)) {
            try {
                // The requested host is the serial for the lookup.
                ret = IosDeviceRegistry.getInstance().getDeviceIdBySerial(requestedHost);
            } catch (Exception e) {
                _log.error("Cannot get ios device id", e);
            }
        } else {
            try {
                ret = MuxDeviceLookup.resolveDeviceId(host, port, requestedHost, socketFactory);
            } catch (Exception e) {
                _log.error("Cannot get ios device id from cloud server", e);
            }
        }
        return ret;
    }

}
