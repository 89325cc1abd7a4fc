/*
 * Abstract base for agent commands. It holds the shared result object, a list of string arguments
 * whose first entry is the device serial number, and a command id. The constructor marks the
 * result as failed up front, so a subclass's execute must set it to true on success.
 */
package com.torlelin.image.agent.commands;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.CommandResult2;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for commands run by the agent.
 * The first argument holds the device serial number.
 */
public abstract class BaseCommand {

	protected CommandResult2 status;
	protected List<String> arguments;
	private int commandId;

	public BaseCommand(CommandResult2 status, int commandId) {
		this.commandId = commandId;
		this.status = status;
		arguments = new ArrayList<>();
		if (status != null) {
			status.setStatus(false);
		}
	}

	public abstract void execute();

	/**
	 * Returns null when no argument has been added or no device is registered under that serial.
	 */
	protected String getDeviceSerialNumber() {
		try {
			String serialNumber = arguments.get(0);
			if (getDevice() == null) {
				return null;
			}
			return serialNumber;
		} catch (Exception e) {
			return null;
		}
	}

	protected String getDeviceName() {
		try {
			return getDevice().getDeviceInfo().getName();
		} catch (Exception ignored) {
		}
		// Any failure, such as no device, gives an empty name.
		return "";
	}

	/**
	 * Throws IndexOutOfBoundsException if addArgument was never called.
	 */
	public Device getDevice() {
		return DeviceManager.getInstance().getDeviceBySerial(arguments.get(0));
	}

	public CommandResult2 getStatus() {
		return status;
	}

	public void addArgument(String argument) {
		this.arguments.add(argument);
	}

	public int getCommandId() {
		return commandId;
	}
}
