/*
 * Adds to the agent command set what testable objects need from the controller: storing and
 * fetching them by ObjectID, the focused device, dump timing values, and session and recording
 * flags.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.image.AgentCommands;

import java.util.Map;

public interface QtpAddinControllerInterface extends AgentCommands {
	ObjectID storeTestable(ObjectID id, AbstractTestableObject objectToStore);

	@Override
	void initCommandParams();

	Map<String, ?> setApplicationTitle(String title);

	ITestable getStoredTestable(ObjectID testableId);

	Device getFocusedDevice();

	long getDumpOverdueTime();

	long getDumpTimeout();

	boolean isActivRunSession();

	boolean recording();
}
