/*
 * Opens socket connections, possibly through a forwarder. A request for any port other than
 * remotePort connects to remotePort instead, then passes the wanted port to
 * AgentManagementClientFactory.configureForwarderSocket. For example, with remotePort 8000 a
 * request for 9222 connects to port 8000 and configures 9222. Checked exceptions escape unchecked
 * through @SneakyThrows.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.device.adb.chrome.SocketChannelFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import lombok.SneakyThrows;

class PortForwardSocketFactory implements SocketChannelFactory {

	private String hostname;
	private int remotePort;

	public PortForwardSocketFactory(String hostname, int m_RemotePort) {
		this.hostname = hostname;
		remotePort = m_RemotePort;
	}

	@SneakyThrows
	public void connect(SocketChannel sc, String host, int port) {
		if (port != remotePort) {
			// The host argument is ignored; the configured hostname is always used.
			sc.connect(new InetSocketAddress(hostname, remotePort));
			AgentManagementClientFactory.configureForwarderSocket(sc.socket(), port);
		} else {
			sc.connect(new InetSocketAddress(hostname, port));
		}
	}

	@SneakyThrows
	public void connectSocket(final Socket socket, InetAddress address, int port, final InetAddress localAddr,
			final int localPort, int timeout) {
		// Binds to the given local address and port first, then connects through the same
		// forwarding rule as the shorter overload.
		socket.bind(new InetSocketAddress(localAddr, localPort));
		connectSocket(socket, address, port, timeout);
	}

	@SneakyThrows
	public void connectSocket(Socket socket, final InetAddress address, final int port, final int timeout) {
		if (remotePort != port) {
			socket.connect(new InetSocketAddress(address, remotePort), timeout);
			AgentManagementClientFactory.configureForwarderSocket(socket, port);
		} else {
			socket.connect(new InetSocketAddress(address, port), timeout);
		}
	}
}
