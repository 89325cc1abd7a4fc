package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.MouseRecorder;

import javax.swing.JFrame;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class BaseDevicePanel extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected MouseRecorder recorder;

	public BaseDevicePanel(AbstractDevice device, DeviceType deviceType) {
		this.device = device;
		this.deviceType = deviceType;
	}

	@Override
	public AbstractDevice getDevice() {
		return device;
	}

	@Override
	public MouseRecorder getKeyRecorder() {
		return recorder;
	}

	/** Builds the window's parts. */
	public void initialize() {
	}

	/** Creates the window's components; called after initialize. */
	protected void initComponents() {
	}

	/** Places the components. */
	protected void layoutComponents() {
		pack();
	}

	/** Wires the window's listeners; called last. */
	protected void initListeners() {
		PanelRegistry.getInstance().register(this);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowActivated(java.awt.event.WindowEvent e) {
				PanelRegistry.getInstance().setActiveView(BaseDevicePanel.this);
			}

			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				PanelRegistry.getInstance().unregister(BaseDevicePanel.this);
			}
		});
	}

	/** Adds the platform's items to the tool bar. */
	protected void addToolBarItems() {
	}

	/** Binds the window to a new session of its device. */
	public void setContext(Object session, Object device) {
		if (device instanceof AbstractDevice) {
			this.device = (AbstractDevice) device;
		}
	}
}
