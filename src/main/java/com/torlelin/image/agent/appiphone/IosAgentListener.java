/*
 * Device-controller contract for the iOS agent. It adds landscape-lock and pause flags, a
 * serial-number setter, web-dump sending and region capture (each with a flag for capturing native
 * content), access to the IosInjector instrumentation, and force-touch support.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.dump.DumpNode;

import java.awt.Rectangle;

public interface IosAgentListener extends ExtendedDeviceController {

	public abstract boolean isLandscapeLocked();

	public abstract void setLandscapeLocked(boolean landscapeLocked);

	public abstract boolean isPaused();

	public abstract void setPaused(boolean pause);

	public abstract void setSerialNumber(String sn);

	public abstract void sendDump(final DumpNode webDump, final String requestId, boolean shouldCaptureNative);

	public abstract void captureRegion(final String filePath, final Rectangle region, final int quadrantDegrees,
			boolean shouldCaptureNative);

	public abstract IosInjector getInstrumentation();

	/** Whether touches go to the device as 3D Touch (force) events. */
	public abstract boolean supportsForceTouch();

}
