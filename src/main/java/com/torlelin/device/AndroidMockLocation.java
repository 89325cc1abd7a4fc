/*
 * Fakes the location of an Android device by starting a mock location service with an am
 * startservice shell command that carries an Action string extra. Both methods first allow mock
 * locations, set the providers, pause 500 ms and then send the command. Setting a location adds
 * latitude and longitude extras; clearing sends only the clear action. Any exception is logged and
 * rethrown as an InternalException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.GeoLocation;
import com.torlelin.utils.ThreadWaits;

class AndroidMockLocation implements LocationAwareElement {
   final BaseDevice2 device;

    AndroidMockLocation(BaseDevice2 device) {
        this.device = device;
    }

	@Override
	public void setLocationListener(GeoLocation location) {
		try {
			device.allowMockLocation();
			// Network is turned off and GPS on while a mock location is set; clearLocation turns
			// network back on.
			device.setFeatureEnabled(LocationProvider.NETWORK, false);
			device.setFeatureEnabled(LocationProvider.GPS, true);
			ThreadWaits.sleep(500L);
			// Locale.ROOT makes %f always use a dot, so latitude 32.5 is sent as 32.500000
			// whatever the default locale; both coordinates travel as string extras (--es).
			String cmd = String.format(java.util.Locale.ROOT, "am startservice --user 0 -n com.data.locs/.MockLocationService  --es %s %s --es %s %f --es %s %f",
					"Action", "SetMockLocation",
					"IntentMockLatitude", location.getLatitude(), "IntentMockLongitude",
					location.getLongitude());
			device.runShellCommand(cmd);
		} catch (Exception e) {
			AbstractDevice._log.error("Internal exception: ", e);
			throw new InternalException(e, "Failed to send a mock location ", InternalException.INTERNAL_ERROR);
		}
	}

	@Override
	public void clearLocation() {
		try {
			device.allowMockLocation();
			device.setFeatureEnabled(LocationProvider.NETWORK, true);
			device.setFeatureEnabled(LocationProvider.GPS, true);
			ThreadWaits.sleep(500L);
			String cmd = String.format("am startservice --user 0 -n com.data.locs/.MockLocationService --es %s %s",
					"Action", "ClearMockLocation");
			device.runShellCommand(cmd);
		} catch (Exception e) {
			AbstractDevice._log.error("Internal exception: ", e);
			throw new InternalException(e, "Failed to send clear location ", InternalException.INTERNAL_ERROR);
		}
	}
}
