/*
 * Grouped action for a double home press, built from recorded inputs whose first element supplies
 * the key and the device.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.util.ArrayList;

public class DoubleHomeAction extends MultiAtomicAction {
	HardwareKey agent = null;
    Device device;

	public DoubleHomeAction(ArrayList<InputAction> inputsList) {
		super(inputsList);
		type = DeviceActionType.DoubleHome;
                if(inputsList != null && inputsList.get(0) !=null){
		agent = ((AgentInputAction) inputsList.get(0)).getAgent();
                
                }
                device=(inputsList.get(0)).getDevice();
	}

	

	/**
	 * Performing it returns the device's isCompatibleWith answer for the stored key, the same
	 * check ButtonClickAction uses for multi-clicks.
	 */
	@Override
	protected boolean performAction() {
		return resolveDevice().isCompatibleWith(agent);


	}
}
