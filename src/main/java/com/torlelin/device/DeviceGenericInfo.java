/*
 * Holds the descriptive properties of one device as strings and renders them in two ways: toString
 * builds a multi-line text summary, and addToElement writes them as attributes of an XML DOM
 * element. The text form depends on os: Android and iOS get a full summary, Windows Phone a
 * shorter one, and any other or null os gives null. The XML form writes only the fields that are
 * set and splits the version through DeviceListBuilder.parseVersion. getModel and getVersion
 * substitute "Unknown" for null, but addToElement reads the raw fields and omits missing ones
 * instead.
 */
package com.torlelin.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class DeviceGenericInfo {

	public static final String OS_NAME_ANDROID = "Android";
	public static final String OS_NAME_WINDOWS_PHONE = "Windows Phone";
	public static final String OS_NAME_BLACK_BERRY = "BlackBerry";
	public static final String OS_NAME_IOS = "iOS";

	private String serialNumber = null;
	private String os = null;
	private String manufacture = null;
	private String model = null;
	private String version = null;
	private String screenSize = null;
	private String host = null;
	private String name = null;
	private String location = null;
	/**
	 * Optional second serial. When set, the summary's S/N line shows it instead of serialNumber,
	 * and the XML gets it only if it differs from serialNumber.
	 */
	private String deviceSerialNumber = null;
	/**
	 * Kept as the enum's text form so it can be written straight into the category attribute.
	 */
	private String deviceCategory = null;
	private String iosDeviceType = null;

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}


	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	
	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		// The os must not be null. "ios_app" in any case is stored as "iOS", so the OS_NAME_IOS
		// checks in toString match it.
		if (os.equalsIgnoreCase("ios_app")) {
			os = "iOS";
		}
		this.os = os;
	}

	public String getManufacture() {
		return manufacture;
	}

	public void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}

	public String getModel() {
		if (model == null) {
			return "Unknown";
		} else {
			return model;
		}
	}
	
	public void setiosDeviceType(String iosDeviceType) {
		this.iosDeviceType = iosDeviceType;
	}
	public String getiosDeviceType() {
		return iosDeviceType;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		if (version == null) {
			return "Unknown";
		} else {
			return version;
		}
	
	}
	
	public static int getMajorVersionNumber(String version) {
	    // The version must start with a digit, or m.group throws IllegalStateException. Only the
	    // leading digits are read, so "10.3.1" gives 10 and "7b" gives 7.
	    Matcher m = Pattern.compile("^[0-9]+").matcher(version);
	    m.find();
	    return Integer.parseInt(m.group(0));
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (OS_NAME_ANDROID.equals(os) || OS_NAME_IOS.equals(os)) {
			sb.append("Device Information\n");
			sb.append("Name: ");
			sb.append(name);
			sb.append("\n");
			sb.append("S/N: ");
			sb.append((deviceSerialNumber == null) ? (serialNumber)
					: deviceSerialNumber);
			sb.append("\n");
			sb.append("OS: ");
			sb.append(os);
			sb.append("\n");
			sb.append("Manufacture: ");
			sb.append(manufacture);
			sb.append("\n");
			sb.append("Model: ");
			sb.append(getModel());
			sb.append("\n");
			sb.append("Version: ");
			sb.append(getVersion());
			sb.append("\n");
			sb.append("Screen size: ");
			if (screenSize == null) {
				sb.append("Unknown");
			} else {
				sb.append(screenSize);
			}

			sb.append("\n");
			sb.append("Connected to: ");
			sb.append(host);
			sb.append("\n");
		} else if (OS_NAME_WINDOWS_PHONE.equals(os)) {
			sb.append("Device Information\n");
			sb.append("Name: ");
			sb.append(name);
			sb.append("\n");
			sb.append("S/N: ");
			sb.append((deviceSerialNumber == null) ? (serialNumber)
					: deviceSerialNumber);
			sb.append("\n");
			sb.append("OS: ");
			sb.append(os);
			sb.append("\n");
			sb.append("Screen size: ");
			if (screenSize == null) {
				sb.append("Unknown");
			} else {
				sb.append(screenSize);
			}
			sb.append("\n");
			sb.append("Connected to: ");
			sb.append(host);
			sb.append("\n");
		} else {
			// Any other os value, including null, has no summary.
			return null;
		}

		return sb.toString();
	}

	public void setDeviceCategory(DeviceCategory deviceCategory) {
		// The category must not be null.
		this.deviceCategory = deviceCategory.toString();
		
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addToElement(Element e) {

		if (name != null)
			e.setAttribute("name", name);

		// Serial, os, manufacture and model are lowercased in the XML, while name, version, screen
		// size, host and location keep their case.
		if (serialNumber != null)
			e.setAttribute("serialnumber", serialNumber.toLowerCase());

		if (serialNumber != null && deviceSerialNumber != null
				&& !serialNumber.equals(deviceSerialNumber))
			e.setAttribute("deviceSerialNumber", deviceSerialNumber.toLowerCase());

		if (os != null) {
			// Maps "ios_app" to "iOS" again and keeps the result in the field before lowercasing,
			// so the attribute reads "ios".
			if (os.equalsIgnoreCase("ios_app")) {
				os = "iOS";
			}
			e.setAttribute("os", os.toLowerCase());
		}

		if (manufacture != null)
			e.setAttribute("manufacture", manufacture.toLowerCase());

		if (model != null)
			e.setAttribute("model", model.toLowerCase());

		if (version != null) {
			e.setAttribute("version", version);
			try {
				// The first two entries of the parsed array become versionnumber and buildnumber.
				// If parsing throws IllegalStateException, both are omitted and the version
				// attribute stays written.
				String[] versionAndBuild = DeviceListBuilder.parseVersion(version);
				e.setAttribute("versionnumber", versionAndBuild[0]);
				e.setAttribute("buildnumber", versionAndBuild[1]);
			} catch (IllegalStateException ise) {
			}
		}

		if (screenSize != null)
			e.setAttribute("screensize", screenSize);

		if (host != null)
			e.setAttribute("host", host);
		if (location != null)
			e.setAttribute("location", location);
		if (deviceCategory != null) {
			e.setAttribute("category", deviceCategory);
		}
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

}
