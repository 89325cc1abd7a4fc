package com.torlelin.lcmt;

import com.torlelin.lcmt.connect.Connectable;
import com.torlelin.lcmt.connect.ConnectionStateListener;
import com.torlelin.lcmt.connect.ServerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of every external (test or bug management) tool: its server configuration, connect and
 * disconnect with listeners told of each state change, resources remembered across connections and
 * the command each tool runs (updateOrCreateEntity).
 */
public abstract class LcmtTool implements Connectable {

	private ServerConfig serverConfig = new ServerConfig();
	/**
	 * Kept across connect and disconnect, never cleared here, and not synchronized.
	 */
	private final Map<String, Object> resources = new HashMap<>();
	/**
	 * Copy-on-write lets a listener add or remove listeners while it is being notified.
	 */
	private final List<ConnectionStateListener> listeners = new CopyOnWriteArrayList<>();

	public abstract String getToolName();

	public abstract String getVendorName();

	public abstract ToolType getToolType();

	public abstract String getHelpLinkText();

	public abstract String getHelpLinkURL();

	protected abstract void doConnect(ServerConfig config);

	protected abstract void doDisconnect();

	/**
	 * Runs the command named by attributes.get("operation"); returns the key of what was created, if any.
	 */
	public abstract String updateOrCreateEntity(Map<String, String> attributes, String attachmentFolder);

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	public void setServerConfig(ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	public void connect() {
		// If doConnect throws, listeners are not told, whereas disconnect always notifies.
		doConnect(serverConfig);
		fireStateChanged();
	}

	public void disconnect() {
		try {
			// Listeners are told even when doDisconnect throws, and the exception still
			// propagates.
			doDisconnect();
		} finally {
			fireStateChanged();
		}
	}

	private void fireStateChanged() {
		for (ConnectionStateListener listener : listeners) {
			// The state is read after the change, and the url comes from the current
			// configuration.
			listener.connectionStateChanged(getConnectionState(), serverConfig.getUrl());
		}
	}

	public void addConnectionListener(ConnectionStateListener listener) {
		// A null listener is ignored, and a listener added twice is told twice.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeConnectionListener(ConnectionStateListener listener) {
		listeners.remove(listener);
	}

	@SuppressWarnings("unchecked")
	public <T> T getResource(String key) {
		// The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) resources.get(key);
	}

	public void putResource(String key, Object value) {
		resources.put(key, value);
	}
}
