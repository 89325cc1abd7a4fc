package com.torlelin.device.ios.profile;

/**
 * No provisioning profile can sign the application: none with a wildcard app ID and none whose app
 * ID prefixes its bundle id.
 */
public class NoWildcardAndNonPrefixedProfileAvailable extends RuntimeException {
    public NoWildcardAndNonPrefixedProfileAvailable(String message) {
        super(message);
    }
}
