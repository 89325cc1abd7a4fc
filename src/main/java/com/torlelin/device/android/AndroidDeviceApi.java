/*
 * Declares the operations an Android device controller offers: connecting and setup, screen
 * streaming and quality, taps, swipes and gestures, app install and launch, shell commands,
 * element lookup and UI dumps. Because it extends ScreenFrameSource and DeviceEventListener, an
 * implementation also supplies screen frames and receives device events.
 */
package com.torlelin.device.android;

import com.torlelin.device.DeviceEventListener;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;

import javax.net.SocketFactory;

public interface AndroidDeviceApi extends ScreenFrameSource, DeviceEventListener {
	
	public void close();
	/**
	 * Streaming takes the target size, quality, scale, an auto-pull timeout, a timespan and the
	 * device screen size, with a flag for keeping the aspect ratio.
	 */
	public void startStreaming(int width, int height, final int quality, int scale, final int autoPullTimeout, long timespan, boolean enforceAspectRatio, Dimension deviceScreenSize);
	
	public void installAppAt(String apkLocation, int timeOut, final boolean reinstall);
	public void launchApp(String bundle);
	public String getDeviceInfo();
	public boolean tapAt(int x, int y, boolean longTap);
	public void setBrightness(final int brightness);
	public void setQuality(final int quality);
	public void setScale(int scale);
	public boolean holdAt(final int x, final int y, final boolean hold);
	public void moveTo(int x, int y);
	public String getCurrentActivity();
	public String runShellCommand(String... args);
	/**
	 * Element lookup uses a method name, a value and an index, and returns an AndroidWebElement.
	 */
	public AndroidWebElement findElement(String method, String value, final int index);
	public void enableGestures (final boolean id, final boolean async, final int multiplier, final int noSurface, final int delay);
	public void setRotationLocked(boolean lock);
	public void swipe(final int startX, final int startY, final int endX, final int endY, final int numSteps);
	public void setWakeLock(final boolean lock);
	public void refreshScreen();
	public String getState();
	public boolean isAppRunning(String packageName);
	public void longTap(int x, int y, final long duration);
	public void doubleTap(int x, int y);
	public void pinchAt(int x, int y, final int amount);
	public void tap(int x, int y);
	public void zoomAt(int x, int y);

	/**
	 * Both dump methods take a DumpNode and an array of type names and return an OperationResult.
	 */
	public OperationResult dumpElements(DumpNode root, String[] types);
	public OperationResult dumpScreen(DumpNode view, String[] types);
	
	public void restartDevice();
	public void assertConnected();
	public String getDeviceId();
	public String getOsVersion();

	public boolean isFileExists(String filename);

	public void init();

	/**
	 * Connecting takes the host and the SocketFactory to open connections with.
	 */
	public void connect(String host, SocketFactory socketFactory);

	public void addBlock(BlockInstractions blockInstructions);

}
