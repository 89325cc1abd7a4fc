/*
 * Exposes Controller.waitForElementPosition for a session, passing a new CommandResult2 on each
 * call and returning the located region.
 */
package com.torlelin.image.agent;

import com.torlelin.image.ImageRegion;

public class ElementPositionController extends Controller {
	
	public ElementPositionController(String sid) {
		super(sid);
	}

	public ImageRegion findElementPosition(String sid, String element, 
			int timeoutInSecs, int interval) {
		return super.waitForElementPosition(sid, element, timeoutInSecs, interval, new CommandResult2());
	}
}
