/*
 * Creates and tracks named adb port forwards for one device, using the name map kept by
 * PortForwarderBase. openForward replaces any forward already registered under the name. It picks
 * a free local port when none is given, asks the device to forward it and records the result.
 * removeForward and the base class's close undo these forwards.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.image.agent.InternalException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class AndroidPortForwarder extends PortForwarderBase {
    private static Logger _log = Logger.getLogger(AndroidPortForwarder.class);
    /**
     * Replaceable through setDevice; while it is null, removeForward does nothing.
     */
    private AndroidDevice device;

    public AndroidPortForwarder(AndroidDevice device) {
        super();
        this.device = device;
    }

    public AndroidPortForwarder(IDevice device) {
        super();
        this.device = new AndroidDeviceImpl(device);
    }

    @Override
    public void setDevice(AndroidDevice device) {
        this.device = device;
    }

    @Override
    public InetSocketAddress openForward(int localPort, int remotePort, String name) {
        _log.info("create forward " + name);
        // A failure removing the old forward is only logged, and the name is dropped from the map
        // either way so the new forward can take it.
        if (hasForward(name)) {
            try {
                _log.info("Remove forward for " + name);
                removeForward(getForward(name));
            } catch (Exception e) {
                _log.error("Exception caught", e);
            }
            forgetForward(name);
        }
        int local = localPort;
        if (local <= 0) {
            try {
                local = AndroidDeviceUtils.findFreePort();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        try {
            device.createForward(local, remotePort);
        } catch (Exception e) {
            throw new InternalException(e, e.getMessage(), InternalException.DEVICE_INTERACTION);
        }
        PortForward forward = new PortForward();
        forward.local = local;
        forward.remotePort = remotePort;
        forward.name = name;
        addForward(name, forward);
        _log.debug("Create port forward: " + name + ", local: " + local + ", remote: " + remotePort);
        return new InetSocketAddress("127.0.0.1", local);
    }

    /**
     * connect is called without a timeout, so it blocks until the connection succeeds or fails.
     * The timeout argument only bounds later reads through SO_TIMEOUT, and SneakyThrows lets
     * IOException escape unchecked.
     */
    @Override
    @SneakyThrows
    public Socket openSocket(InetSocketAddress address, int timeout) {
        final Socket socket = null;
        final Socket socket2 = new Socket();
        socket2.connect(address);
        socket2.setSoTimeout(timeout);
        return socket2;
    }



    /**
     * Leaves the name in the map; entries are cleared by close or replaced by openForward.
     */
    @Override
    public void removeForward(PortForward forward) {
        if (device != null) {
            _log.info("Remove forward " + forward.name + " tcp:" + forward.local + " tcp:" + forward.remotePort);
            device.removeForward(forward.local, forward.remotePort);
        }
    }
}
