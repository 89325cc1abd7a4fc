/*
 * Exposes a mux bridge as a local TCP port. start binds a loopback listener and hands it to a
 * TunnelAcceptThread, which pipes each accepted local connection to the bridge's socket. The stop
 * flag and the socket fields are shared with that thread, which reads and writes them directly.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.ios.usbmux.MuxConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lombok.SneakyThrows;

///////////////////////////////////////////////////////////////////////////////
//////////////////////////// PortTunnel ///////////////////////////////
///////////////////////////////////////////////////////////////////////////////
public class PortTunnel {
    Socket clientSocket;
    Socket serverSocket;
    /**
     * 0 asks the system for any free port; start stores the port actually bound here.
     */
    int serverPort = 0;
    Thread thread = null;
    String name = null;

    public boolean stop = false;
    MuxConnection bridge;
    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////// PortTunnel /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public PortTunnel(String name1, MuxConnection bridge) {
        name = name1;
        this.bridge = bridge;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// start ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @SneakyThrows
    public int start() {
        // Uses a backlog of 50 and binds to the loopback address, so only local clients can
        // connect.
        ServerSocket serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
        serverPort = serverSocket.getLocalPort();
        thread = new TunnelAcceptThread(this, name + " tunnel server",
                serverSocket);
        thread.start();
        return serverPort;
    }

    public int getServerPort() {
        return serverPort;
    }

}
