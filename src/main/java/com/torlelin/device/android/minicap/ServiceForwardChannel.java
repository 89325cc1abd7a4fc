/*
 * Reaches minicap through a supplied PortForwarder instead of adb. The constructor opens the
 * forward and a single socket right away, and openSocket returns that same socket on every call.
 * Any failure during setup leaves socket null, which makes initialized false. stopForwarding
 * removes the forward by service name and only logs failures.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.PortForwarder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class ServiceForwardChannel extends MinicapChannel {

    protected ServiceForwardChannel(MinicapConnection owner, PortForwarder forwarder, String minicap, int minitouch) {
        super(owner);
        this.owner = owner;
        this.device = forwarder;
        this.serviceName = minicap;
        try {
            // If openForward throws, address stays null and toString prints "null".
            address = device.openForward(-1, minitouch, minicap);
            socket = device.openSocket(address, 0);
        } catch (Exception e) {
            MinicapSetup.LOG.warnLazy(
                    () -> "Could not initiate port-forwarding for minicap service " + minicap + " on device #"
                            + owner.owner.deviceId);
            socket = null;
        }
    }

    @Override
    public Socket openSocket() {
        return socket;
    }

    @Override
    public boolean initialized() {
        return openSocket() != null;
    }

    @Override
    public void stopForwarding() {
        try {
            // Removal goes by the service name, so it does not need the address to have been set.
            device.removeForwardByName(serviceName);
        } catch (Exception e) {
            MinicapSetup.LOG.errorLazy(() -> "Failed to stop forwarding " + address + " -> " + serviceName
                    + " on device " + owner.owner.deviceId);
        }
    }

    @Override
    public String toString() {
        return address == null ? "null" : address.toString();
    }

    private final String serviceName;
    private final PortForwarder device;
    private InetSocketAddress address;
    private Socket socket;

    final MinicapConnection owner;
}
