package com.torlelin.device.ios.screenshot;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.device.ios.xcautomation.IosDevice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Reads the screens that the XCTest agent streams on its image port: each screen is a 4-byte
 * little-endian length and that many bytes of an encoded image. The socket comes from the supplier
 * (usbmux tunnel, the agent's stream or the simulator's port) and is opened again when the stream
 * breaks while running. Rate and quality are set on the agent through its automation.
 */
public class PaltielXScreenshotClient implements ImageReader2 {
	private static final Logger _log = Logger.getLogger(PaltielXScreenshotClient.class);

	private final Supplier<Socket> sockets;
	private final DeviceInfo deviceInfo;
	private final IosDevice automation;
	private volatile Consumer<BufferedImage> imageListener;
	/**
	 * Starts true so the reader runs from the start; only close and an interrupt set it false.
	 */
	private volatile boolean running = true;
	/**
	 * Volatile because closeSocket on another thread nulls it, and readLoop must see that to
	 * reopen or stop.
	 */
	private volatile Socket socket;

	private PaltielXScreenshotClient(Supplier<Socket> sockets, DeviceInfo deviceInfo, IosDevice automation) {
		this.sockets = sockets;
		this.deviceInfo = deviceInfo;
		this.automation = automation;
	}

	/** Opens the image stream (the first socket must open) and starts reading it. */
	public static PaltielXScreenshotClient create(Supplier<Socket> sockets, DeviceInfo deviceInfo, IosDevice automation, long rate) {
		PaltielXScreenshotClient client = new PaltielXScreenshotClient(sockets, deviceInfo, automation);
		// The first socket is taken on the caller's thread, so a failing supplier fails create
		// itself.
		client.socket = sockets.get();
		if (automation != null) {
			automation.setImageRate(rate);
		}
		Thread reader = new Thread(client::readLoop, "PaltielX screenshots " + deviceInfo.getSerialNumber());
		// A daemon thread, so an open stream does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		return client;
	}

	private void readLoop() {
		while (running) {
			try {
				// A null socket after a break is opened again here through the supplier.
				if (socket == null) {
					socket = sockets.get();
				}
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (running) {
					// readInt reads big-endian and the length is little-endian: bytes 10 00 00 00
					// give 16.
					int length = Integer.reverseBytes(in.readInt());
					byte[] data = new byte[length];
					in.readFully(data);
					BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
					// ImageIO.read returns null for an unknown format; such frames are skipped and
					// the stream goes on.
					if (image != null) {
						deliver(image);
					}
				}
			} catch (Exception e) {
				// After close, the exception from the closed socket is expected and not logged.
				if (running) {
					_log.warn("Screen stream of " + deviceInfo.getSerialNumber() + " broke: " + e.getMessage());
					closeSocket();
					try {
						// Waits 500 ms before reopening, so a dead port is not retried in a tight
						// loop.
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						running = false;
					}
				}
			}
		}
		// The listener gets a single null once the loop has ended.
		deliver(null);
	}

	private void deliver(BufferedImage image) {
		// Read once, so a listener swapped meanwhile cannot be called after being cleared.
		Consumer<BufferedImage> listener = imageListener;
		if (listener != null) {
			listener.accept(image);
		}
	}

	private void closeSocket() {
		Socket s = socket;
		// Nulled before closing, so readLoop opens a new socket instead of reusing this one.
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	public void setImageListener(Consumer<BufferedImage> listener) {
		this.imageListener = listener;
	}

	@Override
	public void setListener(ScreenListener listener) {
		// A null listener stops delivery without stopping the stream.
		this.imageListener = listener == null ? null : listener::newScreen;
	}

	@Override
	public void close() {
		// running is cleared before the socket closes, so the read error that follows ends the
		// loop instead of reopening.
		running = false;
		closeSocket();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void setFrameRate(long rate) {
		if (automation != null) {
			automation.setImageRate(rate);
		}
	}

	@Override
	public void setImageQuality(int quality) {
		if (automation != null) {
			automation.setQuality(quality);
		}
	}
}
