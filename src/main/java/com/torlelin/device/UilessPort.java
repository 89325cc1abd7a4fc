/*
 * UiPort with no user interface. The display monitor hooks and startOpening throw
 * InternalException (OPERATION_FAILURE), and getUiFrame returns null. Screen init and release do
 * nothing.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class UilessPort implements UiPort {

	@Override
	public void preDisplayMonitors() {
		unsupported("preDisplayMonitors");
	}

	@Override
	public void postDisplayMonitors() {
		unsupported("postDisplayMonitors");
	}

	@Override
	public ControlWindow getUiFrame() {
		return null;
	}

	@Override
	public void setUiFrame(ControlWindow frame) {
		// Clearing the frame with null is allowed; setting a real frame throws.
		if (null != frame) {
			unsupported("setUiFrame");
		}
	}

	@Override
	public boolean startOpening() {
		unsupported("startOpeningIfIsNot");
		return false;
	}

	private void unsupported(String operation) {
		throw new InternalException(null, operation + "() is not supported in UilessPort",
				InternalException.OPERATION_FAILURE);
	}

	@Override
	public void releaseScreen() {
	}

	@Override
	public void initScreen() {
	}

}
