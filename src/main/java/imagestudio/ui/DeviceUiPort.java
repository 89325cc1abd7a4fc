package imagestudio.ui;

import com.torlelin.device.ControlWindow;
import com.torlelin.device.Device;
import com.torlelin.device.UiPort;

/**
 * The studio's side of a device: the window (ControlWindow) that shows it. Opening shows and raises
 * the window; releasing the screen closes it.
 */
public class DeviceUiPort implements UiPort {
	protected final Device device;
	private ControlWindow frame;
	private boolean wasVisible;

	public DeviceUiPort(Device device) {
		this.device = device;
	}

	/** Hides the window while the displays change. */
	@Override
	public void preDisplayMonitors() {
		if (frame != null) {
			wasVisible = frame.isVisible();
			frame.setVisible(false);
		}
	}

	/** Shows the window again if it was showing before the displays changed. */
	@Override
	public void postDisplayMonitors() {
		if (frame != null && wasVisible) {
			frame.setVisible(true);
		}
	}

	@Override
	public ControlWindow getUiFrame() {
		return frame;
	}

	@Override
	public void setUiFrame(ControlWindow frame) {
		this.frame = frame;
	}

	/** Shows and raises the device's window; false when the device has none yet. */
	@Override
	public boolean startOpening() {
		if (frame == null) {
			return false;
		}
		frame.setVisible(true);
		frame.toFront();
		return true;
	}

	/** Binds the window to the device. */
	@Override
	public void initScreen() {
		if (frame != null) {
			frame.bindDevice(device);
		}
	}

	@Override
	public void releaseScreen() {
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}
}
