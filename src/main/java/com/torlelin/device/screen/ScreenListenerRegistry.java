/*
 * Keeps keyed listeners for screen frames and reader connection results, per device, plus generic
 * keyed listeners that get events from every device. addListener files a listener under each
 * interface it implements and replays the last frame to new frame listeners of the same device. It
 * also turns capturing on and, for a Device, starts a ScreenReaderStarter thread. The fire methods
 * deliver to the device's listeners and then the generic ones, catching each listener's exception
 * so one failure does not stop the rest.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.agent.InternalException;
import com.google.common.collect.MapMaker;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Singleton that maps each device to keyed frame and connection listeners. Devices are weak keys
 * so a collected device drops out; separate maps hold the generic listeners (null device).
 */
public enum ScreenListenerRegistry {
	INSTANCE;

	/**
	 * Every frame-listener registration turns this on; only setCapturing(false) turns it off.
	 */
	private AtomicBoolean captureEnabled = new AtomicBoolean(false);

	static Logger log = Logger.getLogger(ScreenListenerRegistry.class);
	/**
	 * Weak keys let an otherwise unreferenced device drop out together with its listener map.
	 * Guava weak-key maps compare devices by identity.
	 */
	private ConcurrentMap<DeviceDriver, ConcurrentMap<Object, FrameListener>> captureListeners = new MapMaker()
	                .weakKeys().makeMap();
	private ConcurrentMap<DeviceDriver, ConcurrentMap<Object, ReaderListener>> connectionListeners = new MapMaker()
	                .weakKeys().makeMap();
	private final ConcurrentMap<Object, FrameListener> genericCaptureListeners = new ConcurrentHashMap<Object, FrameListener>();
	private final ConcurrentMap<Object, ReaderListener> genericConnectionListeners = new ConcurrentHashMap<Object, ReaderListener>();

	// Cache the last screen so it can be flushed to new listeners
	private DeviceFrame lastScreen;

	/**
	 * Synchronized with removeListener so registrations and removals do not interleave. With a
	 * null device, the listener goes into the generic maps.
	 */
	public synchronized void addListener(DeviceDriver device, Object key, Listener listener) {
		boolean isScreenListener = false;
		// Connection listeners are registered first: the screen reader started below reports the
		// connection from its own thread, and a listener not yet registered would miss it.
		try {
			ConcurrentMap<Object, ReaderListener> connListeners;
			if (listener instanceof ReaderListener) {
				isScreenListener = true;
				// Per-device connection maps are created on first use. genericConnectionListeners
				// is never null, so a null device never reaches the put below.
				connListeners = device == null ? genericConnectionListeners : connectionListeners.get(device);
				if (connListeners == null) {
					connListeners = new ConcurrentHashMap<Object, ReaderListener>();
					connectionListeners.put(device, connListeners);
				}
				connListeners.put(key, (ReaderListener) listener);
			}
		} catch (Exception e) {
			log.error("Failed to register (as screen connection listener): " + key + " to device: "
			                + device, e);
		}
		try {
			if (listener instanceof FrameListener) {
				isScreenListener = true;
				ConcurrentMap<Object, FrameListener> screenListeners = device == null ? genericCaptureListeners
				                : captureListeners.get(device);
				// Only a device's first frame listener lands here. The new map is stored below
				// only when device is non-null.
				if (screenListeners == null) {
					screenListeners = new ConcurrentHashMap<Object, FrameListener>();
				}
				try {
					// Gives a new listener the cached last frame of its device right away; any
					// failure there is ignored. With a null device this throws and is ignored.
					if ((lastScreen != null) && device.equals(lastScreen.getDevice())) {
						((FrameListener) listener).onFrame(lastScreen);
					}
				} catch (Exception ex) {

				}
				screenListeners.put(key, (FrameListener) listener);
				if (device != null)
					captureListeners.put(device, screenListeners);
				// Any frame listener, generic or device-specific, turns capturing on.
				setCapturing(true);

				// Only a Device, not just any DeviceDriver, gets a reader thread. It starts after
				// the listeners are stored, which the ordering note above relies on.
				if (device instanceof Device)
					new ScreenReaderStarter(this, "GenericScreenListenerManager", device).start();
			}

		} catch (Exception e) {
			log.error("Failed to register (as screen capture listener): " + key + " to device: "
			                + device, e);
		}
		// A listener implementing neither interface is stored nowhere and only produces this
		// warning.
		if (!isScreenListener) {
			log.warn("The given ScreenListener does not implement any of it's sub"
			                + " interfaces and will not be notified.");
		}
	}

