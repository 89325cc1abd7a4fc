/*
 * A background thread repeatedly pulls screenshot bytes from an ImageBytesProvider and decodes
 * them. Each frame goes to ScreenListenerRegistry, while the poller keeps the latest image, a
 * frame counter and the screen size. Other threads call getNextFrame and getPreferredSize, which
 * poll those shared fields until data appears or a timeout passes.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ScreenshotPoller extends Thread {
	private BufferedImage image;
	private int imageIndex = 0;
	private Dimension size;
	private ImageBytesProvider source = null;
	private boolean paused = false;
	/**
	 * Set when a frame is decoded and cleared when getNextFrame returns one, so a sharp request
	 * waits for a newer frame.
	 */
	private boolean frameReady = false;
	private boolean connected = false;
	private boolean stopped = false;
	private DeviceHandle deviceHandle;
	private long frameIntervalMs = 0;
	private Logger _log = Log4jConfigurator.getLogger(this.getClass());

	public ScreenshotPoller(DeviceHandle deviceHandle, ImageBytesProvider source) {
		this.deviceHandle = deviceHandle;
		this.source = source;
		size = new Dimension();
	}

	/**
	 * A false argument forces the flag on, so any existing image returns at once. Otherwise the
	 * method polls every 20 ms for up to 15 seconds. After that it returns the last image, or
	 * throws when none ever arrived.
	 */
	public DeviceFrame getNextFrame(boolean getSharpImage) {
		long startWaitTime = System.currentTimeMillis();
		if (!getSharpImage) {
			frameReady = true;
		}
		long waitStartTime = System.currentTimeMillis();
		int counter = 0;
		while (image == null || !frameReady) {
			// 15 seconds wait
			if (System.currentTimeMillis() - startWaitTime > (15 * 1000)) {
				_log.debug("Timeout getting image from the device");
				if (image != null) {
					return new DeviceFrame(image, imageIndex, deviceHandle);
				}
				throw new RuntimeException("Timeout getting image from the device");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {

			}
			counter++;

		}
		if (counter > 0) {
			System.err
					.println("Delay in wait for image change: " + (System.currentTimeMillis() - waitStartTime));
		}
		frameReady = false;
		return new DeviceFrame(image, imageIndex, deviceHandle);
	}

	/**
	 * Polls up to 5 seconds for a non-zero size, then returns the poller's own Dimension, which
	 * onFrameReceived updates in place.
	 */
	public Dimension getPreferredSize() {
		long start = System.currentTimeMillis();
		while (size.getHeight() == 0 && size.getWidth() == 0) {
			if (System.currentTimeMillis() - start > 5000) {
				System.err.println("Get dimension timeout");
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {

			}
		}
		return size;
	}

	@Override
	public void run() {
		int failCount = 0;
		do {
			try {
				long startTime = System.currentTimeMillis();
				if (!fetchFrame()) {
					break;
				}
				// With a 100 ms interval and a 30 ms fetch this sleeps 70 ms; at the current 0,
				// iterations run back to back.
				long timeToWait = frameIntervalMs
						- (System.currentTimeMillis() - startTime);
				if (timeToWait > 0) {
					try {
						Thread.sleep(timeToWait);
					}

					catch (InterruptedException ignored) {

					}
				}
				failCount = 0;
			}

			catch (ClosedByInterruptException e) {
				// normal exit
				break;
			}

			catch (IOException e) {
				// ClosedByInterruptException is caught before this as a normal exit. Ten failures
				// in a row bring the count to 10, so the eleventh stops the poller and closes the
				// handle.
				if (failCount >= 10) {
					this.stopped = true;
					deviceHandle.close();
					break;
				}
				Log4jConfigurator.getLogger(this).warn("Exception fetching image: " ,
						e);
				failCount++;

			}
		} while (!stopped);
	}

	boolean first = true;

	private boolean fetchFrame() throws IOException {
		byte[] imageData = null;
		imageData = source.getBytes();
		if (imageData != null) {
			onFrameReceived(imageData);
		} else {
			System.out.println("failed getting screenshot through BB usb channel");
		}

		if (first) {
			first = false;
		}
		return true;
	}

	/**
	 * An undecodable payload throws IOException, which run counts as a failure. frameReady is set
	 * last, after the image, index and size are updated and listeners are notified.
	 */
	public void onFrameReceived(byte[] data) throws IOException {
		ByteArrayInputStream baos = new ByteArrayInputStream(data);
		BufferedImage decoded = ImageIO.read(baos);
		if (decoded == null) {
			throw new IOException("Could not decode image data");
		}
		image = decoded;
		imageIndex++;
		size.setSize(image.getWidth(), image.getHeight());
		ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(image, imageIndex, deviceHandle));
		frameReady = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
}
