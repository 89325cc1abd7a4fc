package com.torlelin.image.agent.blackberry;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.image.agent.InputHandler;

import java.awt.Dimension;
import java.awt.event.InputEvent;

/**
 * The connection a BlackBerry device holds: input to the device and its screen and UI dump. BlackBerryDevice
 * implements it over the BlackBerry USB channel; that library is not in the build, so the connection is
 * opened by name and fails when it is absent.
 */
public abstract class BlackBerryConnection extends InputHandler {

	/**
	 * BlackBerryDevice is loaded by name from this package. It must extend this class and have a
	 * (DeviceHandle, long, String) constructor.
	 */
	static BlackBerryConnection open(DeviceHandle deviceHandle, long pin, String password) throws Exception {
		// Without the class this throws ClassNotFoundException. A failing constructor's exception
		// arrives wrapped in InvocationTargetException.
		return (BlackBerryConnection) Class.forName(BlackBerryConnection.class.getPackage().getName() + ".BlackBerryDevice")
				.getConstructor(DeviceHandle.class, long.class, String.class).newInstance(deviceHandle, pin, password);
	}

	public abstract void close();

	public abstract void sendTouch(String event, int x, int y);

	public abstract String getUiDump();

	public abstract String getLocator(String xpath);

	public abstract void sendMovement(int x, int y, int modifiers);

	public abstract void sendSwipe(int startx, int starty, int endx, int endy);

	public abstract void sendClick();

	public abstract void sendCommand(String name);

	public abstract void sendKey(String event, int keyCode);

	public abstract void sendKeyEvent(String event, int keyCode, int modifiers);

	public abstract Dimension getPreferredSize();

	public abstract DeviceFrame getFrame(boolean first);

	public abstract int getModifierFlags(InputEvent e);

	public abstract boolean isArrowKey(int code);

	public abstract void pressArrowKey(int code, int modifiers);

	public abstract boolean isAlive();

	public abstract int mapDigitToKey(int code, char digit);
}