	/**
	 * An unknown device or key is a no-op. With a null device, the key is removed from every
	 * device map and both generic maps; DeviceScreen.enable relies on this to clear a stale
	 * registration before adding it again.
	 */
	public synchronized void removeListener(DeviceDriver device, Object key) {
		try {
			if (device == null) {
				// remove from all
				for (ConcurrentMap<?, ?> map : captureListeners.values()) {
					map.remove(key);
				}
				for (ConcurrentMap<?, ?> map : connectionListeners.values()) {
					map.remove(key);
				}
				genericCaptureListeners.remove(key);
				genericConnectionListeners.remove(key);
			} else {
				if (captureListeners.containsKey(device)) {
					captureListeners.get(device).remove(key);
				}
				if (connectionListeners.containsKey(device)) {
					connectionListeners.get(device).remove(key);
				}
			}
		} catch (Exception e) {
			log.error("Failed to remove listener: " + key + " from device: " + device, e);
		}
	}

	public void setCapturing(boolean enable) {
		captureEnabled.set(enable);
	}

	public boolean isCapturing() {
		return captureEnabled.get();
	}

	/**
	 * Null devices are rejected with a user-input error. Device listeners are notified while
	 * holding their map's monitor, and generic listeners are notified afterwards without it.
	 */
	public void fireConnectionChanged(Device device, boolean connectionStatus) {
		if (device == null) { throw new InternalException(null, "Device cannot be null",
		                InternalException.USER_INPUT_ERROR); }
		// non generic listeners
		Map<Object, ReaderListener> nonGenericListeners = connectionListeners.get(device);
		if (nonGenericListeners != null) {
			synchronized (nonGenericListeners) {
				fireConnectionAll(nonGenericListeners.values(), device, connectionStatus);
			}
		}
		// Generic listeners
		Map<Object, ReaderListener> genericListeners = genericConnectionListeners;
		if (genericListeners != null) {
			fireConnectionAll(genericListeners.values(), device, connectionStatus);
		}
	}

	private void fireConnectionAll(Collection<ReaderListener> listeners, Device device,
	                boolean connectionStatus) {
		for (ReaderListener listener : listeners) {
			if (listener != null) {
				fireConnectionTo(listener, device, connectionStatus);
			}
		}
	}

	private void fireConnectionTo(ReaderListener listener, Device device, boolean connectionStatus) {
		try {
			listener.onReaderResult(device, connectionStatus);
		} catch (Exception e) {
			log.error("Failed to fire screen connection event on: " + device + " : "
			                + connectionStatus, e);
		}
	}

	/**
	 * Rejects null frames and frames with a null device, then caches the frame for replay. Generic
	 * listeners always receive it; device listeners receive it only if that device has any.
	 */
	public void fireScreenData(DeviceFrame screenData) {
		if (screenData == null) { throw new InternalException(null, "ScreenData cannot be null",
		                InternalException.INTERNAL_ERROR); }
		DeviceDriver originator = screenData.getDevice();
		if (originator == null) { throw new InternalException(null,
		                "ScreenData originator cannot be null. Possibly the originator device has "
		                                + "been GC'd", InternalException.INTERNAL_ERROR); }
		// lastScreen holds a single frame across all devices, so addListener replays it only when
		// its device matches.
		lastScreen = screenData;
		try {
			Map<Object, FrameListener> deviceListeners = captureListeners
			                .get(originator);
			// When device listeners exist, both device and generic deliveries run under the device
			// map's monitor. Otherwise generic listeners get the frame unlocked.
			if (deviceListeners != null && deviceListeners.size() > 0) {
				// Synchronized sending to listeners of specific device
				synchronized (deviceListeners) {
					fireScreenAll(deviceListeners.values(), screenData);
					// Generic listeners
					Map<Object, FrameListener> genericListeners = genericCaptureListeners;
					if (genericListeners != null) {
						fireScreenAll(genericListeners.values(), screenData);
					}
				}
			}
			else{
				// Generic listeners
				Map<Object, FrameListener> genericListeners = genericCaptureListeners;
				if (genericListeners != null) {
					fireScreenAll(genericListeners.values(), screenData);
				}
			}

		} catch (Exception e) {
			log.error("Failed to fire screen event from device: " + screenData.getDevice(), e);
		}
	}

	private void fireScreenAll(Iterable<FrameListener> screenListeners, DeviceFrame screenData) {
		// Process listeners
		for (FrameListener screenListener : screenListeners) {
			if (screenListener != null) {
				fireScreenTo(screenListener, screenData);
			}
		}
	}

	/**
	 * An exception from one listener is logged with the device and listener, and delivery
	 * continues with the next.
	 */
	private void fireScreenTo(FrameListener screenListener, DeviceFrame screenData) {
		try {
			screenListener.onFrame(screenData);
		} catch (Exception e) {
			log.error("Failed to fire screen event from device: " + screenData.getDevice() + " on "
			                + screenListener, e);
		}
	}

}
