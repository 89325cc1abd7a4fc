/*
 * Presents a LogBuffer's ring array to Swing as a fixed-size list whose rows start at the oldest
 * slot. Each append becomes either a file write or a deferred event for the registered listeners.
 */
package com.torlelin.imagestudio.devicelog;

import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class BufferListModel implements ListModel {
	final LogBuffer owner;

	Vector listeners;

	BufferListModel(LogBuffer owner) {
		this.owner = owner;
		this.listeners = new Vector();
	}

	final void fireIntervalAdded(int s, int e) {
		for (int i = 0; i < listeners.size(); i++) {
			ListDataListener l = (ListDataListener) listeners.elementAt(i);
			l.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, s, e));
		}
	}

	final void fireIntervalRemoved(int s, int e) {
		for (int i = 0; i < listeners.size(); i++) {
			ListDataListener l = (ListDataListener) listeners.elementAt(i);
			l.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, s, e));
		}
	}

	public void addListDataListener(ListDataListener l) {
		listeners.addElement(l);
	}

	public void removeListDataListener(ListDataListener l) {
		listeners.removeElement(l);
	}

	/**
	 * Row 0 maps to the slot at writeIndex. For example, with bufferSize 5 and writeIndex 3, rows
	 * 0 and 1 read slots 3 and 4, and row 2 wraps to slot 0.
	 */
	public Object getElementAt(int index) {
		// index 0 is the oldest entry of the ring buffer
		if (index < owner.bufferSize - owner.writeIndex) {
			return owner.entries[index + owner.writeIndex];
		}
		return owner.entries[index - owner.bufferSize + owner.writeIndex];
	}

	public int getSize() {
		return owner.bufferSize;
	}

	void update(int count, int writeIndex) {
		if (count == 0 || (listeners.size() == 0 && owner.fileWriter == null)) {
			return;
		}

		// With a file writer attached, only the file is written and no list event fires. Otherwise
		// the events are queued on the Swing event thread.
		if (owner.fileWriter != null) {
			owner.fileWriter.write();
		} else {
			SwingUtilities.invokeLater(new ListChangeNotifier(this, count));
		}
	}

}
