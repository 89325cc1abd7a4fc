package imagestudio.actions;

import com.torlelin.device.AdbManager;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceManager;

import imagestudio.Dialogs;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Add Device on the Devices tab: lists the available devices (the local adb bridge is started on first use);
 * the chosen one is named (a name that no other device holds), added to the devices and saved with them.
 */
public class AddDeviceAction extends ActionRecorder {

	public AddDeviceAction() {
		super("Add Device", "AddDeviceAction");
		putValue(SMALL_ICON, getIcon("/imagestudio/resources/AddDeviceAction"));
	}

	@Override
	public void performAction(ActionEvent e) {
		// the local adb bridge, started on first use, with its device list
		AdbManager.getInstance().getLocalBridge();
		DeviceManager manager = DeviceManager.getInstance();
		List<BaseDevice2> devices = manager.listAllDevices(true);
		if (devices.isEmpty()) {
			Dialogs.showMessage("No device is available.", "Add Device");
			return;
		}
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			// Labels are "name (serial)". The choice is mapped back by its index in this array.
			names[i] = devices.get(i).getDeviceInfo().getName() + " (" + devices.get(i).getDeviceInfo().getSerialNumber() + ")";
		}
		Object chosen = JOptionPane.showInputDialog(null, "Device:", "Add Device", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		if (chosen == null) {
			return;
		}
		// If two labels are equal, the first such device is taken.
		BaseDevice2 device = devices.get(Arrays.asList(names).indexOf(chosen));
		manager.generateDeviceName(device, device.getDeviceInfo().getName());
		// The devices are saved only when addDevice accepts this one.
		if (manager.addDevice(device)) {
			manager.saveDevices();
		}
	}
}
