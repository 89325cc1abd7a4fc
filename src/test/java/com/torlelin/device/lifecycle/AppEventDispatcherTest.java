/*
 * Checks that a listener added to the shared AppEventDispatcher.INSTANCE hears both opened and
 * closed events, and hears nothing once it has been removed.
 */
package com.torlelin.device.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppEventDispatcherTest {

	@Test
	void anAddedListenerHearsOpenAndCloseUntilRemoved() {
		List<String> heard = new ArrayList<>();
		AppEventListener listener = new AppEventListener() {
			@Override
			public void onAppOpened(AppEvent event) {
				heard.add("opened " + event.bundleId);
			}

			@Override
			public void onAppClosed(AppEvent event) {
				heard.add("closed " + event.bundleId);
			}
		};
		AppEventDispatcher.INSTANCE.addListener(listener);
		AppEventDispatcher.INSTANCE.notifyOpened(new AppEvent("com.example.demo", "dev1", AppState.FOREGROUND, 12));
		// A close event is sent with null for its state and its last value; the listener reads
		// only bundleId.
		AppEventDispatcher.INSTANCE.notifyClosed(new AppEvent("com.example.demo", "dev1", null, null));
		AppEventDispatcher.INSTANCE.removeListener(listener);
		// Sent after the removal, so "opened com.example.other" must not appear in heard.
		AppEventDispatcher.INSTANCE.notifyOpened(new AppEvent("com.example.other", "dev1", AppState.FOREGROUND, 13));
		assertEquals(List.of("opened com.example.demo", "closed com.example.demo"), heard);
	}
}
