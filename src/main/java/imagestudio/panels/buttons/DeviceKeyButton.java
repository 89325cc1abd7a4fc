package imagestudio.panels.buttons;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.InputActionBuilder;
import com.torlelin.imagestudio.input.events.HardwareKeyEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import org.apache.log4j.Logger;

/**
 * A device window's button for one of the device's hardware keys: pressing and releasing it press
 * and release the key on the device, as device actions.
 */
public class DeviceKeyButton extends JButton {
	private static final Logger _log = Logger.getLogger(DeviceKeyButton.class);
	protected final Device device;
	protected final HardwareKey key;

	public DeviceKeyButton(Device device, HardwareKey key) {
		this.device = device;
		this.key = key;
		// Not focusable, so clicking a key leaves keyboard focus where it was.
		setFocusable(false);
		setToolTipText(key.toString());
		// A mouse listener rather than an action listener, so press and release reach the device
		// as separate events and a key can be held down.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				send(MouseEvent.MOUSE_PRESSED);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				send(MouseEvent.MOUSE_RELEASED);
			}
		});
	}

	public HardwareKey getKey() {
		return key;
	}

	/** Presses and releases the key, as a click of the button does. */
	public void press() {
		send(MouseEvent.MOUSE_PRESSED);
		send(MouseEvent.MOUSE_RELEASED);
	}

	private void send(int id) {
		// A disabled button sends nothing, for mouse clicks and press() alike.
		if (!isEnabled()) {
			return;
		}
		try {
			new InputActionBuilder(device, new HardwareKeyEvent(this, id, key)).execute();
		} catch (Exception e) {
			_log.warn("Failed to send " + key + " to " + device, e);
		}
	}
}
