package imagestudio.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.image.agent.wp.WPScreenDialog;

/**
 * The UI port of Windows Phone devices.
 */
public class WindowsPhoneUiPort extends DeviceUiPort {

	public WindowsPhoneUiPort(Device device) {
		super(device);
	}

	/** The Windows Phone window. */
	@Override
	protected ControlWindow createWindow() {
		// Assumes an AbstractDevice; any other Device throws ClassCastException on first opening.
		return new WPScreenDialog((AbstractDevice) device);
	}
}
