package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.MouseRecorder;

import javax.swing.JDialog;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class DeviceScreenDialog extends JDialog implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected MouseRecorder recorder;

	public DeviceScreenDialog(AbstractDevice device, DeviceType deviceType) {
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

	/** Sets the look and feel when the window runs on its own. */
	protected static void initApplication(String[] args) {
		new imagestudio.lnf.StudioLookAndFeel();
	}

	/** Places the window's parts. */
	protected void initLayout() {
		pack();
	}

	/** Wires the window's listeners. */
	protected void registerListeners() {
		PanelRegistry.getInstance().register(this);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowActivated(java.awt.event.WindowEvent e) {
				PanelRegistry.getInstance().setActiveView(DeviceScreenDialog.this);
			}

			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				PanelRegistry.getInstance().unregister(DeviceScreenDialog.this);
			}
		});
	}

	/** Shows the screen model's state. */
	protected void refreshScreenModel() {
		repaint();
	}

	/** Updates the tool bar's buttons. */
	protected void refreshToolBar() {
		repaint();
	}

	/** Called when the screen's resize mode changes. */
	public void onStateChange(Object oldMode, Object newMode) {
		repaint();
	}
}
