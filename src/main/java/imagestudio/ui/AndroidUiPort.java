package imagestudio.ui;

import com.torlelin.device.Device;

/**
 * The UI port of Android devices.
 */
public class AndroidUiPort extends DeviceUiPort {

	public AndroidUiPort(Device device) {
		super(device);
	}
}
