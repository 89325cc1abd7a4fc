package com.torlelin.image.agent.commands.sim;

import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.image.agent.commands.BaseCommand;

/**
 * SIM card commands: SIM cards are held by the cloud server, so only cloud devices have them.
 */
abstract class SimCommand extends BaseCommand {

	SimCommand(CommandResult2 status, int commandId) {
		super(status, commandId);
	}

	/** The device's serial number, after checking it is a cloud device. */
	protected String cloudSerial() {
		// A missing device and a device that is not remote both fail as user input errors, so a
		// SIM command never reaches a local device.
		if (getDevice() == null || !getDevice().getDeviceInfo().isRemote()) {
			throw new InternalException(null, "SIM cards are available on cloud devices only", InternalException.USER_INPUT_ERROR);
		}
		return getDevice().getDeviceInfo().getSerialNumber();
	}

	/** The SIM cards the cloud monitor last synced (a fresh poll of the device list holds none). */
	protected CloudServerCache devices() {
		// This is one shared cache, read at call time; a command gets the cache's current
		// contents, not a copy.
		return CloudServerCache.CACHE;
	}
}
