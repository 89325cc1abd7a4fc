/*
 * Drives one BlackBerry over a USB remote-control channel. Touches, swipes, trackpad movement,
 * keys and named buttons become calls on remoteComm. The constructor starts a ScreenshotPoller
 * thread that calls getBytes and hands decoded frames back through getFrame and getScreenshot.
 * Synchronized methods keep that thread and input callers from using the channel at the same time.
 * Input IOExceptions go through handleIoError, which closes the device handle after a run of
 * failures.
 */
package com.torlelin.image.agent.blackberry;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;
import com.codewithcontent.experitest.mobileRemote.windows.bbusb.ExperitestRemoteCommImpl;
import com.codewithcontent.experitest.mobileRemote.windows.bbusb.TouchEventImpl;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenImage;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputHandler;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import lombok.SneakyThrows;

public class BlackBerryDevice extends BlackBerryConnection implements ImageBytesProvider {

	ExperitestRemoteCommImpl remoteComm;
	private ScreenshotPoller screenshotPoller;
	private DeviceHandle deviceHandle;
	/**
	 * Counts consecutive IOExceptions from input sends. Each successful touch, movement or key
	 * send resets it, and so does close.
	 */
	private int failureCount = 0;
	long pin;
	String password;

	public BlackBerryDevice(DeviceHandle deviceHandle, long pin, String password) {
		this.pin = pin;

		this.deviceHandle = deviceHandle;
		this.password = password;
		// A null password reaches the channel as an empty string.
		remoteComm = new ExperitestRemoteCommImpl(pin, password == null ? "" : password);
		screenshotPoller = new ScreenshotPoller(deviceHandle, this);
		screenshotPoller.start();
	}

	/**
	 * The stop flag lets the poller leave its loop after the fetch in progress. The channel is
	 * closed on its own thread, so the caller does not wait for it.
	 */
	public void close() {
		if (screenshotPoller != null) {
			screenshotPoller.setStopped(true);
		}
		if (remoteComm != null) {
			Thread closeThread = new CloseThread(this);
			closeThread.start();
			failureCount = 0;
		}
	}

	public synchronized void sendTouch(String event, int x, int y) {
		ExperitestRemoteComm.TouchEvent[] inputs = new ExperitestRemoteComm.TouchEvent[] { new TouchEventImpl(event, x, y) };
		try {
			// The 100 ms pause happens while the lock is held, so each touch also delays other
			// synchronized calls, screenshot fetches included.
			Thread.sleep(100);
			remoteComm.sendTouchEvent(inputs);
			failureCount = 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			handleIoError(e);
		}
	}

	/**
	 * SneakyThrows lets checked exceptions from the channel or the UTF-8 decoding escape
	 * undeclared.
	 */
	@SneakyThrows
	public synchronized String getUiDump() {
		byte[] uidump = remoteComm.getUIDump();
		return new String(uidump, "utf-8");
	}

	@SneakyThrows
	public synchronized String getLocator(String xpath) {
		byte[] locator = remoteComm.getLocator(xpath);
		return new String(locator, "utf-8");
	}

	/**
	 * The post-increment tests the old value, so the handle closes on the twelfth consecutive
	 * failure: failures one to eleven see 0 through 10, and the twelfth sees 11.
	 */
	private void handleIoError(IOException e) {
		e.printStackTrace();
		if (failureCount++ > 10) {
			deviceHandle.close();
		}
	}

	public synchronized void sendMovement(int x, int y, int modifiers) {
		try {
			remoteComm.sendNavigationEvent("movement", x, y, modifiers);
			failureCount = 0;
		} catch (IOException e) {
			handleIoError(e);
		}

	}

	public synchronized void sendSwipe(int startx, int starty, int endx, int endy) {
		try {
			remoteComm.sendSwipeEvent("swipe", startx, starty, endx, endy);
		} catch (IOException e) {
			handleIoError(e);
		}

	}

	/**
	 * A click is a "click" then an "unclick" navigation event at zero offset; if the first throws,
	 * the second is not sent.
	 */
	public synchronized void sendClick() {
		try {
			remoteComm.sendNavigationEvent("click", 0, 0, 0);
			remoteComm.sendNavigationEvent("unclick", 0, 0, 0);
		} catch (IOException e) {
			handleIoError(e);
		}

	}

	public void sendCommand(String name) {
		try {
			remoteComm.sendCommand(name, null);
		} catch (IOException e) {
			handleIoError(e);
		}
	}

	public void sendKey(String event, int keyCode) {
		sendKeyEvent(event, keyCode, 0);
	}

	public void sendKeyEvent(String event, int keyCode, int modifiers) {
		try {
			remoteComm.sendKeyEvent(keyCode, modifiers, event);
			System.out.println("Send " + keyCode);
			failureCount = 0;
		} catch (IOException e) {
			handleIoError(e);
		}
	}

	public Dimension getPreferredSize() {
		return screenshotPoller.getPreferredSize();
	}

	public DeviceFrame getFrame(boolean first) {
		return screenshotPoller.getNextFrame(first);
	}

