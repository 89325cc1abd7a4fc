package com.torlelin.device.screen;

import com.torlelin.device.Device;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.Rotation;
import com.torlelin.image.ScreenProvider;
import com.torlelin.image.deviceactions.InputActionBuilder;
import com.torlelin.imagestudio.input.events.HardwareKeyEvent;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

/**
 * Keeps the latest device frame plus rotated and scaled copies, and maps panel input back to
 * device coordinates. Holds the device weakly, so getDevice can return null once the device is
 * collected.
 */
public abstract class DeviceScreen implements ScreenProvider {
	private final static Logger log = Logger.getLogger(DeviceScreen.class);

	private final WeakReference<Device> deviceRef;
	private final ScreenEventRelay listenerAdapter;
	private final ScreenKey deviceKey;

	private final Object enabledLock = new Object();
	/**
	 * Written only under enabledLock; volatile so updateScreen can read it without taking that
	 * lock.
	 */
	private volatile boolean enabled;

	volatile boolean connected;

	// held while replacing the screen data and images
	private final Object connectionLock = new Object();

	// current screen data, without rotation and scaling applied
	private volatile DeviceFrame screenData;
	// image after rotation applied
	private volatile BufferedImage rotatedImage;
	// image after rotation and scaling applied
	private volatile BufferedImage scaledImage;

	public BufferedImage getScaledImage() {
		return scaledImage;
	}

	public DeviceFrame getScreenData() {
		return screenData;
	}
	
	/**
	 * useLoader is ignored here; subclasses may override.
	 */
	public DeviceFrame getCurrentScreenData(boolean useLoader) {
		return getScreenData(); 
	}

	@Override
	public Dimension getScreenSize() {
		return deviceRef.get().getScreenSize();
	}

	public DeviceScreen(Device device) {
		this.deviceRef = new WeakReference<Device>(device);
		// The key caches the device's toString when it is created
		this.deviceKey = new ScreenKey(this);
		this.listenerAdapter = new ScreenEventRelay(this);
	}

	/**
	 * Stops listening to the device's screen and clears the cached images.
	 */
	public final void shutDown() {
		// Calling this twice is harmless. Caches are cleared under the lock so a later enable
		// starts with no stale frame.
		synchronized (enabledLock) {
			if (!enabled) { return; }
			enabled = false;
			ScreenListenerRegistry.INSTANCE.removeListener(getDevice(), deviceKey);
			screenData = null;
			rotatedImage = null;
			scaledImage = null;
			onDisabled();
		}
	}

	/**
	 * Registers this screen as a listener of its device's screen.
	 */
	public final void enable() {
		synchronized (enabledLock) {
			if (enabled) { return; }
			// Removes the key from every device before adding it again, so a screen is never
			// registered under two devices. The enabled flag is set last, so it is only true after
			// onEnabled has returned.
			ScreenListenerRegistry.INSTANCE.removeListener(null, deviceKey);
			ScreenListenerRegistry.INSTANCE.addListener(getDevice(), deviceKey, listenerAdapter);
			onEnabled();
			enabled = true;
		}
	}

	public final boolean isEnabled() {
		synchronized (enabledLock) {
			return enabled;
		}
	}

	// Re-applies the current screen data
	public final void refreshScreen() {
		if (screenData != null) {
			updateScreen(screenData, true);
		}
	}

	// Indicate that there is an active connection to this screen
	public final boolean isConnected() {
		return connected;
	}

	/**
	 * Turns a point on the scaled, rotated panel back into raw device pixels. Returns null until a
	 * first frame is processed. Example: scale 0.5 with ROTATE_90 on a 1080x1920 frame maps
	 * (100,200) to (400,1720).
	 */
	public final Point rotatePoint(Point point) {
		if (scaledImage == null) { return null; }
		int realX = point.x;
		int realY = point.y;

		double scale = computeScale(null);
		realX = (int) (realX / scale);
		realY = (int) (realY / scale);

		switch (computeRotation(new Dimension(screenData.image.getWidth(), screenData.image.getHeight()))) {
			case _90: {
				int oldY = realY;
				realY = screenData.image.getHeight() - realX;
				realX = oldY;
				break;
			}

			case _270: {
				int oldX = realX;
				realX = screenData.image.getWidth() - realY;
				realY = oldX;
				break;
			}

			case _180:
				realX = screenData.image.getWidth() - realX;
				realY = screenData.image.getHeight() - realY;
				break;

			default:
				break;
		}
		return new Point(realX, realY);
	}

	public final boolean sendInputAction(HardwareKeyEvent inputAction) {
		// Each && stops at the first failing check; -1 from execute counts as failure.
		return isEnabled() && !isInputFiltered((InputEvent) inputAction) && isConnected()
		                && sendDeviceAction(new InputActionBuilder(getDevice(), inputAction, this)) != -1;
	}

	public final boolean sendMouseEvent(MouseEvent me) {
		return isEnabled() && !isInputFiltered(me) && isConnected()
		                && sendDeviceAction(new InputActionBuilder(getDevice(), me, this).setPoint(rotatePoint(me.getPoint()))) != -1;
	}
	
	

