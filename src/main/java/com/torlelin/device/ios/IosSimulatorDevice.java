package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appiphone.IosDevice;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector;
import com.torlelin.ios.simulator.Simulator;

/**
 * An iOS simulator, driven as the app device; the emulator flag makes the automation go to the
 * simulator's local XCTest port.
 */
public class IosSimulatorDevice extends IosDevice {
	private final Simulator simulator;

	public IosSimulatorDevice(Simulator simulator) {
		// The simulator's serial number becomes the device serial; the host is "usb" as for a
		// cabled device.
		super(new DeviceInfo(simulator.name, simulator.getSerialNumber(), DeviceType.IOS_APP).withEmulator(true).withHost("usb"));
		setVersion(simulator.version);
		this.simulator = simulator;
	}

	public Simulator getSimulator() {
		return simulator;
	}

	/** The simulator's own agent connection: its XCTest agent and screen on this machine. */
	@Override
	protected IosInjector createInjector(boolean supportSwitching, boolean recoveryEnabled) {
		// Both flags are ignored here; the injector always gets false as its third argument.
		return new IosSimulatorInjector(this, simulator, false);
	}
}
