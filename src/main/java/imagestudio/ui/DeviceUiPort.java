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
	/**
	 * Remembered so that a window the user had hidden stays hidden after the displays change.
	 */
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

	/**
	 * Shows and raises the device's window, creating the platform's window the first time. True when
	 * the window was there already; false when it was just created (the device connects next).
	 */
	@Override
	public boolean startOpening() {
		// The first call creates the window and returns false; later calls return true. If
		// createWindow gives null, nothing is shown and the result is false.
		boolean existed = frame != null;
		if (!existed) {
			frame = createWindow();
			if (frame == null) {
				return false;
			}
		}
		frame.setVisible(true);
		frame.toFront();
		return existed;
	}

	/** The platform's window for the device; the base port has none. */
	protected ControlWindow createWindow() {
		return null;
	}

	/** Binds the window to the device. */
	@Override
	public void initScreen() {
		if (frame != null) {
			// Does nothing until a window exists.
			frame.bindDevice(device);
		}
	}

	@Override
	public void releaseScreen() {
		if (frame != null) {
			frame.dispose();
			// Cleared so the next startOpening creates a fresh window.
			frame = null;
		}
	}
}
