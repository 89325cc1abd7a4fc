/*
 * Lets callers read and replace the HardwareKey an action carries.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.image.agent.HardwareKey;

public interface AgentHolder {
	public HardwareKey getAgent();

	public void setAgent(HardwareKey agent);

}
