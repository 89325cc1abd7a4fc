package imagestudio.ui;

import com.torlelin.device.Device;

/**
 * The UI port of Windows Phone devices.
 */
public class WindowsPhoneUiPort extends DeviceUiPort {

	public WindowsPhoneUiPort(Device device) {
		super(device);
	}
}
