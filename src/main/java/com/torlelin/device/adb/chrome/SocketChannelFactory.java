package com.torlelin.device.adb.chrome;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Connects the sockets that reach a port forwarded from the device, directly or through a
 * forwarder.
 */
public interface SocketChannelFactory {
	void connect(SocketChannel channel, String host, int port);

	/**
	 * Takes the local end as well; the shorter overload below leaves the local address and port
	 * out.
	 */
	void connectSocket(Socket socket, InetAddress address, int port, InetAddress localAddress, int localPort, int timeout);

	void connectSocket(Socket socket, InetAddress address, int port, int timeout);
}
