package com.torlelin.image.agent.wp;

/**
 * A Windows Phone device reached through its agent on the device's address.
 */
public interface WPDevice extends WPScreenController {

	/**
	 * The result of the last connect, or false after close in WPDeviceImpl.
	 */
	boolean isConnected();

	/**
	 * Checks that the device's agent answers, and marks the device connected when it does.
	 */
	void connect();

	boolean hasInstrumentedApp(boolean refresh);

	boolean sendText(String text);

	/**
	 * WPDeviceImpl always returns 0.
	 */
	int getBottomInset();
}
