/*
 * Middle phase of a restart, run by stopClient as its detach step. It moves the session's index
 * offset past frames already produced, applies the requested rotation, copies the listeners into
 * the session and finishes the stop with the shared process holder.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartStep implements Runnable {	
	final RestartTask task;
	final MutableObject resultHolder;
	
	RestartStep(RestartTask task, MutableObject resultHolder) {
		this.task = task;
		this.resultHolder = resultHolder;
	}

	@Override
	public void run() {
		MinicapManager.logStage("Restart 2");

		int blocksEarlier   = task.owner.session.indexOffset - 1;
		// Math.max makes the offset grow by at least 1. For example, offset 3 queries
		// currentIndexOffset(2), and if that returns 0 the offset becomes 4.
		int indexOffsetLoop = Math.max(task.owner.currentIndexOffset(blocksEarlier), 1);
		task.owner.session.indexOffset += indexOffsetLoop;
		MinicapManager.logStage("Restart 3");
				
		task.owner.session.setRotation(task.rotationRequested);
		task.owner.session.refreshers = task.owner.snapshotListeners();			
		task.owner.finishStop(resultHolder);
			
		MinicapClient.log.debugLazy(() -> "Restart of minicap of device#" + task.owner.deviceId + " is done");
	}
}
