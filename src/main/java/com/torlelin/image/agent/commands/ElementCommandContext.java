/*
 * Carries the inputs an element command needs, unchanged after construction: the driver that talks
 * to the device, the zone and element name, the recognition method, a path, an element index and
 * the command id. Commands read it only through the getters.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.RecognitionMethod;

public class ElementCommandContext {
	private String path;
	private int index = 0;
	private String elementName;
	private String zone;
	private RecognitionMethod searchElement;
	private DeviceDriver uiHandler;
	private int commandId;

	public ElementCommandContext(DeviceDriver uiHandler, String zone, String elementName, RecognitionMethod searchElement, String path, int index, int commandId) {
		this.index = index;
		this.path = path;
		this.elementName = elementName;
		this.zone = zone;
		this.searchElement = searchElement;
		this.uiHandler = uiHandler;
		this.commandId = commandId;
	}

	public String getPath() {
		return path;
	}

	public RecognitionMethod getSearchElement() {
		return searchElement;
	}

	public DeviceDriver getUiHandler() {
		return uiHandler;
	}

	public String getElementName() {
		return elementName;
	}

	public String getZone() {
		return zone;
	}

	public int getIndex() {
		return index;
	}

	// The UI handler is expected to be the device itself
	public Device getDevice() {
		// The cast throws ClassCastException if the driver is not a Device.
		return (Device) getUiHandler();
	}


	public int getCommandId() {
		return commandId;
	}
}
