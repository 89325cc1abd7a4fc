package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.Duration;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Reads the screen of a cloud phone: sliced images from the cloud agent's service, applied by a
 * ScreenSliceUpdater thread.
 */
public class WPScreenReaderImpl extends ScreenReaderBase implements ScreenReader {
	static final Logger log = Logger.getLogger(WPScreenReaderImpl.class);

	/** Paces the updater: it waits for the device to be ready and between frames. */
	class Channel {
		void waitUntilReady() {
			// Polls every 100 ms. The loop also ends once stopped is set, so close() releases an
			// updater that is still waiting for the connection.
			while (!stopped.get() && !screenController.isConnected())
				ThreadWaits.sleep(100);
		}

		void waitFor(Duration duration) {
			ThreadWaits.sleep(duration.toMillis());
		}
	}

	final WPScreenController screenController;
	final WPDevicesService screenClient;
	final DeviceInfo deviceInfo;
	final Channel deviceChannel = new Channel();
	/**
	 * Shared between the updater thread and getFrame callers, so a reader always gets the last
	 * complete image without locking.
	 */
	final AtomicReference<BufferedImage> latestImage = new AtomicReference<>(null);
	private ScreenSliceUpdater updater;

	public WPScreenReaderImpl(WPScreenController screenController, WPDevicesService screenClient) {
		this.screenController = screenController;
		// The base class's device is the same controller.
		this.device = screenController;
		this.screenClient = screenClient;
		this.deviceInfo = screenController.getDeviceInfo();
	}

	@Override
	public void init() {
		updater = new ScreenSliceUpdater(this);
		Thread t = new Thread(updater, "WPScreenReader " + deviceInfo.getSerialNumber());
		// Daemon thread: an open reader does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public DeviceFrame getFrame(boolean imageRequestOnly) {
		BufferedImage image = latestImage.get();
		// No frame at all, not a blank one, until the updater has stored its first image.
		return image == null ? null : new DeviceFrame(image, 0, screenController);
	}

	@Override
	public void close() {
		// The flag is set first so waitUntilReady also exits. If close() runs before init(), there
		// is no updater, so only the flag is set.
		stopped.set(true);
		if (updater != null)
			updater.setStop();
	}
}
