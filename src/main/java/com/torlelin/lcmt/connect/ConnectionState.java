/*
 * Connection lifecycle states: idle, connecting, connected and error.
 */
package com.torlelin.lcmt.connect;

public enum ConnectionState {
	IDLE, CONNECTING, CONNECTED, ERROR
}
