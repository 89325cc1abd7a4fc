package imagestudio.panels.buttons;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

/**
 * A hardware key button of an iOS device window.
 */
public class HardwareKeyButton extends DeviceKeyButton {

	/**
	 * Behaves exactly as DeviceKeyButton; the tooltip stays the key's text.
	 */
	public HardwareKeyButton(Device device, HardwareKey key) {
		super(device, key);
	}
}
