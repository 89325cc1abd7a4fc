package imagestudio.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.image.agent.blackberry.BlackberryScreenFrame;

/**
 * The UI port of BlackBerry devices.
 */
public class BlackBerryUiPort extends DeviceUiPort {

	public BlackBerryUiPort(Device device) {
		super(device);
	}

	/** The BlackBerry window. */
	@Override
	protected ControlWindow createWindow() {
		// Assumes an AbstractDevice; any other Device throws ClassCastException on first opening.
		return new BlackberryScreenFrame((AbstractDevice) device);
	}
}
