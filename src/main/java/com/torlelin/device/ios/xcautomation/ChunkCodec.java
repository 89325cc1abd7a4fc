package com.torlelin.device.ios.xcautomation;

import com.torlelin.device.ios.usbmux.MuxConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Lets the HTTP client talk to a device port through usbmux: the "connection" is the socket the mux
 * connection has already tunnelled to the device, read with the request's timeout.
 */
class ChunkCodec implements ConnectionSocketFactory {
	private final XcAutomationRunner runner;
	private final MuxConnection connection;
	private final int timeout;

	ChunkCodec(XcAutomationRunner runner, MuxConnection connection, int timeout) {
		this.runner = runner;
		this.connection = connection;
		this.timeout = timeout;
	}

	@Override
	public Socket createSocket(HttpContext context) {
		// The mux connection already holds a socket tunnelled to the device, so no new one is
		// made.
		return connection.getSocket();
	}

	@Override
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpContext context) throws IOException {
		// connectTimeout and the addresses play no part, because the tunnel is already connected.
		Socket s = socket != null ? socket : connection.getSocket();
		// A missing or closed tunnel fails the request with an IOException.
		if (s == null || s.isClosed()) {
			throw new IOException("No usbmux connection to " + runner.deviceId + " for " + host);
		}
		// The read timeout is set again on every connect, since the socket is shared.
		s.setSoTimeout(timeout);
		return s;
	}
}
