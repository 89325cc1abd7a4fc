package com.torlelin.utils;

/**
 * A signal: one thread waits (with a timeout) until another resumes it. A resume that comes before
 * the wait is kept, so the wait then returns at once; a wait that returns resumed uses it up, so the
 * next wait waits for the next resume.
 */
public class ResumeTarget {
	private boolean resumed;

	public synchronized void resume() {
		resumed = true;
		notifyAll();
	}

	public void signal() {
		resume();
	}

	/** Waits until resumed or the milliseconds have passed; true when resumed. */
	public synchronized boolean waitFor(long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		long left = millis;
		// Loops because wait can wake early or on another thread's notify; recomputing the time
		// left keeps the whole wait within the deadline.
		while (!resumed && left > 0) {
			wait(left);
			left = deadline - System.currentTimeMillis();
		}
		boolean was = resumed;
		// Clearing the flag uses up the resume, so the next wait blocks again.
		resumed = false;
		return was;
	}

	public boolean await(long millis) throws InterruptedException {
		return waitFor(millis);
	}
}
