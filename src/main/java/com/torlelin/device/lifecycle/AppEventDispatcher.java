/*
 * Single shared dispatcher that passes app open and close events to registered listeners in
 * registration order. The copy-on-write list lets listeners be added or removed during a
 * notification; each loop sees the list as it was when the loop began. A listener that throws is
 * logged at warn level, and the remaining listeners still receive the event.
 */
package com.torlelin.device.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public enum AppEventDispatcher {
	
	INSTANCE;
	
	private static Logger _log = Logger.getLogger(AppEventDispatcher.class);
	
	private List<AppEventListener> listeners = new CopyOnWriteArrayList<AppEventListener>();
	
	public void addListener(AppEventListener listener){
		// Duplicates are kept, so a listener added twice is notified twice.
		listeners.add(listener);
	}
	
	public void removeListener(AppEventListener listener){
		// Removes one occurrence; a listener that was never added is ignored.
		listeners.remove(listener);
	}
	
	public void notifyOpened(AppEvent event){
		
		for (AppEventListener listener : listeners){
			try {
				listener.onAppOpened(event);
			} catch (Exception e) {
				_log.warn(e);
			}
		}
	}
	
	public void notifyClosed(AppEvent event){
		
		for (AppEventListener listener : listeners){
			try {
				listener.onAppClosed(event);
			} catch (Exception e) {
				_log.warn(e);
			}
		}
		
	}
}
