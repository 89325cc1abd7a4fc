/*
 * Listener that MinicapClient.awaitScreen registers temporarily; it puts a delivered index into
 * its queue once the index reaches the requested minimum.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

import java.util.Queue;

class NewScreenWaiter implements ScreenDrawListener {

	final int minIndex;
	final Queue queue;
	final MinicapClient owner;

	NewScreenWaiter(MinicapClient owner, int minIndex, Queue futureQueue) {
		this.owner = owner;
		this.minIndex = minIndex;
		queue = futureQueue;
	}

	@Override
	public void onScreenDraw(int index, ScreenDraw frame) {
		// Lower indexes are ignored, and offer never blocks, so an index that does not fit is
		// dropped.
		if (minIndex <= index) {
			queue.offer(index);
		}
	}

	@Override
	public void onDrawReset() {
		MinicapClient.LOG.debugLazy(() -> "I've suddenly terminated (device#" + owner.deviceId + ')');
	}

	@Override
	public String toString() {
		return "new-screen-waiter";
	}

}
