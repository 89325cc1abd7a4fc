package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;

import javax.imageio.ImageIO;

/**
 * Reads the device's screen stream: each frame is an int length followed by that many bytes of an
 * encoded image. The latest image goes to the reader and to the screen listeners.
 */
class ScreenReaderThread extends Thread {
	final WPScreenReaderLocal owner;

	ScreenReaderThread(WPScreenReaderLocal owner, String name) {
		super(name);
		this.owner = owner;
		// Daemon so a read blocked on the socket does not keep the JVM running.
		setDaemon(true);
	}

	@Override
	public void run() {
		// The socket closes when the loop ends, however it ends.
		try (Socket socket = new Socket(owner.host, owner.port)) {
			owner.in = new DataInputStream(socket.getInputStream());
			while (!owner.stopped.get()) {
				// A negative length makes the array creation throw and ends the stream like any
				// read error.
				int length = owner.in.readInt();
				// The buffer only grows: after a 100-byte frame, an 80-byte frame gets its own
				// array, since readFully fills the whole array and ImageIO reads all of it.
				if (length > owner.buffer.length) {
					owner.buffer = new byte[length];
				}
				byte[] frame = length == owner.buffer.length ? owner.buffer : new byte[length];
				owner.readFully(frame, owner.in);
				// ImageIO.read returns null for bytes no reader recognises; that null is stored
				// and sent on as is.
				owner.latestImage.set(ImageIO.read(new ByteArrayInputStream(frame)));
				int version = owner.imageVersion.incrementAndGet();
				// Cleared only after the image and its version are updated.
				owner.frameRequested.set(false);
				if (owner.device != null) {
					// Listeners get the frame only when the reader knows its device.
					ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(owner.latestImage.get(), version, owner.device));
				}
			}
		} catch (Exception e) {
			// Only an end while not stopped is logged.
			if (!owner.stopped.get()) {
				owner.log.error("Screen stream of " + owner.host + ":" + owner.port + " ended", e);
			}
		}
	}
}
