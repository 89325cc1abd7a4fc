/*
 * Runs a background thread that connects to the device's display service and turns each framed
 * screen message into an image for the screen listeners. init opens the socket, through the USB
 * mux bridge when the host is "usb" and a mux client exists and over TCP otherwise, then stores
 * its streams in the shared DisplayConnection. run loops until stop is set. Each pass reads a
 * fixed-size header, checks its leading bytes, reads width*height*2 pixel bytes, decodes and
 * rotates them under the connection's lock, and then fires frame and connection events. On a bad
 * header or any exception it clears init and sleeps two seconds, so the next pass connects again.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.utils.Platform2;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;

public class IPhoneReader extends Thread {
	/**
	 * Shared with the window and its actions; the frame size, image and index in it are written
	 * while holding its monitor.
	 */
	final DisplayConnection device;
	/**
	 * True once the socket and streams are set up. It is cleared at end of stream, on a bad header
	 * or on any error, so that the next pass runs init again.
	 */
	boolean init = false;
	/**
	 * Checked only at the start of each pass, so the loop ends after the current pass completes.
	 */
	boolean stop = false;

	public IPhoneReader(DisplayConnection device) {
		this.device = device;
	}

	public void init() throws PortNotFoundOnDeviceException, IOException {
		if (init) {
			return;
		}
		DisplayConnection._log.info("Initializing an IPhone reader");
		System.err.println("Open socket to the device");
		// The USB path needs both the "usb" host marker and a mux client; otherwise a plain TCP
		// socket goes to the same port number.
		if (("usb".equals(device.host)) && (device.usbmuxClient != null)) {
			try {
				Socket sock = device.usbmuxClient.openBridgeSocket(com.torlelin.device.ios.usbmux.Port.JAILBREAK);
				device.setSocket(sock);
			} catch (Exception e) {
				// the bridge throws it undeclared
				if (e instanceof PortNotFoundOnDeviceException) {
					throw (PortNotFoundOnDeviceException) e;
				}
				// Any other bridge failure becomes an IOException with the original as its cause.
				throw new IOException(e.getMessage(), e);
			}
		} else {
			device.setSocket(new Socket(device.host, Port.JAILBREAK.getPort()));
		}
		// Outside macOS, Nagle's algorithm is turned off and a large receive buffer is set on the
		// socket.
		if (Platform2.isNotOsx()) {
			device.enableNoDelay();
			device.setReceiveBufferSize(7373400);
		}

		device.in = device.getInputStream();
		device.out = device.getOutputStream();
		device.setSendRate(1);

		System.err.println("Socket open");
		// Set only after every step above succeeds, so a failure partway leaves it false and the
		// next pass starts over.
		init = true;

	}

	@Override
	public void run() {
		setName("iPhone reader");
		boolean first = true;
		while (!stop) {
			try {
				// Each pass calls init, which returns at once while the connection is up.
				init();
				// Each read() yields one byte as 0..255, or -1 at end of stream. A closed stream
				// fills every header slot with -1, which the else branch treats as an
				// unsynchronized message without printing the header.
				for (int i = 0; i < device.buffer.length; i++) {
					device.buffer[i] = device.in.read();
				}

				// A frame header starts with the bytes 1, 0, 0, 0; width and height are read as
				// ints at offsets 20 and 24.
				if ((device.buffer[0] == 1) && (device.buffer[1] == 0) && (device.buffer[2] == 0)
						&& (device.buffer[3] == 0)) {
					int status = DisplayConnection.b2i(device.buffer, 4);
					
					int currentWidth = DisplayConnection.b2i(device.buffer, 20);
					int currentHight = DisplayConnection.b2i(device.buffer, 24);
					// Only a width change is logged, although both dimensions are stored.
					if (currentWidth != device.screenWidth) {
						System.out.println("Size change: w:" + currentWidth + " ,h: " + currentHight);
					}
					device.screenWidth = currentWidth;
					device.screenHight=currentHight;
					// The model is looked up once, while it is still UNKNOWN, and is then reused
					// for every later frame.
					if (device.deviceModel==IPhoneModel.UNKNOWN) {
						device.deviceModel = device.getDeviceModel();
					}
					// Each pixel takes two bytes, so a 320x480 frame needs 307200 bytes.
					final int imageLen = currentWidth * currentHight * 2;
					// The pixel buffer is only ever grown, so it may be longer than the current
					// frame.
					if ((device.imageData == null) || (device.imageData.length < imageLen)) {
						device.imageData = new byte[imageLen];
					}
					int count = 0;
					// A single read may return fewer bytes than asked for, so the loop repeats. At
					// -1 it clears init and breaks, and the length check below then throws into
					// the catch, which reconnects.
					while (count != imageLen) {
						int read = device.in.read(device.imageData, count, imageLen - count);
						if (read == -1) {
							init = false;
							break;
						}
						count += read;

					}
					if (count != imageLen) {
						throw new RuntimeException("Actual read is different from screenSize");
					}
					int i = 0;
					BufferedImage image = null;
					// Holding the connection's monitor keeps the preferred size, the image and the
					// index consistent with one another.
					synchronized (device) {
						device.prefWidth = currentWidth;
						device.prefHeight = currentHight;
						// On iPad 1 and 2 the output swaps width and height in portrait and keeps
						// them in landscape. Other models swap only in landscape, so a 320x480
						// frame in landscape yields a 480x320 image.
						if ((device.deviceModel == IPhoneModel.IPAD_1 || device.deviceModel == IPhoneModel.IPAD_2)) {
							device.prefHeight = currentWidth;
							device.prefWidth = currentHight;
							if (device.landscape){
								device.prefWidth = currentWidth;
								device.prefHeight = currentHight;
							}
							
						} else {
							if (device.landscape){
								device.prefWidth = currentHight;
								device.prefHeight= currentWidth;
							}
						}
						image = new BufferedImage(device.prefWidth, device.prefHeight, BufferedImage.TYPE_INT_RGB);
						
						for (int y = 0; y < currentHight; y++) {
							for (int x = 0; x < currentWidth; x++) {
								int temp;
								int blue;
								int green;
								int red;
								int rgb = 0;
								// Bytes are signed in Java, so adding 256 brings each one into
								// 0..255.
								int low = device.imageData[i];
								if (low < 0) {
									low += 256;
								}
								i++;
								int high = device.imageData[i];
								if (high < 0) {
									high += 256;
								}
								// RGB565 pixel, little endian
								rgb = (high << 8) | low;
								// Red takes the top 5 bits, green the middle 6 and blue the low 5,
								// scaled by 8, 4 and 8. For example, 0xF800 gives red 248, green 0
								// and blue 0.
								temp = (rgb >> 11) & 31;
								red = temp * 8;
								temp = (rgb >> 5) & 63;
								green = temp * 4;
								temp = rgb & 31;
								blue = temp * 8;
								// In iPad landscape the target reduces to (x, y), so the pixel is
								// copied in place. In portrait, pixel (x, y) lands at
								// (prefWidth-1-y, x), a quarter turn clockwise.
								if ((device.deviceModel == IPhoneModel.IPAD_1 || device.deviceModel == IPhoneModel.IPAD_2)) {
									int newy = device.prefWidth - y - 1;
									int newx = x;
									if (device.landscape) {
										image.setRGB(newx, device.prefWidth - newy - 1, ((red << 16) | (green << 8) | blue) & 0x00FFFFFF);
									} else {
										image.setRGB(newy, newx, ((red << 16) | (green << 8) | blue) & 0x00FFFFFF);
									}
									// Together with the increment after the low byte, this
									// advances two bytes per pixel.
									i++;
								} else {
									// For other models in landscape, pixel (x, y) goes to (y,
									// prefHeight-1-x), a quarter turn counterclockwise; here
									// prefHeight equals the frame width.
									if (device.landscape) {
										image.setRGB(y, device.prefHeight - x -1, ((red << 16) | (green << 8) | blue) & 0x00FFFFFF);	
									} else {
										image.setRGB(x, y, ((red << 16) | (green << 8) | blue) & 0x00FFFFFF);
									}
									
									i++;
								}
							}
						}
						// The upside-down flag takes precedence; only when it is off does an iPad
						// 3 image get the 270 degree turn.
						if (device.upsideDown) {
							image = ImageUtils.rotate(image, Rotation._180);
						} else if (device.getDeviceModel() == IPhoneModel.IPAD_3) {
							image = ImageUtils.rotate(image, Rotation._270);
						}

						if (first) {
							first = false;
						}
						// This check runs on the previous image before the new one is stored, so
						// it logs when no earlier image was kept.
						if (device.screenImage == null) {
							DisplayConnection._log.warn(device.deviceInfo.getDeviceSerialNumber() + ": new image is null.");
						}
						device.screenImage = image;
						// The index grows by one per decoded frame and travels with the frame to
						// the listeners.
						device.imageIndex++;
					}

					// Listeners are notified after the monitor is released.
					ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(device.screenImage, device.imageIndex,
							device.getDevice()));
					device.connected = true;
					// A connection event fires with true on every frame, not only when the state
					// changes.
					ScreenListenerRegistry.INSTANCE.fireConnectionChanged(device.getDevice(), device.connected);

				} else {
					// A -1 in the first slot means end of stream; any other value means a
					// mismatched header, and its first four bytes are printed.
					if (device.buffer[0] != -1) {
						System.out.println("H0: " + device.buffer[0]);
						System.out.println("H1: " + device.buffer[1]);
						System.out.println("H2: " + device.buffer[2]);
						System.out.println("H3: " + device.buffer[3]);
					}
					System.out.println("Unsynchronized message");
					// Clearing init makes the next pass open a new socket after the two-second
					// pause.
					init = false;
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

				}
			} catch (Exception ex) {
				System.err.println("iPhone connection error: " + ex.getMessage());
				ex.printStackTrace();
				// Any failure closes the mux client, marks the connection down and notifies
				// listeners before retrying.
				if (device.usbmuxClient != null) {
					device.usbmuxClient.close();
				}
				init = false;
				device.connected = false;
				ScreenListenerRegistry.INSTANCE.fireConnectionChanged(device.getDevice(), device.connected);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}

			}
			
		}
		// Reached only once stop has been set.
		System.err.println("Reader thread exit");

	}
}
