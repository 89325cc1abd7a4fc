package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.MouseRecorder;

import javax.swing.JFrame;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class AbstractScreenFrame extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected MouseRecorder recorder;

	public AbstractScreenFrame(AbstractDevice device, DeviceType deviceType) {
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

	/** Places the window's parts; called after initialize. */
	protected void buildLayout() {
		pack();
	}

	/** Wires the window's listeners; called last. */
	protected void initListeners() {
		PanelRegistry.getInstance().register(this);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowActivated(java.awt.event.WindowEvent e) {
				PanelRegistry.getInstance().setActiveView(AbstractScreenFrame.this);
			}

			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				PanelRegistry.getInstance().unregister(AbstractScreenFrame.this);
			}
		});
	}

	/** Repaints the device's screen. */
	protected void refreshScreen() {
		repaint();
	}
}
