/*
 * Groups recorded button inputs into one click action. Its kind depends on how many inputs there
 * are and how long they span, and performing it returns the device's answer for the stored key.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InternalException;

import java.util.ArrayList;

public class ButtonClickAction extends MultiAtomicAction implements
		AgentHolder {
	HardwareKey agent = null;

	public ButtonClickAction(ArrayList<InputAction> inputsList) {
		super(inputsList);
		// The first input must be an AgentInputAction, and its key stands for the whole group.
		agent = ((AgentInputAction) inputsList.get(0)).getAgent();
		// More than two inputs (e.g. four) make a multi-click. Otherwise a span over 700 ms, e.g.
		// 900 ms from first to last event, makes a long click.
		if (inputsList.size() > 2)
			type = DeviceActionType.ButtonMultiClick;
		else if (getDuration() > 700)
			type = DeviceActionType.LongButtonClick;
		else
			type = DeviceActionType.ButtonClick;
	}

	public HardwareKey getAgent() {
		return agent;
	}

	public void setAgent(HardwareKey agent) {
		this.agent = agent;
	}

	@Override
	public boolean performAction() {
		// Each type asks the device a different question about the same key; any other type
		// throws.
		switch (type) {
		case ButtonClick:
			return resolveDevice().isSameDeviceInfo(agent);
		case ButtonMultiClick:
			return resolveDevice().isCompatibleWith(agent);


		case LongButtonClick:
			return resolveDevice().canUse(agent);
		default:
			throw new InternalException(null, "Invalid type Argument: " + type,
					InternalException.INTERNAL_ERROR);
		}

	}
}
