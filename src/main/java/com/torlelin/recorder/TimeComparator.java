/*
 * Orders RecordedEvent objects by ascending time, using the time difference cast to int;
 * MouseEventBuffer sorts drained events with it.
 */
package com.torlelin.recorder;

import java.util.Comparator;

class TimeComparator implements Comparator {

	TimeComparator(MouseEventBuffer parent) {
		this.owner = parent;
	}

	final MouseEventBuffer owner;

	public int compareTimes(RecordedEvent e1, RecordedEvent e2) {
		return (int) (e1.time - e2.time);
	}

	public int compare(Object a, Object b) {
		return compareTimes((RecordedEvent) a, (RecordedEvent) b);
	}
}
