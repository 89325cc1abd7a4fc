package imagestudio.ui;

import com.torlelin.device.Device;

/**
 * The UI port of BlackBerry devices.
 */
public class BlackBerryUiPort extends DeviceUiPort {

	public BlackBerryUiPort(Device device) {
		super(device);
	}
}
