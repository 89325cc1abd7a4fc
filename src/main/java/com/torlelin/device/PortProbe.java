/*
 * Callable that tries a direct TCP connect, bypassing any proxy, with a 5000 ms timeout. It
 * returns false on any exception and always closes the socket.
 */
package com.torlelin.device;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.Callable;

class PortProbe implements Callable<Boolean> {
	InetSocketAddress address = null;

	public PortProbe(InetSocketAddress address) {
		this.address = address;
	}

	@Override
	public Boolean call() {
		Socket s = new Socket(Proxy.NO_PROXY);
		try {
			s.connect(address, 5000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (Exception e) {}
		}
	}
}
