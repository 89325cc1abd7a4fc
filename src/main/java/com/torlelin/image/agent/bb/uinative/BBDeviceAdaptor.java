/*
 * Sends command strings to a device and exposes its parsed response.
 */
package com.torlelin.image.agent.bb.uinative;

import java.io.IOException;

public interface BBDeviceAdaptor {
	public abstract String execute(String command) throws IOException;
	
	public BBResponse getResponse();
}
