/*
 * Base for single input actions that carry a HardwareKey alongside the device and input event.
 * Grouped actions such as ButtonClickAction read the key through AgentHolder.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.InputEvent;

public abstract class AgentInputAction extends InputAction implements
		AgentHolder {
	protected HardwareKey agent;
	AgentInputAction(Device dev, HardwareKey agent, InputEvent event) {
		super(dev, event);
		this.agent = agent;
	}
	
	public HardwareKey getAgent() {
		return agent;
	}

	public void setAgent(HardwareKey agent) {
		this.agent = agent;
	}

}
