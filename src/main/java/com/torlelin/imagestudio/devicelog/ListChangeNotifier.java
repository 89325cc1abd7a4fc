/*
 * Runs on the Swing event thread to report that the oldest rows left the list and the same count
 * of rows arrived at its end.
 */
package com.torlelin.imagestudio.devicelog;

class ListChangeNotifier implements Runnable {
	final BufferListModel model;

	final int changedCount;

	ListChangeNotifier(BufferListModel model, int count) {
		this.model = model;
		this.changedCount = count;
	}

	public void run() {
		model.fireIntervalRemoved(0, changedCount - 1);
		model.fireIntervalAdded(model.owner.bufferSize - changedCount + 1, model.owner.bufferSize);
	}
}
