/*
 * Receives device events for one bridge address and hands each one to the AdbManager single-thread
 * executor as a task, so the callbacks return at once and the tasks run one after another. Connect
 * tasks also start a check that runs adb devices and reports unauthorized local devices to the
 * Android listeners.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge.IDeviceChangeListener;
import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDeviceImpl;
import com.torlelin.device.android.DeviceListener;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

class BridgeDeviceListener implements IDeviceChangeListener {
    /**
     * Bridge address the listener was registered for, passed on with connect notices.
     */
    String address;

    BridgeDeviceListener(String address) {
        this.address = address;
    }

    @Override
    public void deviceChanged(final IDevice device, int changeMask) {
        // Any change, whatever the mask, becomes an online check.
        AdbManager.executor.execute(new DeviceOnlineTask(this, device));
    }  

    @Override
    public synchronized void deviceConnected(final IDevice device) {
        AdbManager.executor.execute(new DeviceConnectTask(this, device));
    }

    /**
     * Runs adb with a single argument and returns its full output from memory; the process is
     * destroyed in finally whether reading succeeds or not.
     */
    private synchronized BufferedReader runAdbCommand(final String command) throws IOException {

        Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[] {AppConfiguration.getInstance().getAdbPath(), command});
			// read the whole output before the process is destroyed
			final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			final StringBuilder output = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
			return new BufferedReader(new StringReader(output.toString()));
			
		} finally {
			if(p!=null)
				p.destroy();
		}
    }

    void checkUnauthorizedDevice(final IDevice device) {
        List<Device> devices = DeviceManager.getInstance().getDevices();
        // Stays false when no known Android device has this serial, so unknown devices are not
        // checked.
        boolean isLocal = false;
        for (final Device d: devices) {
            if (!d.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
                continue;
            }
            final String curSerial = d.getDeviceInfo().getSerialNumber();
            if (device.getSerialNumber().equals(curSerial)) {
                isLocal = !d.getDeviceInfo().isRemote();
                break;
            }
        }
        if (isLocal) {
            try {
            	final BufferedReader cmdResult = runAdbCommand("devices");
                String nextLine;
                while ((nextLine = cmdResult.readLine()) != null) {
                    // Any output line whose state is unauthorized triggers a notice for this
                    // device to every Android listener.
                    if (nextLine.split("\t").length > 1 && nextLine.split("\t")[1].equals("unauthorized")) {
                        for (DeviceListener listener : DeviceManager.getInstance().getAndroidListeners()) {
                            AdbManager._log.debug("Unauthorized Android Device connected: " + device.getSerialNumber());
                            listener.deviceUnauthorized(new AndroidDeviceImpl(device));
                        }
                    }
                }
            } catch (Exception e) {
                // Failures running adb are logged at debug level and end the check.
                AdbManager._log.debug("Failed to check adb devices for unauthorized", e);
            }
        }
    }


    @Override
    public void deviceDisconnected(final IDevice device) {
        AdbManager.executor.execute(new DeviceDisconnectTask(this, device));
    }
}
