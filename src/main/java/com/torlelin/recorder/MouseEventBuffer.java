/*
 * Collects recorded events as a listener and hands them out in time order. A click also pulls in
 * the screen records queued on its screen state.
 */
package com.torlelin.recorder;

import com.torlelin.logging.Log4jConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MouseEventBuffer implements RecordEventListener {

	private ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();
	private int currentMouseX = -1;
	private int currentMouseY = -1;
	private int screenEventCount = 0;

	public RecordedEvent[] drainEvents() {
		RecordedEvent[] result = events.toArray(new RecordedEvent[0]);
		Arrays.sort(result, new TimeComparator(this));
		events = new ArrayList<RecordedEvent>();
		return result;
	}

	@Override
	public void onRecordEvent(RecordedEvent event) {
		if (event.eventType.equals(RecordEventType.MouseClicked)) {
			// Screen records go into the list ahead of the click itself; drainEvents later sorts
			// everything by time.
			RecordedEvent[] screens = event.screenState.drainRecords();
			screenEventCount += screens.length;
			Log4jConfigurator.getLogger(getClass()).debug("#### ADD DATA #### Current screen count: " + screenEventCount + " Data: " + screens.length);
			Collections.addAll(events, screens);
		}
		// A -1 coordinate is filled in from the last known one. For example, (-1, 40) after (10,
		// 20) becomes (10, 40).
		if (event.x != -1) {
			currentMouseX = event.x;
		} else {
			event.x = currentMouseX;
		}
		if (event.y != -1) {
			currentMouseY = event.y;
		} else {
			event.y = currentMouseY;
		}
		events.add(event);
	}
	
}
