/*
 * One-shot thread, started on each connect, that asks the device for its instrumentation version,
 * application state and orientation. Each request is guarded separately, so one failure is logged
 * and the others still run.
 */
package com.torlelin.image.agent.appiphone;

class DeviceInfoQueryThread extends Thread {
	final InstrumentationReader reader;

	DeviceInfoQueryThread(InstrumentationReader reader) {
		this.reader = reader;
	}

	public void run() {
		try {
			reader.connection.requestInstrumentationVersion();
		} catch (Exception e) {
			reader._log.warn("Could not get instrumentation version from device", e);
		}
		try {
			reader.connection.requestMonitorApplicationState();
		} catch (Exception e) {
			reader._log.warn("Could not get application state from device", e);
		}
		try {
			reader.connection.getOrientationValue();
		} catch (Exception e) {
			reader._log.warn("Could not get orientation from device", e);
		}
	}

}
