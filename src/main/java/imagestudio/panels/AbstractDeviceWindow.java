package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.MouseRecorder;

import javax.swing.JFrame;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class AbstractDeviceWindow extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected MouseRecorder recorder;

	public AbstractDeviceWindow(AbstractDevice device, DeviceType deviceType) {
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
