package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.recorder.MouseRecorder;

/**
 * A window or panel that shows one device's screen and takes its keys.
 */
public interface DeviceWindow {

	AbstractDevice getDevice();

	boolean isActive();

	MouseRecorder getKeyRecorder();
}
