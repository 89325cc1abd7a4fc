/*
 * Repaints the device window once the web dump worker reports completion, reaching the window
 * through the spy thread and action.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.CompletionCallback;

class  SpyCompletionCallback implements CompletionCallback {
    final SpyProcessThread owner;

     SpyCompletionCallback(SpyProcessThread owner) {
		this.owner=owner;	
    }

	@Override
	public void complete() {
		owner.owner.owner.repaint();
		
	}
}
