package com.torlelin.lcmt.connect;

/**
 * Receivers must accept a null params value, which tool selection passes.
 */
public interface ConnectionStateListener {

	/**
	 * Notification of a state change
	 */
	void connectionStateChanged(ConnectionState state, String params);
}
