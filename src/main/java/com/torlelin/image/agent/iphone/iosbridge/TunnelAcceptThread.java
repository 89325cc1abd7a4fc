/*
 * Accept loop for a PortTunnel. It pairs each local connection with the bridge's socket and relays
 * both ways with two SocketRelayThreads. It serves one connection at a time, since it waits for
 * both relays before accepting again. The accepted socket goes into the tunnel's serverSocket and
 * the bridge socket into clientSocket.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

class TunnelAcceptThread extends Thread {
    final ServerSocket listenSocket;
    final PortTunnel tunnel;

    TunnelAcceptThread(PortTunnel tunnel,
                       String aName,
                       ServerSocket aListenSocket) {
        super(aName);
        this.tunnel = tunnel;
        listenSocket = aListenSocket;
    }

    @Override
    public void run() {
        // stop is checked before each wait and again after accept returns, so a connection
        // accepted once stop is set is not relayed and the loop ends.
        while (tunnel.stop == false) {

            try {
                System.out.println(tunnel.name + " tunnel server wait on " + tunnel.serverPort);
                tunnel.serverSocket = listenSocket.accept();

                if (!tunnel.stop) {
                    System.out.println(tunnel.name + " tunnel server accepted");
                    tunnel.clientSocket = tunnel.bridge.getSocket();
                    // The bridge socket is fetched a second time if the first is null or
                    // unconnected; if both tries fail, the local connection is closed and the loop
                    // waits for the next one.
                    if (tunnel.clientSocket == null || tunnel.clientSocket.isConnected() == false) {
                        tunnel.clientSocket = tunnel.bridge.getSocket();
                    }
                    if (tunnel.clientSocket == null || tunnel.clientSocket.isConnected() == false) {
                        System.out.println(tunnel.name + " tunnel bridge socket unavailable");
                        tunnel.serverSocket.close();
                        if (tunnel.clientSocket != null) {
                            tunnel.clientSocket.close();
                        }
                        continue;
                    }
                    InputStream clientIn = null;
                    OutputStream clientOut = null;
                    InputStream serverIn = null;
                    OutputStream serverOut = null;
                    clientIn = tunnel.clientSocket.getInputStream();
                    clientOut = tunnel.clientSocket.getOutputStream();
                    serverIn = tunnel.serverSocket.getInputStream();
                    serverOut = tunnel.serverSocket.getOutputStream();

                    SocketRelayThread t1 = new SocketRelayThread(clientIn,
                            serverOut, false, tunnel.name);
                    SocketRelayThread t2 = new SocketRelayThread(serverIn,
                            clientOut, true, tunnel.name);
                    t1.start();
                    t2.start();
                    // Joining both relays blocks this loop until the connection finishes in both
                    // directions, then the bridge socket is closed.
                    t1.join();
                    t2.join();
                    tunnel.clientSocket.close();
                } else break;
            } catch (Exception exception) {
                // Any exception, including a failed accept, is printed, and the loop goes on while
                // stop is false.
                exception.printStackTrace();
            }

        } // while
    }
}
