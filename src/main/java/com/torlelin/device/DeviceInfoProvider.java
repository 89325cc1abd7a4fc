/*
 * Keeps one shared cache of DeviceGenericInfo per device, keyed by serial number or, when that is
 * empty, by device name. getGenericInfo fills or refreshes an entry from the cloud or local
 * factory whenever it is missing or fails isValid, then copies the version onto extended
 * controllers and the remote agent onto the host field. refreshWindowsPhoneInfo goes through
 * getGenericInfo and edits the returned cached object in place, so its values are what later
 * lookups see. removeInfo drops an entry using the same key rule.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WPScreenController;
import com.torlelin.logging.Log4jConfigurator;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class DeviceInfoProvider {

	private static Logger log = Log4jConfigurator.getLogger(DeviceInfoProvider.class);

	/**
	 * Created eagerly, and the constructor is private, so every caller shares the one infoCache.
	 */
	private static DeviceInfoProvider instance = new DeviceInfoProvider();

	public static DeviceInfoProvider getInstance() {
		return instance;
	}

	private HashMap<String, DeviceGenericInfo> infoCache = new HashMap<String, DeviceGenericInfo>();

	private DeviceInfoProvider() {
	}

	public void refreshWindowsPhoneInfo(WPScreenController device) {
		String model = null;
		String manufacturer = null;
		String os = null;
		String screenSize = null;
		DeviceGenericInfo info = getGenericInfo(device);
		if (info == null)
			return;
		log.info(info);
		try {
			// Only a blank manufacturer triggers a query to the phone; once it is filled, later
			// calls change nothing.
			if (info.getManufacture() == null || info.getManufacture().isEmpty()) {
				WPGeneralMsg msg = WPDeviceManager.getInstance().getGeneralInfo(device);
				if (!msg.isError()) {
					boolean news = false;
					String value = msg.getValue();
					// The reply is split into four "___"-separated fields: manufacturer, model, OS
					// version, screen size. Fewer parts throw an index exception, which the outer
					// catch turns into UNKNOWN values.
					String[] split = value.split("___");
					manufacturer = split[0];
					model = split[1];
					os = split[2];
					screenSize = split[3];
					// This branch runs only with a blank cached manufacturer, so news is true
					// unless the phone also reports an empty one.
					if (manufacturer!=null && !manufacturer.equals(info.getManufacture()))
					{
						news = true;
					}
					info.setManufacture(manufacturer);
					info.setModel(model);
					info.setVersion(os);
					info.setScreenSize(screenSize);
					// A failure here is only logged; the local fields set above stay as they are.
					try
					{
						if (device.getDeviceInfo().isRemote() && news)
						{
							CloudEvent ce = CloudEvent.getForCurrentUser();
							CloudServerDeviceInfo cloudDeviceInfo = new CloudServerDeviceInfo();
							cloudDeviceInfo.setDeviceId(device.getDeviceInfo().getSerialNumber());
							cloudDeviceInfo.setManufacturer(manufacturer);
							cloudDeviceInfo.setDeviceModel(model);
							cloudDeviceInfo.setOsVersion(os);
							ce.updateDeviceInfo(cloudDeviceInfo);
						}
					}
					catch (Exception e) {
						log.warn("Cannot update Windows Phone device properties on Cloud Server",e);
					}
				}
			}
		} catch (Exception e) {
			log.warn("Cannot retrieve device info from Windows Phone device", e);
			info.setManufacture("UNKNOWN");
			info.setModel("UNKNOWN");
			info.setVersion("UNKNOWN");
		}
	}

	public boolean removeInfo(Device device) {
		String serial = null;
		if (device == null || device.getDeviceInfo() == null)
			return false;
		serial = device.getDeviceInfo().getSerialNumber();
		if (serial == null || serial.isEmpty())
			serial = device.getDeviceInfo().getName();
		if (infoCache.remove(serial) == null)
			return false;
		else {
			log.info("DeviceGenericInfo was removed to device : " + serial);
			return true;
		}
	}

	/**
	 * iOS devices on a usb host and all Android devices need a non-empty version other than
	 * "Unknown" for a cached entry to be reused; any other entry is accepted as is.
	 */
	private boolean isValid(DeviceGenericInfo deviceInfo, DeviceInfo info) {
		if (("iOS".equals(deviceInfo.getOs()) && "usb".equals(info.getHost())) || ("Android".equals(deviceInfo.getOs()))) {
			return deviceInfo.getVersion() != null && !deviceInfo.getVersion().isEmpty() && !"Unknown".equals(deviceInfo.getVersion());
		}
		return true;
	}
	
	public DeviceGenericInfo getGenericInfo(Device device) {
		String serial = null;;
		if (device == null || device.getDeviceInfo() == null)
			return new DeviceGenericInfo();
		serial = device.getDeviceInfo().getSerialNumber();
		if (serial == null || serial.isEmpty())
			serial = device.getDeviceInfo().getName();
		DeviceGenericInfo genericInfo = infoCache.get(serial);
		if (genericInfo == null || !isValid(genericInfo, device.getDeviceInfo())) {
			if (device.getDeviceInfo().isRemote())
				genericInfo = DeviceInfoFactory.getCloudDeviceInfo(device);
			else
				genericInfo = DeviceInfoFactory.getLocalDeviceInfo(device);
			infoCache.put(serial, genericInfo);
		}
		if (genericInfo != null && device instanceof ExtendedDeviceController)
			((ExtendedDeviceController)device).setVersion(genericInfo.getVersion());
		applyHost(device, genericInfo);
		return genericInfo;
	}

	/**
	 * Update the generic info to reflect the current host, which means applying the current device host name to it.
	 * This is done on every call to getGenericInfo().
	 */
	private void applyHost(Device device, DeviceGenericInfo genericInfo) {
		try {
			if (genericInfo == null
					|| device.getDeviceInfo() == null
					|| device.getDeviceInfo().getRemoteAgent() == null) 
				return;
			
			genericInfo.setHost(device.getDeviceInfo().getRemoteAgent());
		} catch(Exception e) {
			genericInfo.setHost(null);
		}
	}
}
