package com.torlelin.image.agent.commands.sim;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.CommandResult2;

/**
 * Answers the name of the SIM card loaded in the device (empty when none).
 */
public class GetSimCardCommand extends SimCommand {

	public GetSimCardCommand(CommandResult2 status, int commandId) {
		super(status, commandId);
	}

	@Override
	public void execute() {
		CloudServerSim sim = devices().getSimById(cloudSerial());
		// No loaded SIM still succeeds, with empty text.
		status.setText(sim == null ? "" : sim.getName());
		status.setStatus(true);
	}
}
