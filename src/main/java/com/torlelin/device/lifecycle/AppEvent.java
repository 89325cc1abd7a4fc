/*
 * Immutable record of an app's state on a device: bundle id, device id, state, and a process id
 * that may be null. The constructor rejects a null or blank bundle or device id with an
 * InternalException before assigning anything. state and processId are not checked.
 */
package com.torlelin.device.lifecycle;

import com.torlelin.image.agent.InternalException;

public class AppEvent {

	public final String bundleId;
	public final String deviceId;
	public final AppState state;
	public final Integer processId;
	
	public AppEvent(String bundleId,String deviceId,AppState state,Integer processId){
		
		validate(bundleId, "bundleId");
		validate(deviceId, "deviceId");
		
		this.bundleId = bundleId;
		this.deviceId = deviceId;
		this.state = state;
		this.processId = processId;
	}
	
	
	private void validate(String value,String name){
		
		if (value == null){
			throw new InternalException(null, name + " is null",
					InternalException.INTERNAL_ERROR);	
		}
		
		// The value is trimmed first, so a whitespace-only value such as "  " counts as empty.
		if (value.trim().isEmpty()){
			throw new InternalException(null, name + " is empty",
					InternalException.INTERNAL_ERROR);	
		}
	}
}
