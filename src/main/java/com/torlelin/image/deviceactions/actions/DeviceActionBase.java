/*
 * Supplies defaults for device actions: no second image, no dump and zero duration, leaving
 * describe() to each subclass.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpNode;

import java.awt.image.BufferedImage;

public abstract class DeviceActionBase extends DeviceAction {

	DeviceActionBase(Device resolvedDevice){
		super(resolvedDevice);
	}

	@Override
	public BufferedImage getImage2() {
		return null;
	}

	@Override
	public DeviceActionType getType() {
		return super.getType();
	}
	
	@Override
	public DumpNode getDump() {
		return null;
	}
		
	/**
	 * Runs only when the inherited waitForPrevious flag is set.
	 */
	@Override
	protected boolean shouldExecute() {
		return waitForPrevious;
	}
	
	public int getDuration(){
		return 0;
	}
	public abstract String describe();
}
