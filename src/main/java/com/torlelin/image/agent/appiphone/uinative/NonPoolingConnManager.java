/*
 * Supplies a single-connection manager for HTTP clients whose one connection must survive across
 * requests and client cleanup; UsbHttpClient uses it for its bridge socket.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

// Keeps its single connection open: release, idle, expiry and shutdown calls do nothing
class NonPoolingConnManager extends SingleClientConnManager {
	static {
		// Limits this class's log4j logger to warnings and above, applied once when the class
		// loads.
		Logger log = Logger.getLogger(NonPoolingConnManager.class);
		log.setLevel(Level.WARN);
	}
	@Override
	public void releaseConnection(ManagedClientConnection conn, final long validDuration, final TimeUnit timeUnit) {}
	@Override
	public void closeIdleConnections(final long idleTimeOut, final TimeUnit timeUnit) {}
	@Override
	public void closeExpiredConnections() {}
	@Override
	public void shutdown() {}
}
