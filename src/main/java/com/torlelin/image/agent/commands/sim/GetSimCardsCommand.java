package com.torlelin.image.agent.commands.sim;

import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.image.agent.CommandResult2;

import java.util.List;

/**
 * Lists the names of the SIM cards of the device (activeOnly), or of all SIM cards its cloud agent holds.
 */
public class GetSimCardsCommand extends SimCommand {
	private final boolean activeOnly;

	public GetSimCardsCommand(CommandResult2 status, boolean activeOnly, int commandId) {
		super(status, commandId);
		this.activeOnly = activeOnly;
	}

	@Override
	public void execute() {
		String serial = cloudSerial();
		// activeOnly lists the device's own SIMs; otherwise every SIM held for this serial.
		List<CloudServerSim> sims = activeOnly ? devices().getSimsOfDevice(serial) : devices().getSims(serial);
		// A null list gives no names rather than an error.
		String[] names = sims == null ? new String[0] : sims.stream().map(CloudServerSim::getName).toArray(String[]::new);
		status.setLines(names);
		// The same names are set both as lines and as newline-joined text.
		status.setText(String.join("\n", names));
		status.setStatus(true);
	}
}
