/*
 * Sync progress monitor that discards every progress call and never reports cancellation, for sync
 * transfers whose progress nobody tracks.
 */
package com.torlelin.device.android;

import com.android.ddmlib.SyncService.ISyncProgressMonitor;

public class NullSyncProgressMonitor implements ISyncProgressMonitor {
	
	@Override
	public void advance(int work) {
		
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void start(int totalWork) {

	}

	@Override
	public void startSubTask(String name) {

	}

	@Override
	public void stop() {
		
	}

}
