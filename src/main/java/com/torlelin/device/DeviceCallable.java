/*
 * Wraps a BaseDevice2 so skipChromeFirstRun can be submitted as a Callable returning its result.
 */
package com.torlelin.device;

import java.util.concurrent.Callable;

class DeviceCallable implements Callable<Boolean> {
	
	final BaseDevice2 target;
	
	DeviceCallable(BaseDevice2 target){
		this.target = target;
	}
	@Override
	public  Boolean call() {
		return target.skipChromeFirstRun();
	}
}
