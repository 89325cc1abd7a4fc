/*
 * First phase of restarting minicap with a new rotation. It stops the client with a RestartStep as
 * the detach action. When the stop succeeds, it requests ALMOST_STOPPED at the next revision with
 * a RestartCompletion that starts a new client. processHolder is shared between stopClient and
 * RestartStep, which hands it to finishStop.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartTask implements RevisionRunnable {
	final MinicapClient     owner;
	final Orientation rotationRequested;
	final DeviceStateManager scheduler;
	
	RestartTask(MinicapClient outer, Orientation rotation, DeviceStateManager scheduler) {
		this.owner = outer;
		this.rotationRequested = rotation;
		this.scheduler = scheduler;
	}

	@Override
	public void run(int revision) {
		MinicapManager.logStage("Restart 1");
		MutableObject processHolder = new MutableObject();					
		Runnable detacher = new RestartStep(this, processHolder);
		boolean stopped = owner.stopClient(detacher, processHolder);
		if (stopped)
			scheduler.requestTransit(DeviceState.ALMOST_STOPPED, revision+1, owner, new RestartCompletion(this));
		else
			MinicapClient.log.debugLazy(() -> "Restart of minicap of device#" + owner.deviceId + " did not take place");
    }
}
