/*
 * Chooses a new UiPortFactory on each call from the device's type: Android, BlackBerry, Windows
 * Phone or iOS. iOS emulators get the IosEmulatorUiPortFactory instead. A null device or type is
 * logged and rejected with UnsupportedOperationException. Any other type gets a
 * FallbackUiPortFactory in legacy mode and an InternalException otherwise.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.agent.InternalException;

import imagestudio.ui.IosEmulatorUiPortFactory;

import org.apache.log4j.Logger;

public class UiPortSelector implements PortFactoryProvider {
	
	private Logger _log = Logger.getLogger(UiPortSelector.class);

	@Override
	public UiPortFactory getFactory(Device device) {
		
		if (null == device || null == device.getDeviceType()) {
			String msg = "Can't create UI port for null device or device without type!";
			_log.error(msg);
			throw new UnsupportedOperationException(msg);
		}
		
		switch (device.getDeviceType()) {
		
		case ANDROID:
			return new AndroidUiPortFactory(this);
		
		case BB:
			return new BlackBerryUiPortFactory(this);
		
		case WP8:
			return new WindowsPhoneUiPortFactory(this);
		
		case IOS_APP:
		// IOS_APP and IOS share this branch.
		case IOS:
			if (device.isEmulator()) {
				return IosEmulatorUiPortFactory.create();
			}
			return new IosUiPortFactory(this);
		
		default:
			
			if (StudioConfig.legacyMode) {
				return new FallbackUiPortFactory(this);
			}
			throw new InternalException(null, "Failed to create UI port - unsupported device: " + device,
					InternalException.INTERNAL_ERROR);
		}
	}
}
