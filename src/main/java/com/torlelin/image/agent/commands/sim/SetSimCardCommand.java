package com.torlelin.image.agent.commands.sim;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud2.CloudEvent;

/**
 * Loads the named SIM card of the device's cloud agent into the device.
 */
public class SetSimCardCommand extends SimCommand {
	private final String simCardName;

	public SetSimCardCommand(CommandResult2 status, String simCardName, int commandId) {
		super(status, commandId);
		this.simCardName = simCardName;
	}

	@Override
	public void execute() {
		String serial = cloudSerial();
		CloudServerSim sim = devices().getSim(serial, simCardName);
		// An unknown name fails as user input before anything is loaded.
		if (sim == null) {
			throw new InternalException(null, "SIM card '" + simCardName + "' was not found", InternalException.USER_INPUT_ERROR);
		}
		// Loaded through the current user's cloud event, by device serial.
		CloudEvent.getForCurrentUser().loadSimToDevice(serial, sim);
		status.setStatus(true);
	}
}
