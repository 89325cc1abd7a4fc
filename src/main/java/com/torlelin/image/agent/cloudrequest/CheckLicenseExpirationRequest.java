/*
 * Wraps the license-expiration query to a cloud server as a ValueSource: getPrimaryValue asks the
 * server, and any exception routes to getSecondaryValue, which logs and returns the
 * cannot-check-license constant.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import org.apache.log4j.Logger;

public class CheckLicenseExpirationRequest implements ValueSource {

    /**
     * Logs under the CloudServerManager category, not this class's own.
     */
    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server;

    public CheckLicenseExpirationRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            // Whatever getLicenseExpiration returns is passed through unchanged; only a thrown
            // exception triggers the fallback.
            return server.getLicenseExpiration();
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to " + toString());
        return CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE;
    }

    @Override
    public String toString() {
        return "Check Licence Expiration request";
    }

}
