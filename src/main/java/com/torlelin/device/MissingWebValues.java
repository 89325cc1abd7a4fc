/*
 * Collects values for dump stubs that arrive from fetch threads while the dump is being parsed,
 * pairing each stub id with the holder placed in the rebuilt dump. Each id is counted as ready
 * once both the parsed stub and its fetched value are known. A counter of pending fetches,
 * together with a ResumeTarget, lets the parser wait for completion, and progress is scaled onto
 * 0..2^30.
 */
package com.torlelin.device;

import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.ResumeTarget;
import com.torlelin.utils.StringHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class MissingWebValues {
	private static final int MaxProgressBound = 1 << 30;

	private Map<Integer, StringHolder> stubs = new HashMap<Integer, StringHolder>();
	private ProgressMonitor2 progress;
	private int nStubsReady = 0;
	private int nWereNotStubs = -1;
	private int nMaxKnowId = 0;
	private AtomicInteger nThreadsUnready = new AtomicInteger(0);
	private ResumeTarget resumeTarget = new ResumeTarget();
	private boolean progressUpdateable = true;

	MissingWebValues(final ProgressMonitor2 progress) {
		this.progress = progress;
		if (progress != null) {
			progress.setRange(0, MaxProgressBound);
		}
	}

	void incFetchingThreads() {
		nThreadsUnready.incrementAndGet();
	}

	void decFetchingThreads() {
		if (nThreadsUnready.decrementAndGet() <= 0) {
			resumeTarget.signal();
		}
	}

	/**
	 * Waits again as long as each period brings newly ready stubs, and returns once no fetches are
	 * pending. A whole period of millis without any new stub ends the wait with an error log.
	 */
	void waitUntilEverythingReady(long millis) {
		try {
			int nReadyBeforeWait;
			do {
				nReadyBeforeWait = getCurrentlyReadyStubsNumber();
				resumeTarget.await(millis);
				if (nThreadsUnready.get() <= 0) {
					return;
				}
			} while (getCurrentlyReadyStubsNumber() > nReadyBeforeWait);
			HybridWebElement.log.error("No chunk has been retrieved for the latest " + millis + "ms.");
		} catch (InterruptedException e) {
			HybridWebElement.log.error("Interrupt exception occurred: ", e);
		}
	}

	synchronized void addStub(int stubId, StringHolder val) {
		if (stubs.containsKey(stubId)) {
			val.set(stubs.get(stubId).toString());
			incUnrolledReady();
		} else {
			stubs.put(stubId, val);
		}
		introduceId(stubId);
	}

	synchronized void setStubValue(int stubId, String val) {
		if (stubs.containsKey(stubId)) {
			incUnrolledReady();
		} else {
			stubs.put(stubId, new StringHolder());
		}

		stubs.get(stubId).set(val);
	}

	public synchronized void removeStub(String stubId) {
		if (stubs.containsKey(Double.valueOf(stubId).intValue())) {
			stubs.remove(Double.valueOf(stubId).intValue());
		}
	}

	synchronized void setProgressUpdatePaused(boolean paused) {
		if ((progressUpdateable = !paused)) {
			updateProgress();
		}
	}

	private void introduceId(int id) {
		boolean doUpdadeProgress = false;
		if (id < nWereNotStubs || nWereNotStubs < 0) {
			nWereNotStubs = id;
			doUpdadeProgress = true;
		}
		if (id - 1 > nMaxKnowId) {
			nMaxKnowId = id - 1;
			doUpdadeProgress = true;
		}
		if (doUpdadeProgress) {
			updateProgress();
		}
	}

	private void incUnrolledReady() {
		++nStubsReady;
		updateProgress();
	}

	private synchronized int getCurrentlyReadyStubsNumber() {
		return nStubsReady;
	}

	/**
	 * The ids below the lowest seen id count as already done. For ids seen from 3 to 11,
	 * nWereNotStubs is 3 and nMaxKnowId is 10, so step is 107374182. With 2 stubs ready, progress
	 * is 5*step = 536870910.
	 */
	private void updateProgress() {
		if (progress != null && progressUpdateable && nMaxKnowId > 0) {
			int nReady = nStubsReady + Math.max(nWereNotStubs, 0);
			if (nMaxKnowId >= nReady) {
				int step = MaxProgressBound / nMaxKnowId;
				progress.setProgress(nReady * step);
			}
		}
	}
}
