/*
 * Holds a per-device image rate, read as milliseconds, resolved lazily from the device's
 * "image.rate" property with the constructor default as fallback, and paces callers by it. advance
 * and touch both move the shared lastUpdate timestamp under the object lock, and a device-setting
 * change resets the cached rate so the next get reads the property again.
 */
package com.torlelin.device.ios;

import org.apache.log4j.Logger;

import com.torlelin.device.ActionHandler;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceSetting;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.utils.concurrent.Duration;

public class ImageRateTracker implements ActionHandler {
	
	private static final Logger _log = Logger.getLogger(ImageRateTracker.class);

	private final long defaultRate;
	// -1 until resolved from the device property
	private long rate = -1L;
	private long lastUpdate = System.currentTimeMillis();
	
	private DeviceProvider rateSource;

	public ImageRateTracker(long defaultRate, DeviceInfo deviceInfo) {
		rateSource = new InfoDeviceProvider(this, deviceInfo);
		this.defaultRate = defaultRate;
	}
	
    public ImageRateTracker(long defaultRate, Device device) {
        rateSource = new FixedDeviceProvider(this, device);
        this.defaultRate = defaultRate;
    }
	
	public ImageRateTracker(int defaultRate, String serial) {
        rateSource = new SerialDeviceProvider(this, serial);
        this.defaultRate = defaultRate;
    }

    public synchronized void set(long rate) {
		this.rate = rate;
	}

	public synchronized long advance(Duration duration) {
		// Passes the previous lastUpdate, the rate as a Duration and the caller's duration; the
		// returned time becomes the anchor for the next call.
		this.lastUpdate = ThreadWaits.waitUntilDeadlineFor(lastUpdate, toRateUnit(), duration);
		return this.lastUpdate;
	}

	public synchronized ImageRateTracker touch() {
		get();
		this.lastUpdate = System.currentTimeMillis();
		return this;
	}

	public synchronized long get() {
		if (rate == -1) {
			// The default is stored first, so a missing device, missing property or parse failure
			// leaves it in place; a non-numeric value throws before the listeners are registered.
			rate = defaultRate;
			try {
				Device device = rateSource.getDevice();
				if (device != null) {
					String rateStr = device.getDeviceProperty("image.rate");
					if (rateStr != null) {
						rate = Integer.parseInt(rateStr);
					}
					DeviceSetting.IMAGE_RATE_IOS.addListener(this, device);
					DeviceSetting.IMAGE_RATE_OTHER.addListener(this, device);
				}
			} catch (Exception e) {
				_log.warn("Invalid image.rate value", e);
			}
		}
		return rate;
	}

	private Duration toRateUnit() {
		return Duration.fromMillis(get());
	}

    /**
     * A change to either image-rate setting returns the rate to unresolved, so the next get
     * rereads the property.
     */
    @Override
    public void handle(Device device, DeviceSetting setting, Object value) {
        set(-1L);
    }
}
