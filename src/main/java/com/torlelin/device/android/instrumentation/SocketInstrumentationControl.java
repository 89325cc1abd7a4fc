/*
 * Connects over TCP to the given address in the constructor, through the supplied factory or a
 * plain Socket when the factory is null, then sets up the line streams so the control is usable
 * once built.
 */
package com.torlelin.device.android.instrumentation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

public class SocketInstrumentationControl extends InstrumentationControl {
	
	private final InetSocketAddress serverAddress;
	private final SocketFactory socketFactory;
	
	public SocketInstrumentationControl(InetSocketAddress serverAddress, SocketFactory socketFactory, int timeout) throws IOException {
		this.serverAddress = serverAddress;
		this.socketFactory = socketFactory;
		this.timeout = timeout;
		init();
	}

	/**
	 * Connection errors escape unchecked through SneakyThrows, so the constructor fails instead of
	 * returning an unconnected control.
	 */
	@SneakyThrows
	private void init() {
		InetAddress ipAddress = serverAddress.getAddress();
		_log.info("init socket to the address " + ipAddress);
		if (socketFactory != null)
			socket = socketFactory.createSocket(ipAddress, serverAddress.getPort());
		else
			socket = new Socket(ipAddress,  serverAddress.getPort());
		initStreams();
		// Set only after both streams exist; markDisconnected clears it when a read fails or times
		// out.
		connected = true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	
	@Override
	public boolean isService() {
		return false;
	}

}
