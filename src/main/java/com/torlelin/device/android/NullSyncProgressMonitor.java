package com.torlelin.device.android;

import com.android.ddmlib.SyncService.ISyncProgressMonitor;

/**
 * A sync monitor that reports nothing and never cancels.
 */
public class NullSyncProgressMonitor implements ISyncProgressMonitor {
	
	@Override
	public void advance(int arg0) {
		
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void start(int arg0) {

	}

	@Override
	public void startSubTask(String arg0) {

	}

	@Override
	public void stop() {
		
	}

}
