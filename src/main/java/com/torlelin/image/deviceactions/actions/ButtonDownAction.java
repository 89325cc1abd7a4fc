/*
 * Recorded press of a hardware key. Dispatching forwards the key to the device trace's onKeyPress,
 * and any exception becomes a false result.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.InputEvent;

public class ButtonDownAction extends AgentInputAction {
	public ButtonDownAction(Device dev, HardwareKey agent, InputEvent event) {
		super(dev, agent, event);
		type = DeviceActionType.ButtonDown;
	}

	@Override
	public boolean dispatch(Device dev) {
		try {
			return dev.getTrace().onKeyPress(agent);
		} catch (Exception e) {
			return false;
		}
	}

}
