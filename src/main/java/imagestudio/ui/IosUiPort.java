package imagestudio.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.image.agent.appiphone.IPhoneDevicePanel;
import com.torlelin.image.agent.iphone.IPhoneDeviceWindow;
import com.torlelin.image.agent.iphone.IosDevice;

/**
 * The UI port of iOS devices.
 */
public class IosUiPort extends DeviceUiPort {

	public IosUiPort(Device device) {
		super(device);
	}

	/** The iOS window; a jailbroken device (the older agent) has its own. */
	@Override
	protected ControlWindow createWindow() {
		// An IosDevice gets IPhoneDeviceWindow; any other device gets IPhoneDevicePanel. Both
		// casts assume an AbstractDevice.
		if (device instanceof IosDevice) {
			return new IPhoneDeviceWindow((AbstractDevice) device);
		}
		return new IPhoneDevicePanel((AbstractDevice) device);
	}
}
