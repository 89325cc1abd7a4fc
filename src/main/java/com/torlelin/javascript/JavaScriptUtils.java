/*
 * Declares what a script runner provides: running a script, its device and on-screen location, and
 * a script context map.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;

import java.awt.Rectangle;
import java.util.Map;

public interface JavaScriptUtils {
	String runJavaScript(String script, long currentThreadID);

	Rectangle getLocationOnDevice();

	Device getDevice();

	Map<String, String> getScriptContext();
}
