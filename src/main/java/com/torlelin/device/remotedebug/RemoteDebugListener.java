/*
 * Callbacks given the serial of a device entering or leaving remote debug.
 */
package com.torlelin.device.remotedebug;

public interface RemoteDebugListener {
	void onRemoteDebugStarted(String deviceSerial);
	void onRemoteDebugStopped(String deviceSerial);
}
