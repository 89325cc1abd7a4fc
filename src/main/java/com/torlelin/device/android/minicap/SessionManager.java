/*
 * Creates device controllers from screen settings and a logger, looks them up by device id, and
 * offers a reset.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;

interface SessionManager {

	DeviceController createSession(String deviceId, DeviceLogger log, ScreenConfig minicapFactory, IDevice device);

	DeviceController getSession(String deviceId);

	void reset();
}
