/*
 * Holds the host, port, optional socket factory, socket and protocol handler that usbmux clients
 * and tunnels share, with equality by host and port alone.
 */
package com.torlelin.device.ios.usbmux;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class MuxEndpoint {
	/**
	 * Used by the no-argument constructor.
	 */
	public static int DEFAULT_PORT = 27015;
	static String DEFAULT_HOST = "127.0.0.1";
    protected String host;
    protected int port;
    protected Socket socket;
    protected MuxProtocolHandler bridge;
    protected SocketFactory socketFactory;

    public MuxEndpoint() {
        this(DEFAULT_HOST, DEFAULT_PORT, null);
	}

    public MuxEndpoint(String host, int port, SocketFactory socketFactory) {
        this.host = host;
        this.port = port;
        this.socketFactory = socketFactory;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof MuxEndpoint)) {
			return false;
		}

        MuxEndpoint other = (MuxEndpoint) obj;

        // The check is instanceof, so different subclasses with the same host and port compare
        // equal.
        if (!host.equals(other.getHost())) {
			return false;
		}
		
		if (port != other.getPort()) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Agrees with equals and tolerates a null host; host "a" with port 27015 gives 31*97+27015
		// = 30022.
		return 31*((host != null? host.hashCode() : 0)) + port;
	}

    public void close() {
        try {
            socket.close();
        } catch (IOException e) { }
	}
}
