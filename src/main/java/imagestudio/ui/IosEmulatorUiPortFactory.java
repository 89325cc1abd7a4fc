package imagestudio.ui;

import com.torlelin.device.Device;
import com.torlelin.device.UiPort;
import com.torlelin.device.UiPortFactory;

/**
 * Ports of iOS simulators: the iOS port, for any device the simulator stands for.
 */
public class IosEmulatorUiPortFactory implements UiPortFactory {

	/**
	 * Each call returns a new factory.
	 */
	public static UiPortFactory create() {
		return new IosEmulatorUiPortFactory();
	}

	@Override
	public Class<? extends UiPort> getPortClass() {
		// Matches the class createPort builds, whatever the device is.
		return IosUiPort.class;
	}

	@Override
	public UiPort createPort(Device device) {
		return new IosUiPort(device);
	}
}
