/*
 * Tracks one simulator's lifecycle state in memory, starting at SHUTDOWN. Each mark method moves
 * to its state without checking the current one and logs the change at trace level. isBooted and
 * isShutdown test the current state.
 */
package com.torlelin.ios.simulator;

import org.apache.log4j.Logger;

public class SimulatorStatusTracker {
    private static final Logger log = Logger.getLogger(SimulatorStatusTracker.class);

    private final Simulator simulator;
	private SimulatorState status;

	public SimulatorStatusTracker(Simulator simulator) {
		this.simulator = simulator;
		this.status = SimulatorState.SHUTDOWN;
	}

	public void markBooting() {
		setStatus(SimulatorState.BOOTING);
	}

	public void markBooted() {
		setStatus(SimulatorState.BOOTED);
	}

	public boolean isBooted() {
		return SimulatorState.BOOTED.equals(this.status);
	}

	public void markShutdown() {
		setStatus(SimulatorState.SHUTDOWN);
	}

	public boolean isShutdown() {
		return SimulatorState.SHUTDOWN.equals(this.status);
	}

	public void markShuttingDown() {
		setStatus(SimulatorState.SHUTTING_DOWN);
	}

	public void markUnknown() {
		setStatus(SimulatorState.UNKOWN);
	}

	private void setStatus(SimulatorState status) {
		// Logging before the assignment lets the message show both the old and the new state;
		// marking the same state again still logs.
		logStatusChange(this.status, status);
		this.status = status;
	}

	private void logStatusChange(SimulatorState from, SimulatorState to) {
		log.trace("Simulator " + this.simulator.getSerialNumber() + " status changed from " + from + " to " + to);
	}

	@Override
	public String toString() {
		return simulator.getSerialNumber() + " - status: " + this.status.toString();
	}

}
