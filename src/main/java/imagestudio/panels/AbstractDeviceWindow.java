package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.imagestudio.model.DeviceType;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class AbstractDeviceWindow extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	/**
	 * Built before the constructor body runs: device and deviceType are still null when it
	 * receives this.
	 */
	protected final WindowRecorder windowRecorder = new WindowRecorder(this);
	public final DeviceScreenPanel screenPanel;
	public PropertiesDialog propertiesDialog;
	protected DeviceKeyDispatcher keyDispatcher;
	protected final JToggleButton manualModeButton;
	/** The status line (the command running on the device); the window puts it in its layout. */
	public final StatusBar statusBar = new StatusBar();
	/** Whether the screen sits in a scroll pane (large screens). */
	protected boolean scrollable;

	public AbstractDeviceWindow(AbstractDevice device, DeviceType deviceType) {
		this.device = device;
		this.deviceType = deviceType;
		// Made at construction, so getSurface is non-null from the start.
		screenPanel = new DeviceScreenPanel(this, device, deviceType);
		manualModeButton = DeviceWindows.manualModeButton(this);
	}

	/** Leaves object spy: the properties dialog closes. */
	public void stopSpy() {
		if (propertiesDialog != null) {
			// Cleared after closing, so a second call does nothing.
			propertiesDialog.dispose();
			propertiesDialog = null;
		}
	}

	@Override
	public AbstractDevice getDevice() {
		return device;
	}

	@Override
	public WindowRecorder getWindowRecorder() {
		return windowRecorder;
	}

	@Override
	public DeviceScreenPanel getSurface() {
		return screenPanel;
	}

	/** Attaches the device; a window that is a frame or reader listener then gets its screen. */
	@Override
	public void bindDevice(Device device) {
		// Throws ClassCastException unless the device is an AbstractDevice.
		this.device = (AbstractDevice) device;
		setTitle(DeviceWindows.titleOf(device));
		DeviceWindows.listenToScreen(this);
	}

	@Override
	public void dispose() {
		// Stops screen updates for the device held now, before the frame's resources are released.
		ScreenListenerRegistry.INSTANCE.removeListener(device, this);
		super.dispose();
	}

	/** Builds the window's parts. */
	public void initialize() {
	}

	protected void refresh() {
		repaint();
	}

	/** Whether the screen is shown upside down. */
	public void setReversed(boolean reversed) {
	}

	public void setStatusMessage(String message) {
		statusBar.setMessage(message);
	}

	/** An event of the device's connection. */
	public void onEvent(Object source, Object value) {
	}
}
