package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.imagestudio.model.DeviceType;

import javax.swing.JFrame;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class DeviceScreenFrame extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected final WindowRecorder windowRecorder = new WindowRecorder(this);
	/**
	 * Final, and created in the constructor, so it exists before initialize or any subclass code
	 * runs.
	 */
	public final DeviceScreenPanel screenPanel;
	public PropertiesDialog propertiesDialog;
	/** The status line (the command running on the device); the window puts it in its layout. */
	public final StatusBar statusBar = new StatusBar();

	public DeviceScreenFrame(AbstractDevice device, DeviceType deviceType) {
		this.device = device;
		this.deviceType = deviceType;
		screenPanel = new DeviceScreenPanel(this, device, deviceType);
	}

	/** Leaves object spy: the properties dialog closes. */
	public void stopObjectSpy() {
		// The null check lets this be called repeatedly, and when spy was never opened.
		if (propertiesDialog != null) {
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

	/** Builds the window's parts. */
	public void initialize() {
	}

	@Override
	public void bindDevice(Device device) {
		this.device = (AbstractDevice) device;
		// Re-registering also makes this window the active view.
		onDeviceChanged();
	}

	/** Called when the window is bound to another device or session. */
	protected void onDeviceChanged() {
		setTitle(DeviceWindows.titleOf(device));
		// The registry skips windows it already holds, so calling this again does not duplicate
		// it.
		PanelRegistry.getInstance().register(this);
	}

	protected void refreshScreen() {
		repaint();
	}

	public void setStatusMessage(String message) {
		statusBar.setMessage(message);
	}

	/** An event of the device's connection. */
	public void onEvent(Object source, Object value) {
	}
}
