package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceEntry;
import com.torlelin.device.ios.profile.devportal.api.AccountResolver;
import com.torlelin.device.ios.profile.devportal.api.Credentials;
import com.torlelin.device.ios.profile.devportal.clients.PortalClient;

import java.util.List;

import xign.client.entity.profile.ADPProfile;

/**
 * Registers the devices with the team and downloads the team's wildcard provisioning profile.
 */
public class ProfileCreator extends DevPortalManager {

    public ProfileCreator(AccountResolver resolver) {
        super(resolver);
    }

    public ADPProfile createProfile(Credentials credentials, List<DeviceEntry> devices) {
        PortalClient client = connect(credentials);
        // A null device list skips registration; the profile is still downloaded.
        if (devices != null) {
            for (DeviceEntry device : devices) {
                // Only devices the team lacks are added, so repeated calls add none twice.
                client.addDeviceIfMissing(device, resolver);
            }
        }
        // The wildcard app ID is found or created first, because the profile is downloaded for it.
        return client.downloadProfile(client.findOrAddWildCardAppId());
    }
}
