package com.torlelin.device.simulator;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ios.IosSimulatorDevice;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.Simulator;

/**
 * Adds iOS simulators to the device list by serial number and releases them (OS X only; the
 * callers check the platform).
 */
public enum SimulatorReleaser {
	/**
	 * A single enum constant gives one shared instance.
	 */
	INSTANCE;

	/** False when no simulator has this serial number; else it is added under the alias. */
	public boolean addSimulator(String serialNumber, String alias) {
		DeviceManager manager = DeviceManager.getInstance();
		IosSimulatorControl control = manager.getSimulatorControl();
		// With no simulator control, every serial number counts as unknown.
		Simulator simulator = control == null ? null : control.getSimulator(serialNumber);
		if (simulator == null) {
			return false;
		}
		IosSimulatorDevice device = new IosSimulatorDevice(simulator);
		// The name is made from the alias before adding, so the list shows it under that name.
		device.getDeviceInfo().setName(manager.generateDeviceName(device, alias));
		// The result of addDevice is returned as is.
		return manager.addDevice(device);
	}

	/** False when the name is no simulator in the list; else its automation stops (and it leaves the list). */
	public boolean release(String deviceName, boolean removeFromList) {
		DeviceManager manager = DeviceManager.getInstance();
		Device device = manager.findDevice(deviceName);
		// instanceof is false for null too, so unknown names return false.
		if (!(device instanceof IosSimulatorDevice)) {
			return false;
		}
		IosSimulatorControl control = manager.getSimulatorControl();
		if (control != null) {
			// Without simulator control nothing is stopped, but the call still returns true.
			control.stopAutomation(((IosSimulatorDevice) device).getSimulator());
		}
		if (removeFromList) {
			// Without removeFromList the simulator stays listed after release.
			manager.removeDevice(device);
		}
		return true;
	}
}
