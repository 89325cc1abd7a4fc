/*
 * Contract for named port forwards to a device: open one and get its local address, connect
 * sockets to it, register or remove forwards by name, and close them all at once.
 */
package com.torlelin.device.android;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Socket;

public interface PortForwarder extends Closeable {
    InetSocketAddress openForward(int localPort, int remotePort, String name);

    Socket openSocket(InetSocketAddress addr, int timeout);

    /**
     * When you don't use the port anymore please close it
     */
    @Override
    void close();

    void setDevice(AndroidDevice device);

    void removeForwardByName(String name);

    void addForward(String name, PortForward forward);
}