	/**
	 * Bit 1 means Alt and bit 2 means Shift. Shift also adds 0x20 when the event is a KeyEvent at
	 * the left key location, and 0x40 otherwise. For example, left Shift on a key event gives
	 * 0x22, while a mouse event with Shift gives 0x42 because its location stays 0.
	 */
	public int getModifierFlags(InputEvent e) {
		int location = 0;
		if (e instanceof KeyEvent) {
			KeyEvent ke = (KeyEvent) e;
			location = ke.getKeyLocation();
		}
		int mod = 0;
		if (((e.getModifiers() & InputEvent.ALT_DOWN_MASK) != 0)
				|| ((e.getModifiers() & InputEvent.ALT_MASK) != 0)) {
			mod |= 1;
		}
		if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			mod |= 2;
			if (location == KeyEvent.KEY_LOCATION_LEFT) {
				mod |= 0x20;
			} else {
				mod |= 0x40;
			}
		}
		return mod;
	}

	public boolean isArrowKey(int code) {
		switch (code) {
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_UP:
			return true;
		}
		return false;
	}

	/**
	 * Right moves (1, 0), left (-1, 0), down (0, 1) and up (0, -1); other codes send nothing.
	 */
	public void pressArrowKey(int code, int modifiers) {
		switch (code) {
		case KeyEvent.VK_RIGHT:
			sendMovement(1, 0, modifiers);
			break;
		case KeyEvent.VK_LEFT:
			sendMovement(-1, 0, modifiers);
			break;
		case KeyEvent.VK_DOWN:
			sendMovement(0, 1, modifiers);
			break;
		case KeyEvent.VK_UP:
			sendMovement(0, -1, modifiers);
			break;
		}
	}

	public boolean isAlive() {
		if (screenshotPoller == null) {
			return false;
		}

		if (screenshotPoller.isStopped()) {
			return false;
		}

		if (screenshotPoller.isAlive() == false) {
			return false;
		}

		return true;
	}

	/**
	 * Digits 1 to 9 become the codes for W, E, R, S, D, F, Z, X and C in order; '0' and non-digits
	 * return the code unchanged.
	 */
	public int mapDigitToKey(int code, char digit) {
		if (Character.isDigit(digit)) {
			if (digit == '1') {
				code = KeyEvent.VK_W;
			} else if (digit == '2') {
				code = KeyEvent.VK_E;
			} else if (digit == '3') {
				code = KeyEvent.VK_R;
			} else if (digit == '4') {
				code = KeyEvent.VK_S;
			} else if (digit == '5') {
				code = KeyEvent.VK_D;
			} else if (digit == '6') {
				code = KeyEvent.VK_F;
			} else if (digit == '7') {
				code = KeyEvent.VK_Z;
			} else if (digit == '8') {
				code = KeyEvent.VK_X;
			} else if (digit == '9') {
				code = KeyEvent.VK_C;
			}
		}
		return code;
	}

	/**
	 * sendTouch handles its own IOException and InterruptedException, so false means some other
	 * exception escaped.
	 */
	@Override
	public boolean onTouchDown(int x, int y, boolean onCapture) {
		try {
			sendTouch("fingerDown", x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onTouchUp(int x, int y, boolean onCapture) {
		try {
			sendTouch("fingerUp", x, y);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onTouchMove(int x, int y, boolean onScreen) {
		return false;
	}

	/**
	 * Called on the poller thread for every frame and synchronized against the synchronized input
	 * sends.
	 */
	@Override
	public synchronized byte[] getBytes() {
		return remoteComm.getScreenshot(new StringBuffer("image/png"));
	}

	@Override
	public boolean onKeyPress(HardwareKey evt) {
		return sendButton("keydown", evt.getDefaultValue());
	}

	@Override
	public boolean onKeyRelease(HardwareKey evt) {
		return sendButton("keyup", evt.getDefaultValue());
	}

	/**
	 * Names match case-insensitively. An unknown name throws IllegalArgumentException, which
	 * sendButton turns into false.
	 */
	private int buttonToKeyCode(String name) {
		if (name.equalsIgnoreCase("menu")) {
			return 4098;
		}
		if (name.equalsIgnoreCase("back")) {
			return 8;
		}

		if (name.equalsIgnoreCase("on")) {
			return 17;
		}

		if (name.equalsIgnoreCase("off")) {
			return 18;
		}
		if (name.equalsIgnoreCase("up")) {
			return KeyEvent.VK_UP;
		}
		if (name.equalsIgnoreCase("down")) {
			return KeyEvent.VK_DOWN;
		}
		if (name.equalsIgnoreCase("right")) {
			return KeyEvent.VK_RIGHT;
		}
		if (name.equalsIgnoreCase("left")) {
			return KeyEvent.VK_LEFT;
		}

		throw new IllegalArgumentException("No KeyCode found for button: " + name);
	}

	private boolean sendButton(String event, String button) {
		try {
			sendKey(event, buttonToKeyCode(button));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String describeKey(KeyEvent event) {
		return Character.toString(event.getKeyChar());
	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public ScreenImage getScreenshot(boolean first) {
		return getFrame(first);
	}

}
