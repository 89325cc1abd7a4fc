/*
 * Singleton progress monitor whose callbacks do nothing and which always reports itself
 * unavailable.
 */
package com.torlelin.utils;

public class NoOpHandler implements ProgressMonitor2 {
	private static NoOpHandler INSTANCE = new NoOpHandler(); 
	public static NoOpHandler getInstance() {
		return INSTANCE;
	} 
	private NoOpHandler() {
		
	}
	
	@Override
	public void onSizeChanged(int width, int height) {
	}

	@Override
	public boolean checkAvailable(int errorESSCodes, String message) {
		return isAvailable();
	}

	@Override
	public void onStatus(int status) {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void dispose() {
		
	}
}
