/*
 * Sends a file path to the device's simulated capture; failures are logged and reported to the
 * user, and the action then returns false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.utils.Reporter;

import java.nio.file.Paths;

public class SimulateCaptureAction extends DeviceActionBase{
	
	private String filePath;
	
	public SimulateCaptureAction(Device resolvedDevice, String filePath) {
		super(resolvedDevice);
		type = DeviceActionType.SimulateCapture;
		this.filePath = filePath;
	}

	@Override
	protected boolean performAction() {
		try{
			getDevice().simulateCapture(filePath);
			return true;
		}
		catch(Exception e){
			_log.warn("Failed to send " + filePath + " to the device.", e);
			Reporter.getDelegate().reportError("Failed to simulate capture. " + e.getMessage(), "Simulate Capture");
			return false;
		}
	}

	@Override
	public String describe() {
		// Shows only the file name, e.g. "Simulate Capture:  shot.png" for the path dir/shot.png.
		return "Simulate Capture:  " + Paths.get(filePath).getFileName().toString();
	}

}
