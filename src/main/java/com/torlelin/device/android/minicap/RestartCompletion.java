/*
 * Last phase of a restart, run when the ALMOST_STOPPED transition fires. It asks the session's
 * parent to start a new client for the same device, reporter, timing and session. If none is
 * returned, it requests STOPPED at the next revision.
 */
package com.torlelin.device.android.minicap;

class RestartCompletion implements RevisionRunnable {
	final RestartTask task;
	
	RestartCompletion(RestartTask task) {
		this.task = task;
	}
	
	@Override
	public void run(int revision) {
		MinicapClient.log.debugLazy(() -> "Will be restarting minicap of #" + task.owner.deviceId + " for orientation=" + task.rotationRequested);
		DeviceController currentState = task.owner.session.parent.startClient(task.owner.deviceId, task.owner.reporter, task.owner.timing, task.owner.session.iDevice, task.owner.session);							
		if (currentState == null) 
			task.scheduler.requestTransit(DeviceState.STOPPED, revision + 1, task.owner);
	}
}
