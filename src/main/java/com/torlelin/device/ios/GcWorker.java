/*
 * Loop behind GarbageCollectionScheduler: it waits up to one second for a threshold, collects only
 * when free memory is below it, then clears gcScheduled under the monitor so new requests are
 * accepted.
 */
package com.torlelin.device.ios;

import java.util.concurrent.TimeUnit;

class GcWorker extends Thread {
	/**
	 * The scheduler passes itself as both, so the running flag, the queue and the gcScheduled
	 * monitor all belong to one object.
	 */
	final GarbageCollectionScheduler scheduler;
	final GarbageCollectionScheduler monitor;

	GcWorker(GarbageCollectionScheduler scheduler, GarbageCollectionScheduler monitor) {
		this.scheduler = scheduler;
		this.monitor = monitor;
	}
	
	@Override
	public void run() {
		scheduler.workerRunning.set(true);
		try {
			while (true) {		
				try {
					// A timeout gives null, which skips collection but still clears the flag.
					Long minFreeMemory =  scheduler.pendingRequests.poll(1, TimeUnit.SECONDS);
					// A threshold of 0 or less never triggers gc; 50000000 triggers it only when
					// freeMemory reports fewer bytes.
					if (minFreeMemory != null && minFreeMemory > 0) {
						if (Runtime.getRuntime().freeMemory() < minFreeMemory) {
							System.gc();
						}
					}
					synchronized (monitor) {
						monitor.gcScheduled = false;
					}
				} catch (InterruptedException e) {
					synchronized (monitor) {
						monitor.gcScheduled = false;
					}
				}
			}
		} finally {
			scheduler.workerRunning.set(false);				
		}
	}
}
