/*
 * Reader thread for the device's instrumentation channel. It opens a socket through the
 * IosInjector, then loops reading 4-byte little-endian opcodes and dispatching each message.
 * Handlers update fields on the injector (version, focus, monitor data, orientation, dump, launch
 * result) and wake waiters through notifyAll or a semaphore. Screen messages are read into a
 * reusable buffer, decoded, rotated to match the landscape state and device model, and passed to
 * handleFrame. An I/O error marks the connection down and closes the bridge, then the reader
 * either retries after a second or stops. Each successful connect fires a listener event and
 * starts a DeviceInfoQueryThread.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.StatusReporter;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.iphone.IPhoneModel;
import com.torlelin.utils.ThreadWaits;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class InstrumentationReader extends Thread {

	Logger _log = Logger.getLogger(InstrumentationReader.class);

	public InstrumentationReader(IosInjector connection) {
		this.connection = connection;
	}

	final IosInjector connection;
	/**
	 * Ends the read loop; ConnectionWatchdog also reads it to decide whether this reader is
	 * active.
	 */
	boolean stop = false;
	/**
	 * Counts consecutive I/O failures. It is reset on each opcode read, and a value above 5 makes
	 * the state EXPIRED.
	 */
	int failCount = 0;

	/**
	 * Tries Port.MAIN first, then Port.AGENT; appLaunched records which one worked (true means
	 * agent). restarting is cleared in finally even when both ports fail. In that case the AGENT
	 * exception propagates and no connection event fires.
	 */
	public void init() throws IOException {
		connection.restarting = true;
		// The previous socket is closed before a new one is opened.
		connection.closeSocket("Closing previous socket", false);
		try {
			try {
				_log.info("Trying main connection");
				connection.openConnection(Port.MAIN);
				connection.appLaunched = false;
				_log.info("Using instrumented application to connect to " + connection.deviceInfo.getSerialNumber());

			} catch (Exception e) {
				try {
					_log.info("Failed to open agent connection, init connections to agent screen");
					connection.openConnection(Port.AGENT);
					connection.appLaunched = true;
					_log.info("Using iOS Agent to connect to " + connection.deviceInfo.getSerialNumber());
				} catch (Exception ye) {
					_log.warn("Failed to open main connection");
					throw ye;
				}
			}
		} finally {
			connection.restarting = false;
		}

		onConnectionChanged(true);
		_log.info("init iPhone done, agent: " + connection.appLaunched);
	}

	/**
	 * Bytes of screen payload since the last 120-second stats report; reset there.
	 */
	private int bytesReceived = 0;

	public void run() {
		// instanceCounter is static and used here only to number the thread name.
		IosInjector.instanceCounter++;
		this.setName("iPhone InstrumentationClient " + IosInjector.instanceCounter);
		int count = 0;
		long lastPrint = System.currentTimeMillis();
		boolean firstTime = true;
		// Starts the image-timeout clock now, so the watchdog's 11 s check counts from thread
		// start instead of staying off.
		connection.appChangeTime = System.currentTimeMillis();
		while (!stop) {
			int op = -1;
			try {
				// Reconnects at the top of the next pass after a failure has cleared connected.
				if (!connection.connected) {
					init();
				}
				if (firstTime)
					_log.debug("Read data from stream");
				// Reads the opcode byte by byte into buffer[0..3]; -1 means end of stream and is
				// treated as a disconnect.
				for (int i = 0; i < 4; i++) {
					int got = connection.getIn().read();
					if (got == -1) {
						connection.connected = false;
						onConnectionChanged(false);
						throw new IOException("Disconnected");
					}
					connection.buffer[i] = got;
				}
				// Example: bytes 05 00 00 00 decode to op 5, a delta screen.
				op = connection.readLittleEndianInt(connection.buffer, 0);
				// Any complete opcode counts as success and ends the failure streak.
				failCount = 0;
				switch (op) {
				case 2:
					int ver = readInt();
					_log.info("Instrumentation Version: " + ver);
					connection.instrumentationVersion = ver;
					break;
				case 3:
					setFocus(false);
					break;
				case 4:
					setFocus(true);
					break;
				case 6:
					// Monitor reply: a little-endian double and a long are stored, then one
					// semaphore permit is released for a waiter.
					double lux = readDouble();
					long timestamp = readLong();
					connection.touchMonitorData[0] = lux;
					connection.touchMonitorData[1] = timestamp;
					connection.monitorSemaphore.release();
					break;
				// A disconnect message is raised as an IOException so the catch block can see op
				// == 0 and handle it.
				case 0:
					if (true)
						throw new IOException("Disconnect message received");
					break;
				case 1:
				case 5:
					connection.appChangeTime = System.currentTimeMillis();
					if (firstTime) {
						_log.debug("Screen message");
					}
					// delta is true for op 5 and false for op 1.
					boolean screenRead = readScreen(op == 5);
					// While a screenshot supplier is active, frames are drained but not processed,
					// and the stats below are skipped.
					if (connection.isScreenshotSupplierRunning()) {
						firstTime = false;
						continue;
					} else if (!screenRead) {
						if (firstTime) {
							_log.debug("Failed to read screen");
						}
						connection.connected = false;
						onConnectionChanged(false);
					} else {
						failCount = 0;
						if (firstTime) {
							_log.debug("Read screen");
						}
					}
					connection.appChangeTime = System.currentTimeMillis();
					firstTime = false;
					count++;
					// Every 120 s the average rate is taken over a fixed 120 s window. For
					// example, 24,576,000 bytes gives 204,800 B/s, or 200 KB/s, which is reported
					// as bandwidth along with the frame count.
					if (System.currentTimeMillis() - lastPrint > 120000) {

						int time_frame_sec = 120;
						long total_byte_per_sec = bytesReceived / time_frame_sec;

						long total_kbyte_per_sec = total_byte_per_sec / 1024;
						bytesReceived = 0;
						_log.debug("iOS total capture count (120 sec): " + count + ", byte/sec: " + total_byte_per_sec);
						connection.deviceInfo.setFrameCount(count);
						try {
							connection.deviceInfo.setBandwidth(total_kbyte_per_sec);

							Integer totalBandwidth = (int) total_kbyte_per_sec;

							StatusReporter.report(connection.deviceSession, "Bandwidth (KB/Sec)", "Success",
									totalBandwidth.toString());
						} catch (Exception e) {
							StatusReporter.report(connection.deviceSession, "Bandwidth (KB/Sec)", "Failure", e);
						}

						connection.deviceInfo.setLastStatsTime(System.currentTimeMillis());
						count = 0;
						lastPrint = System.currentTimeMillis();
					}
					break;
				case 16:
					if (connection.orientationRequested) {
						connection.orientationRequested = false;
					}
					// The orientation is stored and the landscape state recomputed before waiters
					// on the injector monitor are woken. orientationReady is set under that lock
					// so a waiter sees it together with the value.
					connection.orientation = readInt();
					connection.updateLandscapeState();
					synchronized (connection) {
						connection.orientationReady = true;
						connection.notifyAll();
					}
					break;
				case 14:
					// readDump finishes before the lock is taken, so waiters see the full result
					// once dumpReady is true.
					connection.dumpResult = readDump();
					synchronized (connection) {
						connection.dumpReady = true;
						connection.notifyAll();
					}
					break;
				case 7:
					connection.launchResult.set(readInt());
					_log.info("Application launch result: " + connection.launchResult.get());
					break;
				default:
					_log.warn("Unknown message type: " + op);
				}
			} catch (IOException e) {
				_log.warn("iPhone connection error: " + e.getMessage());
				failCount++;

				// After a disconnect message the streak is at least 5. Example: 0 becomes 1 and
				// then 5, which gives DISCONNECTED and a retry; a further failure with no opcode
				// read in between reaches 6, which gives EXPIRED.
				if (op == 0) {
					failCount = Math.max(failCount, 5);

					try {
						if (connection.isScreenshotSupplierRunning())
							connection.getScreenshotSupplier();
					} catch (Exception ie) {
						_log.warn("Could not create screenshot supplier", ie);
					}
					try {

						// With a screenshot supplier running, the reader clears lastFrontMostApp,
						// closes the socket and exits the thread instead of retrying. Errors in
						// this block fall through to the normal close-and-retry path below.
						if (connection.isScreenshotSupplierRunning()) {
							String bundleId = connection.getUiAutomation().getCurrentBundleId();
							if (bundleId != null && bundleId.startsWith("com.apple")) {
								failCount = 10;
							}

							connection.lastFrontMostApp = "";
							stop = true;
							connection.closeSocket("Closing socket because of disconnect message.", false);

							_log.info("InstrumentationClient thread exit");
							return;
						}
					} catch (Exception ie) {

						// ignored, reading continues
					}

					connection.closeSocket("Closing socket because of disconnect message.", false);

				}
				connection.connected = false;
				onConnectionChanged(false);
				// More than 5 consecutive failures ends the thread; otherwise it sleeps 1 s and
				// re-inits on the next pass.
				ConnectionState connectionState = failCount > 5 ? ConnectionState.EXPIRED
						: ConnectionState.DISCONNECTED;
				// Closes the bridge for whichever port init succeeded on.
				if (connection.appLaunched) {
					connection.usbmuxBridge.closeBridge(Port.AGENT, connection.deviceInfo.getHost());
				} else {
					connection.usbmuxBridge.closeBridge(Port.MAIN, connection.deviceInfo.getHost());
				}
				if (connectionState == ConnectionState.DISCONNECTED) {

					ThreadWaits.sleep(1000);
				} else {
					stop = true;
					break;
				}
			}
		}
		_log.warn("InstrumentationClient thread exit");
	}

	/**
	 * Opcode 4 means focus and 3 means background. The screen-state callback is notified only when
	 * connected through the instrumented app, not the agent.
	 */
	public void setFocus(boolean focus) {
		connection.inBackground = !focus;
		_log.debug("Focus: " + focus);
		StateCallback cb = (StateCallback) connection.deviceSession.getScreenState();
		if (cb != null && !connection.appLaunched) {
			cb.onStateChanged(connection.inBackground);
		}
	}

	/**
	 * A fresh query thread is started on every connect, including each reconnect, so device
	 * details are refreshed each time.
	 */
	public void onConnectionChanged(boolean connected) {
		_log.debug("Connect: " + connected);
		ScreenListenerRegistry.INSTANCE.fireConnectionChanged(connection.deviceSession, connected);
		if (connected) {
			DeviceInfoQueryThread deviceInfoQueryThread = new DeviceInfoQueryThread(this);
			deviceInfoQueryThread.start();
		}
	}

	/**
	 * Reads the rest of the fixed header into buffer from index 4 onward. Bytes 4..7 hold a length
	 * that counts 20 bytes beyond the payload, so a value of 1020 means a 1000-byte image. The
	 * payload buffer is reused and grown only when too small. Returns false only when the stream
	 * ends mid-payload; an undecodable image is logged and counted as read.
	 */
	private boolean readScreen(boolean delta) throws IOException {
		for (int i = 4; i < connection.buffer.length; i++) {
			connection.buffer[i] = connection.getIn().read();
		}
		int size = connection.readLittleEndianInt(connection.buffer, 4) - 20;
		if (size < 0) {
			throw new IOException("Invalid screen message size: " + size);
		}
		if (connection.pendingBytes == null || connection.pendingBytes.length < size) {
			connection.pendingBytes = new byte[size];
		}
		int read = 0;
		while (read != size) {
			int val = connection.getIn().read(connection.pendingBytes, read, size - read);
			if (val == -1) {
				return false;
			}
			read += val;

			bytesReceived += val;
		}
		if (connection.isScreenshotSupplierRunning())
			return true;
		ByteArrayInputStream bais = new ByteArrayInputStream(connection.pendingBytes);
		BufferedImage img = ImageIO.read(bais);

		if (img == null) {
			_log.warn("Could not decode image from device");
			return true;
		}
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();

		if (connection.reflectionDebug) {
			_log.debug("iOS handle new screen: " + "imgWidth: " + imgWidth + ", imgHeight: " + imgHeight + ",  "
					+ "isLandcape: " + connection.landscape + ",  " + "getVersion(): " + connection.getScreenType()
					+ ", " + "agentMode: " + connection.appLaunched + ". ");
		}
		// Example: in portrait state, a 1024x768 frame from the agent on an iPad other than IPAD_2
		// or IPAD_3 gets Rotation._0. The same frame from the instrumented app is rotated 270.
		if ((connection.landscape && imgWidth < imgHeight)) {
			img = ImageUtils.rotate(img, Rotation._270);
			if (connection.reflectionDebug) {
				_log.debug("1.perform transformation of 270.");
			}
		} else if ((!connection.landscape && imgWidth > imgHeight)) {
			if (!connection.appLaunched || !connection.deviceInfo.getIosDevice().isIPad()
					|| connection.getScreenType() == IPhoneModel.IPAD_2
					|| connection.getScreenType() == IPhoneModel.IPAD_3) {
				img = ImageUtils.rotate(img, Rotation._270);

				if (connection.reflectionDebug) {
					_log.debug("3.perform transformation of 270.");
				}
			} else {
				img = ImageUtils.rotate(img, Rotation._0);
				if (connection.reflectionDebug) {
					_log.debug("2.perform transformation of 0.");
				}
			}
		} else if (connection.landscape && connection.appLaunched && connection.deviceInfo.getIosDevice().isIPad()) {
			if (connection.deviceInfo.getIosDevice() == IosDeviceModel.iPad1_1) {
				img = ImageUtils.rotate(img, Rotation._0);
				if (connection.reflectionDebug) {
					_log.debug("4.perform transformation of 0.");
				}
			} else {
				img = ImageUtils.rotate(img, Rotation._180);
				if (connection.reflectionDebug)
					_log.debug("5.perform transformation of 180.");
			}
		} else if (!connection.landscape && needsRotation(connection.deviceSession, connection.deviceInfo)) {
			img = ImageUtils.rotate(img, Rotation._180);
			if (connection.reflectionDebug)
				_log.debug("6.perform transformation of 180.");
		} else {
			if (connection.reflectionDebug)
				_log.debug("7.didn't perform transformation.");
		}

		connection.handleFrame(delta, img);

		return true;

	}

	private boolean needsRotation(ExtendedDeviceController device, DeviceInfo deviceInfo) {

		EnumSet<IosDeviceModel> iosDevices = EnumSet.of(IosDeviceModel.iPad3_1, IosDeviceModel.iPad3_2,
				IosDeviceModel.iPad3_3, IosDeviceModel.iPad3_4, IosDeviceModel.iPad3_5, IosDeviceModel.iPad3_5,
				IosDeviceModel.iPad2_5, IosDeviceModel.iPad2_6, IosDeviceModel.iPad2_7, IosDeviceModel.iPad4_1,
				IosDeviceModel.iPad4_2, IosDeviceModel.iPad4_3);

		return !device.supportsNonInstrumentedDump() && iosDevices.contains(deviceInfo.getIosDevice());
	}

	/**
	 * Reads a 24-byte header whose first 4 bytes give the little-endian body size; sizes below 16
	 * are rejected. The body's first 16 bytes are left out of the log line but kept in the
	 * returned string, which is decoded with the platform default charset.
	 */
	public String readDump() throws IOException {
		int[] header = new int[24];
		for (int i = 0; i < header.length; i++) {
			header[i] = connection.getIn().read();
		}
		int size = connection.readLittleEndianInt(header, 0);
		if (size < 16) {
			throw new IOException("Invalid dump size: " + size);
		}
		byte[] buffer = new byte[size];
		int i = 0;
		while (i != buffer.length) {
			int read = connection.getIn().read(buffer, i, buffer.length - i);
			if (read == -1) {
				throw new IOException("Dump Read Error");
			}
			i += read;
		}
		_log.debug("Dump : " + new String(buffer, 16, buffer.length - 16).trim());
		return new String(buffer);
	}

	public int readInt() throws IOException {
		int size = 4;
		byte[] buffer = new byte[size];
		readFully(buffer);
		return connection.readLittleEndianShort(buffer, 0);
	}

	/**
	 * Decodes 8 bytes as a little-endian IEEE 754 double; for example, bytes 00 00 00 00 00 00 F0
	 * 3F give 1.0.
	 */
	public double readDouble() throws IOException {
		int size = 8;
		byte[] buffer = new byte[size];
		readFully(buffer);

		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getDouble();
	}

	public long readLong() throws IOException {
		int size = 8;
		byte[] buffer = new byte[size];
		readFully(buffer);

		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getLong();
	}

	/**
	 * Loops because read may return fewer bytes than requested; end of stream before the buffer is
	 * full throws.
	 */
	private void readFully(byte[] buffer) throws IOException {
		int i = 0;
		while (i != buffer.length) {
			int read = connection.getIn().read(buffer, i, buffer.length - i);
			if (read == -1) {
				throw new IOException("Expected to read " + buffer.length + " bytes.");
			}
			i += read;
		}
	}

}
