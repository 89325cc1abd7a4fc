/*
 * Hands the HTTP client an existing bridge socket instead of opening new connections.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.HttpParams;

public class UsbSocketFactory implements SchemeSocketFactory {

	final UsbHttpClient client;
	
	public UsbSocketFactory(UsbHttpClient client) {
		this.client = client;
	}

	/**
	 * Performs no connect: the addresses and params are ignored and the socket is returned
	 * unchanged.
	 */
	public Socket connectSocket(Socket socket,
			InetSocketAddress remoteAddress,
			InetSocketAddress localAddress, HttpParams params) {

		return socket;
	}

	/**
	 * Every new connection gets the owning client's same socket.
	 */
	public Socket createSocket(HttpParams params) {
		return client.socket;
	}

	public boolean isSecure(Socket socket) {
		
		return false;
	}

}
