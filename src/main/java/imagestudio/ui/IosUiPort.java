package imagestudio.ui;

import com.torlelin.device.Device;

/**
 * The UI port of iOS devices.
 */
public class IosUiPort extends DeviceUiPort {

	public IosUiPort(Device device) {
		super(device);
	}
}
