/*
 * Recorded release of a hardware key. Dispatch forwards the key to the trace's onKeyRelease and
 * turns any exception into false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.InputEvent;

public class ButtonUpAction extends AgentInputAction {
	public ButtonUpAction(Device dev, HardwareKey agent, InputEvent event) {
		super(dev, agent, event);
		type = DeviceActionType.ButtonUp;
	}

	@Override
	public boolean dispatch(Device dev) {
		try {
			return dev.getTrace().onKeyRelease(agent);
		} catch (Exception e) {
			return false;
		}
	}

}
