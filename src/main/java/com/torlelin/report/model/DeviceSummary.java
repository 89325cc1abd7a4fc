package com.torlelin.report.model;

/**
 * The device a test ran on, as the report shows it.
 */
public class DeviceSummary {

	/**
	 * Every field is plain text and stays null until it is set.
	 */
	private String name;
	private String operatingSystem;
	private String model;
	private String manufacturer;
	private String version;
	/**
	 * Kept as display text, not as numbers.
	 */
	private String screenSize;
	private String serialNumber;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getVersion() {
		return version;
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

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String toString() {
		// Only name, operating system, model and serial number appear here. Manufacturer, version
		// and screen size are left out.
		return "DeviceSummary [name=" + name + ", operatingSystem=" + operatingSystem + ", model=" + model
				+ ", serialNumber=" + serialNumber + "]";
	}
}
