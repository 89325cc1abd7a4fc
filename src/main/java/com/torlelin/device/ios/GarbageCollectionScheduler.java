/*
 * Runs System.gc on a low-priority daemon thread, one outstanding request at a time, so callers
 * never wait for collection. scheduleGc starts a GcWorker when none reports running, queues the
 * free-memory threshold and sets gcScheduled. While the flag is set, further requests are dropped;
 * the worker clears it after each poll.
 */
package com.torlelin.device.ios;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A singleton scheduler (with worker thread) for gc.
 */
class GarbageCollectionScheduler {
	private static GarbageCollectionScheduler instance = null;

	public static synchronized GarbageCollectionScheduler getInstance() {
		if (instance == null) {
			instance = new GarbageCollectionScheduler();
		}
		return instance;
	}

	/**
	 * Read and written only under this object's monitor, here and in GcWorker.
	 */
	boolean gcScheduled = false;
	AtomicBoolean workerRunning = new AtomicBoolean(false);
	/**
	 * Capacity one matches the single request gcScheduled lets through; put would block if one
	 * were still queued.
	 */
	final BlockingQueue<Long> pendingRequests = new ArrayBlockingQueue<Long>(1);
	
	private GarbageCollectionScheduler() {}
	
	public synchronized void scheduleGc(long minFreeMemory) {
		if (gcScheduled) {
			return;
		}
		try {
			if (!workerRunning.get()) {
				final Thread thread = new GcWorker(this, this);
				thread.setName("GarbageCollector");
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.setDaemon(true);
				thread.start();
			}
			pendingRequests.put(minFreeMemory);
			gcScheduled = true;
		} catch (InterruptedException e) {
		}
	}
}