	public final boolean sendKeyEvent(KeyEvent ke) {
		// all checks are evaluated before deciding
		boolean enabled = isEnabled();
		boolean filtered = isInputFiltered(ke);
		boolean acceptsKeys = acceptsKeyEvents();
		boolean connected = isConnected();
		return enabled
		                && !filtered
		                && acceptsKeys
		                && connected
		                && sendDeviceAction(new InputActionBuilder(getDevice(), ke, this)) != -1;
	}

	private long sendDeviceAction(InputActionBuilder actionBuilder) {
		return actionBuilder.execute();
	}

	public final synchronized Device getDevice() {
		return deviceRef.get();
	}

	//
	// Implementation calls
	//

	protected abstract boolean acceptsKeyEvents();

	protected boolean isInputFiltered(InputEvent event) {
		return false;
	}

	protected boolean shouldSkipFrame(DeviceFrame frame) {
		return false;
	}

	// Called when the connection to the device changes state
	protected void onConnectionChanged(boolean connectionStatus) {
	}

	protected abstract void onImageChanged(BufferedImage image);

	// return a ratio if the implementor wishes to have some control over how
	// the image will be fit.
	protected Double getScaleRatio(Dimension screenSize) {
		return null;
	}

	// return a desired target size if the implementor wishes to have some
	// control over how the image will be fit. (Will not have any effect if
	// getScaleRatio returns a value other than null)
	protected Dimension getTargetSize() {
		return null;
	}

	protected Rotation getRotation() {
		return Rotation._0;
	}

	protected void onEnabled() {
	};

	protected void onDisabled() {
	}

	//
	// Handlers
	//

	final void updateScreen(DeviceFrame screen, boolean force) {
		BufferedImage image;
		synchronized (this.connectionLock) {
			// unless forced, don't update the current frame when disabled
			// or when the implementor skips it
			if (!force && (!enabled || shouldSkipFrame(screen))) { return; }

			screenData = screen;
			image = screenData.image;

			Rotation rotation = computeRotation(new Dimension(image.getWidth(), image.getHeight()));
			try {
				// If rotation fails, the unrotated image is used and processing continues.
				image = ImageUtils.rotate(image, rotation);
			} catch (Exception e) {
				log.error("Cannot apply image rotation");
			}
			rotatedImage = image;

			Dimension screenSize = new Dimension(image.getWidth(), image.getHeight());
			Double scaleratio = computeScale(screenSize);

			// Ratios that are not positive, and a ratio of exactly 1, leave the image unscaled.
			if (scaleratio > 0 && scaleratio != 1) {
				try {
					image = ImageUtils
					                .resize(image, (int) (screenSize
					                                .getWidth() * scaleratio), (int) (screenSize
					                                .getHeight() * scaleratio));
				} catch (Exception e) {
					log.error("Cannot apply image ratio", e);
				}
			}
			scaledImage = image;
			onImageChanged(image);
		}
	}

	/**
	 * Only orientation matters: any requested rotation becomes 270 on a portrait frame or 90 on a
	 * landscape frame; otherwise the result is 0. ROTATE_180 is never returned.
	 */
	private Rotation computeRotation(Dimension screenSize) {
		Rotation rotation = getRotation();
		if ((rotation == Rotation._90 || rotation == Rotation._270) && (screenSize
		                .getWidth() < screenSize.getHeight())) {
			rotation = Rotation._270;
		} else if ((rotation == Rotation._0 || rotation == Rotation._180) && (screenSize
		                .getWidth() > screenSize.getHeight())) {
			rotation = Rotation._90;
		} else {
			rotation = Rotation._0;
		}
		return rotation;
	}

	/**
	 * With null, the size is taken from screenData with width and height swapped when the frame is
	 * rotated, so screenData must not be null. Order of precedence: getScaleRatio, then fit to
	 * getTargetSize, then 1. Example: target 540x1000 on a 1080x1920 frame gives min(0.5, 0.52) =
	 * 0.5.
	 */
	public double computeScale(Dimension screenSize) {
		if (screenSize == null) {
			int screenWidth = screenData.getWidth();
			int screenHeight = screenData.getHeight();
			Rotation rotation = computeRotation(new Dimension(screenWidth, screenHeight));
			switch (rotation) {
				case _90:
				case _270:
					screenSize = new Dimension(screenHeight, screenWidth);
					break;

				default:
					screenSize = new Dimension(screenWidth, screenHeight);
					break;
			}
		}
		Double scaleratio = getScaleRatio(screenSize);
		if (scaleratio != null) { return scaleratio; }

		Dimension targetSize = getTargetSize();
		if (targetSize == null) { return 1; }

		double hw = ((double) targetSize.width) / screenSize.width;
		double hh = ((double) targetSize.height) / screenSize.height;
		if (hw > 0) {
			// hw is valid
			if (hh < 0) {
				// hh invalid, use hw
				return hw;
			} else {
				return Math.min(hw, hh);
			}
		} else if (hh > 0) {
			return hh;
		}
		return 1;
	}

	@Override
	public Frame2 getScreen(boolean useLoader) {
		return getCurrentScreenData(useLoader);
	}
}
