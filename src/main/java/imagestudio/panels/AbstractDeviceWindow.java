package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.MouseRecorder;

import imagestudio.actions.ActionRecorder;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class AbstractDeviceWindow extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected final WindowRecorder windowRecorder = new WindowRecorder(this);
	public final DeviceScreenPanel screenPanel;
	public PropertiesDialog propertiesDialog;
	protected DeviceKeyDispatcher keyDispatcher;
	protected final JToggleButton manualModeButton;
	/** Whether the screen sits in a scroll pane (large screens). */
	protected boolean scrollable;

	public AbstractDeviceWindow(AbstractDevice device, DeviceType deviceType) {
		this.device = device;
		this.deviceType = deviceType;
		screenPanel = new DeviceScreenPanel(this, device, deviceType);
		manualModeButton = new JToggleButton(ActionRecorder.loadIcon("/imagestudio/resources/ico_manual_menu"));
		manualModeButton.setToolTipText("Manual mode");
	}

	/** Leaves object spy: the properties dialog closes. */
	public void stopSpy() {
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
	public MouseRecorder getKeyRecorder() {
		return windowRecorder.getRecorder();
	}

	@Override
	public WindowRecorder getWindowRecorder() {
		return windowRecorder;
	}

	@Override
	public DeviceScreenPanel getSurface() {
		return screenPanel;
	}

	@Override
	public void bindDevice(Device device) {
		this.device = (AbstractDevice) device;
		setTitle(device == null ? "" : device.getDeviceInfo().getName());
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
	}

	/** An event of the device's connection. */
	public void onEvent(Object source, Object value) {
	}
}
