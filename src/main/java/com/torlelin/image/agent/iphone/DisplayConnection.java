/*
 * iOS agent that drives a device over a binary command stream. Touch, key, text, home, lock and
 * orientation input become packets with a 4-byte header, a 4-byte little-endian length and a
 * payload, written to out. Touch coordinates are rotated by the base class and divided by the
 * IPhoneModel scale before sending. init starts an IPhoneReader bound to this instance. The screen
 * size fields are read by getDeviceModel, and the current image and index by getScreenImage. close
 * stops the worker, sends Disconnect, closes the socket and bridge, and fires a connection-changed
 * event. App info is fetched over HTTP through InstrumentationClient.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.IosAppInfoEndpoint;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class DisplayConnection extends AbstractIPhoneAgent {
	static Logger _log = Logger.getLogger(DisplayConnection.class);
	String host = null;
	/**
	 * Only consulted for a 1024x768 screen, where it chooses IPAD_2 over IPAD_1.
	 */
	boolean isIpad = false;
	/**
	 * The usbmux bridge of the device, through which the screen port is opened.
	 */
	com.torlelin.image.agent.iphone.iosbridge.IosDevice usbmuxClient;

	public void setIosBridge(com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge) {
		this.usbmuxClient = bridge;
	}
	public String getHost() {
		return host;
	}

	/**
	 * sendCommandPacket prints to stderr and drops the command while out is null. The launch and
	 * kill commands write to out directly.
	 */
	InputStream in;
	OutputStream out;

	private IPhoneReader worker = null;

	byte imageData[] = null;
	int screenWidth = 0;
	int screenHight = 0;
	int buffer[] = new int[28];
	BufferedImage screenImage = null;
	int imageIndex = 0;

	boolean landscape = false;
	boolean upsideDown = false;
	/**
	 * Divisor source for touch coordinates. As UNKNOWN it divides by 1.0, so coordinates pass
	 * through unscaled.
	 */
	IPhoneModel deviceModel = IPhoneModel.UNKNOWN;
	boolean connected = false;
	com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge = null;

	DeviceInfo deviceInfo = null;
	
	public DisplayConnection(ExtendedDeviceController ctrl, String host,
			DeviceInfo deviceInfo) {
		super();
		this.host = host;
		this.deviceInfo = deviceInfo;
	}

	@Override
	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * The reader gets this instance, is initialised, and is started in that order. close can only
	 * stop it once this has run.
	 */
	public void init(long timeout) throws PortNotFoundOnDeviceException,
			IOException {
		worker = new IPhoneReader(this);
		worker.init();
		worker.start();
	}

	public void sendCommand(DeviceCommand command, byte[] data, boolean flush) {
		sendCommandPacket(command, data, flush, false);
	}

	/**
	 * Packet: a 4-byte header (command value in byte 0), a 4-byte little-endian length, then the
	 * payload.
	 */
	@SneakyThrows
	public void sendCommandPacket(DeviceCommand command, byte[] data,
			boolean flush, boolean postFixed) {
		// Activity is marked even when the command is then dropped. @SneakyThrows lets IOException
		// from out escape undeclared. With postFixed false the payload goes out last byte first,
		// so setSendRate(5) with {0,0,0,5} reaches the wire as 5,0,0,0, a little-endian int 5.
		// With postFixed true it goes out as given.
		markActivity();
		byte captureDisplay[] = new byte[] { (byte) command.getValue(),
				(byte) 0, (byte) 0, (byte) 0 };

		if (out == null) {
			System.err.println("Connection was not init: "
					+ command.name());
			return;
		}
		out.write(captureDisplay);
		// A null or empty payload sends an all-zero length and no payload bytes.
		if (data != null && data.length != 0) {
			// we send an intel int ...
			byte len[] = new byte[] { (byte) (data.length), (byte) (data.length >>> 8),
					(byte) (data.length >>> 16), (byte) (data.length >>> 24) };
			// Example: a 300-byte payload gives length bytes 0x2C, 0x01, 0, 0.
			out.write(len);
			if (postFixed) {
				for (byte b : data)
					out.write(b);
			} else {
				for (int i = data.length - 1; i >= 0; i--)
					out.write(data[i]);
			}
		} else {
			byte len[] = new byte[] { (byte) 0, (byte) 0, (byte) 0,
					(byte) 0 };
			out.write(len);
		}

		// Passing false lets a caller queue several packets and flush once, as onClick does.
		if (flush) {
			out.flush();
		}
	}

	/**
	 * Only the low 8 bits of rate survive the cast. After the reversal in sendCommandPacket the
	 * wire carries it as a little-endian int.
	 */
	public void setSendRate(int rate) {
		sendCommand(DeviceCommand.SetSendRate, new byte[] { (byte) 0,
				(byte) 0, (byte) 0, (byte) rate }, true);
	}

	/**
	 * The key code is cut to its low byte: 65 goes out as payload 65,0,0,0, and 321 also as 65.
	 */
	@Override
	public void sendKey(int keyCode) {
		super.sendKey(keyCode);
		sendCommand(DeviceCommand.KeySend, new byte[] { (byte) 0, (byte) 0,
				(byte) 0, (byte) keyCode }, true);
	}

	@Override
	public void sendText(String text) {
		// An empty string sends KeySend with a zero length and no payload.
		super.sendText(text);
		// Uses the postfixed path, so the text bytes reach the stream in order, in the
		// platform default charset.
		sendCommandPacket(DeviceCommand.KeySend, text.getBytes(), true, true);
	}

	@Override
	public void pressHome() {
		super.pressHome();
		sendCommand(DeviceCommand.HomeDown, null, true);

	}
	
	public void showNotificationCenter() {
		markActivity();
		sendCommand(DeviceCommand.ShowNotificationCenter, null, true);
	}

	public void hideNotificationCenter() {
		markActivity();
		sendCommand(DeviceCommand.HideNotificationCenter, null, true);
	}
	
	@Override
	public void releaseHome() {
		super.releaseHome();
		sendCommand(DeviceCommand.HomeUp, null, true);
	}

	@Override
	public void pressLock() {
		super.pressLock();
		sendCommand(DeviceCommand.LockDown, null, true);

	}

	@Override
	public void releaseLock() {
		super.releaseLock();
		sendCommand(DeviceCommand.LockUp, null, true);

	}

	public void disconnect() {
		sendCommand(DeviceCommand.Disconnect, null, true);
	}

	/**
	 * x and y arrive already rotated by the base class and are then divided by the model scale: on
	 * IPHONE_4, (300, 500) is sent as (150, 250). The line also prints to stdout.
	 */
	@Override
	public void onTouchBegin(int x, int y) {
		super.onTouchBegin(x, y);
		int sendX = deviceModel.toScaledX(landscape, x);
		int sendY = deviceModel.toScaledY(landscape, y);
		System.out.println("Sending X: " + sendX + " Y: " + sendY + " R: "
				+ deviceModel.getScaleX(landscape));
		sendCommandWithCoords(DeviceCommand.TouchBegin, sendX, sendY, true);
	}

	@Override
	public void onTouchEnd(int x, int y) {
		super.onTouchEnd(x, y);
		sendCommandWithCoords(DeviceCommand.TouchEnd,
				deviceModel.toScaledX(landscape, x),
				deviceModel.toScaledY(landscape, y), true);
	}

	/**
	 * Scales but does not rotate x and y. TouchBegin is left unflushed, so it leaves together with
	 * TouchEnd on the final flush.
	 */
	@Override
	public void onClick(int x, int y) {
		super.onClick(x, y);
		System.out.println("Click on x: " + x + ", y: " + y + ", xr: "
				+ deviceModel.getScaleX(landscape) + ", xy: "
				+ deviceModel.getScaleY(landscape));
		System.out.println("X send: " + deviceModel.toScaledX(landscape, x));
		System.out.println("Y send: " + deviceModel.toScaledY(landscape, y));
		sendCommandWithCoords(DeviceCommand.TouchBegin,
				deviceModel.toScaledX(landscape, x),
				deviceModel.toScaledY(landscape, y), false);
		sendCommandWithCoords(DeviceCommand.TouchEnd,
				deviceModel.toScaledX(landscape, x),
				deviceModel.toScaledY(landscape, y), true);
	}

	@Override
	public void onTouchMove(int x, int y) {
		super.onTouchMove(x, y);
		int sendX = deviceModel.toScaledX(landscape, x);
		int sendY = deviceModel.toScaledY(landscape, y);
		sendCommandWithCoords(DeviceCommand.TouchMove, sendX, sendY, true);
	}

	/**
	 * Each int is widened to float, taken as raw bits, and laid out big-endian. sendCommandPacket
	 * then reverses all 8 bytes, so the wire holds X as a little-endian float followed by Y.
	 * Example: x = 150 has bits 0x43160000 and is written as 00 00 16 43.
	 */
	public void sendCommandWithCoords(DeviceCommand command, int x, int y,
			boolean flush) {
		// coordinates travel as raw float bits, Y before X
		int encodeX = Float.floatToRawIntBits(x);
		int encodeY = Float.floatToRawIntBits(y);

		byte encodeBytesX[] = intToBytes(encodeX);
		byte encodeBytesY[] = intToBytes(encodeY);

		byte data[] = new byte[] {
				encodeBytesY[0], encodeBytesY[1], encodeBytesY[2],
				encodeBytesY[3], encodeBytesX[0], encodeBytesX[1],
				encodeBytesX[2], encodeBytesX[3], };
		sendCommand(command, data, flush);
	}

	/**
	 * Builds the whole packet itself, with command byte 10 and a little-endian length, and writes
	 * the ASCII bytes unreversed. Example: "abc" gives 10,0,0,0,3,0,0,0,'a','b','c'. The array
	 * size uses the char count, which matches because US-ASCII encodes one byte per char.
	 */
	public void sendLaunchCommand(String data) throws IOException {
		markActivity();
		byte dataBytes[] = new byte[8 + data.length()];
		dataBytes[0] = (byte) 10;
		dataBytes[1] = (byte) 0;
		dataBytes[2] = (byte) 0;
		dataBytes[3] = (byte) 0;
		dataBytes[4] = (byte) data.length();
		dataBytes[5] = (byte) (data.length() >>> 8);
		dataBytes[6] = (byte) (data.length() >>> 16);
		dataBytes[7] = (byte) (data.length() >>> 24);
		byte asciiBytes[] = data.getBytes(Charset.forName("US-ASCII"));
		System.arraycopy(asciiBytes, 0, dataBytes, 8, asciiBytes.length);
		out.write(dataBytes);
		out.flush();

	}
	
	/**
	 * Same layout as sendLaunchCommand with command byte 11, but without calling markActivity.
	 */
	public void sendKillCommand(String data) throws IOException {
		byte dataBytes[] = new byte[8 + data.length()];
		dataBytes[0] = (byte) 11;
		dataBytes[1] = (byte) 0;
		dataBytes[2] = (byte) 0;
		dataBytes[3] = (byte) 0;
		dataBytes[4] = (byte) data.length();
		dataBytes[5] = (byte) (data.length() >>> 8);
		dataBytes[6] = (byte) (data.length() >>> 16);
		dataBytes[7] = (byte) (data.length() >>> 24);
		byte asciiBytes[] = data.getBytes(Charset.forName("US-ASCII"));
		System.arraycopy(asciiBytes, 0, dataBytes, 8, asciiBytes.length);
		out.write(dataBytes);
		out.flush();

	}

	/**
	 * The device is looked up or created under deviceInfo.toString(), so deviceInfo must be
	 * non-null.
	 */
	final Device getDevice() {
		return DeviceManager.getInstance().getOrCreateDevice(
				deviceInfo.toString());
	}
	
	/**
	 * Recomputed from the current screen size on each call, independent of the deviceModel field,
	 * with the first matching test winning. 1242x2208 or 2208x1242 gives IPHONE_6_PLUS, 640x1136
	 * falls through to the width-only test and gives IPHONE_4, and any other size gives UNKNOWN.
	 */
	public IPhoneModel getDeviceModel() {
		IPhoneModel model = IPhoneModel.UNKNOWN;

		if (screenWidth == 640 && screenHight == 960) {
			model = IPhoneModel.IPHONE_4;
		} else if (screenWidth == 320 && screenHight == 480) {
			model = IPhoneModel.IPHONE_3;
		} else if (screenWidth == 1024 && screenHight == 768) {
			if (isIpad == true){
				model = IPhoneModel.IPAD_2;
			} else {
				model = IPhoneModel.IPAD_1;
			}
		} else if (screenWidth == 2048 && screenHight == 1536) {
			model = IPhoneModel.IPAD_3;
		} else if (screenWidth ==1242 || screenHight == 1242) {
			model = IPhoneModel.IPHONE_6_PLUS;
		} else if(screenWidth ==640){
			model = IPhoneModel.IPHONE_4;
		}

		return model;
	}

	/**
	 * Big-endian: 0x43160000 becomes {0x43, 0x16, 0, 0}.
	 */
	public static final byte[] intToBytes( final int i ) {
	    return new byte[] {
	        (byte)(i >>> 24),
	        (byte)(i >>> 16),
	        (byte)(i >>> 8),
	        (byte)i };
	}
	
	// little-endian int from four consecutive entries
	static int b2i(int[] b, int offset) {
		// Example: entries {1, 2, 0, 0} give 1 + 2*256 = 513. Each entry must hold a byte value
		// from 0 to 255 for the sum to be right.
		return (b[offset + 3] << 24) + (b[offset + 2] << 16) + (b[offset + 1] << 8) + b[offset];
	}

	/**
	 * Sets the worker's stop flag, waits at most one second for it, then sends Disconnect. Errors
	 * up to that point are only logged, so the socket and bridge are still closed. connected is
	 * set to false inside the argument passed to listeners.
	 */
	@Override
	public void close() {
		try {
			if (worker != null) {
				worker.stop = true;
				worker.join(1000);
			}
			disconnect();
		} catch (Throwable t) {
			Log4jConfigurator.getLogger(this).warn("iOS disconnect", t);
		}
		closeSocket("Closing IPhone device", false);
		if (bridge != null) {
			bridge.close();
		}
		ScreenListenerRegistry.INSTANCE.fireConnectionChanged(getDevice(), this.connected = false);
	}

	/**
	 * IPAD_3 swaps the preferred width and height. Both stay 0 unless set elsewhere.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (getDeviceModel() == IPhoneModel.IPAD_3) {
			return new Dimension(prefHeight, prefWidth);
		} else {
			return new Dimension(prefWidth, prefHeight);
		}
	}

	/**
	 * Wraps whatever image and index are current, which may be a null image before any frame is
	 * stored.
	 */
	@Override
	public DeviceFrame getScreenImage(boolean jpegEncode) {
		return new DeviceFrame(screenImage, imageIndex, getDevice());
	}

	/**
	 * Synchronized so the stored flag and the orientation command sent right after it stay paired.
	 */
	public synchronized void setLandscape(boolean v) {
		landscape = v;
		this.sendOrientation();
	}
	
	/**
	 * Sends 1 for portrait and 3 for landscape. upsideDown is not consulted.
	 */
	public void sendOrientation() {
		int value = 1; // Regular
		if (landscape)
			value = 3;
		sendCommand(DeviceCommand.Oriantation, new byte[] { (byte) 0,
				(byte) 0, (byte) 0, (byte) value }, true);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	int prefWidth = 0;
	int prefHeight = 0;

	@Override
	public int getScreenHeight() {
		return screenHight;
	}

	public void setIpad(boolean v) {
		this.isIpad = v;
	}

	public void setBridge(com.torlelin.image.agent.iphone.iosbridge.IosDevice bridge) {
		this.bridge = bridge;
	}

	@Override
	public int getPriority() {
		// Reports the highest possible priority.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean onKeyPress(HardwareKey key) {
		super.onKeyPress(key);
		if (key == HardwareKey.Home) {
			pressHome();
			return true;
		}

		if (key == HardwareKey.Power) {
			pressLock();
			return true;
		}

		return false;
	}
	
	@Override
	public boolean onKeyRelease(HardwareKey key) {
		super.onKeyRelease(key);
		if (key == HardwareKey.Home) {
			releaseHome();
			return true;
		}

		if (key == HardwareKey.Power) {
			releaseLock();
			return true;
		}

		return false;
	}
	
	/**
	 * The character code passes through sendKey's low-byte truncation. Any exception is logged and
	 * reported as false.
	 */
	public boolean typeKey(KeyEvent e) {
		
		try {
			sendKey(((int)e.getKeyChar()));
			return true;
		} catch (Exception ex) {
			_log.error("An error occurred while sending the typed key " + e.getKeyChar(), ex);
			return false;
		}
	}
	
	@Override
	public boolean onKeyEvent(KeyEvent e) {
		// Lets super see the event but never reports it as handled.
		super.onKeyEvent(e);

		return false;
	}

	protected ByteArrayOutputStream sendInstrumentationRequest(String command, Map<String, String> params) {
		// Uses the OLD_UI port, which transform leaves unchanged, as checkBridgeType requires.
		return InstrumentationClient.sendGetRequest(bridge, getHost(), command, params, transform(Port.OLD_UI));
	}

	@Override
	public String getAppInfo(IosAppInfoEndpoint appInfoParam) {
		String ret = null;
		ByteArrayOutputStream output = sendInstrumentationRequest(appInfoParam.getPath(), Collections.<String, String>emptyMap());
		if (appInfoParam == IosAppInfoEndpoint.APP_INFO ||
				appInfoParam == IosAppInfoEndpoint.BUNDLE_IDENTIFIER ||
                appInfoParam == IosAppInfoEndpoint.URL_SCHEMES)
			try {
				ret = new String(output.toByteArray(), "UTF-16");
			} catch (Exception e) {
				throw new RuntimeException("Could not get App information (" + appInfoParam + ") data", e);
			}
		 else {
			throw new RuntimeException("Unknown App info param: " + appInfoParam);
		}
		return ret;
	}

	@Override
	public Frame2 getScreenshot(boolean jpegEncode) {
		return getScreenImage(jpegEncode);
	}
}
