/*
 * Waits for an asynchronous kill of minicap processes and logs how it ended. The future's result
 * is cast to an AtomicReference. A value still held in it is read as a process that survived the
 * kill and is logged as a warning.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

class ProcessKillCheck implements Runnable {
	final MinicapClient owner;
	final Duration            timeout;
	final Future     future;
	
	ProcessKillCheck(MinicapClient outer, Duration timeout, Future task) {
		this.owner = outer;
		this.timeout = timeout;
		this.future = task;
	}

	@Override
	public void run() {
		// The wait is extended past the kill task's own timeout so that a task using its whole
		// time limit is not cut off.
		Duration waiting = timeout.extendedBy(50);
		try {
			AtomicReference<?> result = (AtomicReference<?>) future.get(waiting.toMillis(), TimeUnit.MILLISECONDS);
			// A null result, or an empty reference, counts as a successful kill and logs nothing.
			if (result != null && result.get() != null)
				MinicapClient.log.warnLazy(() -> "Killing some running process(-es) of minicap on device#" + owner.deviceId + " seems to have failed");
		}
		catch(InterruptedException e) {
			MinicapClient.log.debugLazy(() -> "Killing running processes of minicap on device#" + owner.deviceId + " has been interrupted", e);
		}
		catch(ExecutionException e) {
			MinicapClient.log.debugLazy(() -> "Killing running processes of minicap on device#" + owner.deviceId + " seems to have failed", e);
		}
		catch(TimeoutException e) {
			// On timeout the future is not cancelled; only this debug message records it.
			MinicapClient.log.debugLazy(() -> "Killing running processes of minicap on device#" + owner.deviceId + " has not finished even during " + waiting, e);
		}			
	}	
}
