/*
 * Connection lifecycle states; the reader uses DISCONNECTED and EXPIRED after failures.
 */
package com.torlelin.image.agent.appiphone;

public enum ConnectionState {
	INIT, RUNNING, DISCONNECTED, EXPIRED
};
