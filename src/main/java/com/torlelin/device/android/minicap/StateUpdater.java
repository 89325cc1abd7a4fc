/*
 * Callback that stops a client and moves the device to the requested state. It runs stopClient
 * with a detach step that waits for the stop and records the outcome in successFlag for the
 * caller. On success it requests the target state at the next revision.
 */
package com.torlelin.device.android.minicap;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.MutableObject;

class StateUpdater implements RequestCallback {
	final MinicapClient          owner;
	final AtomicBoolean  successFlag;
	final DeviceState    state;
	final DeviceStateManager listener;
	
	StateUpdater(MinicapClient outer, AtomicBoolean successFlag, DeviceState state, DeviceStateManager listener) {
		this.owner = outer;
		this.successFlag = successFlag;
		this.state = state;
		this.listener = listener;
	}
	
	@Override
	public void process(MinicapClient target, int revision) {				
		MutableObject processHolder = new MutableObject(null);		
		boolean success = target.stopClient(() -> target.waitForStop(processHolder), processHolder);
		successFlag.set(success);
		
		if (success) {
			if (state == DeviceState.ALMOST_STOPPED) {
				// Registered before the transit is requested, so that reaching ALMOST_STOPPED
				// later requests STOPPED one revision on.
				DeviceState.ALMOST_STOPPED.setListener(owner.deviceId, (stateId,rev) -> listener.requestTransit(DeviceState.STOPPED, rev + 1, stateId));
			}
				
			listener.requestTransit(state, revision + 1, target);
		}
	}
}
