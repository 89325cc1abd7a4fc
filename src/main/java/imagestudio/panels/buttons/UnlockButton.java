package imagestudio.panels.buttons;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

/**
 * The unlock button of a device window.
 */
public class UnlockButton extends DeviceKeyButton {

	public UnlockButton(Device device, HardwareKey key) {
		super(device, key);
		// Replaces the key's text, which the superclass set as the tooltip.
		setToolTipText("Unlock");
	}
}
