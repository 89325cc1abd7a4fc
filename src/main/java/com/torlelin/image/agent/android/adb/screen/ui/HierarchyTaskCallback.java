/*
 * Completion callback given to dumpWebViews; it repaints the device frame when the dump reports
 * that it has finished.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.CompletionCallback;

class HierarchyTaskCallback implements CompletionCallback {
	@Override
	public void complete() {
		task.owner.frame.repaint();
		
	} // !complete
	
	HierarchyTaskCallback(HierarchyTask aTask) { this.task = aTask; }
	
	final HierarchyTask task;
}
