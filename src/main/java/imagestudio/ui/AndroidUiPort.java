package imagestudio.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.image.agent.android.adb.screen.ui.DumpToolBar;

/**
 * The UI port of Android devices.
 */
public class AndroidUiPort extends DeviceUiPort {

	public AndroidUiPort(Device device) {
		super(device);
	}

	/** The Android window: screen, dump, zoom, capture and record tools, and the device's keys. */
	@Override
	protected ControlWindow createWindow() {
		// Assumes an AbstractDevice; any other Device throws ClassCastException when the window is
		// first opened.
		return new DumpToolBar((AbstractDevice) device);
	}
}
