/*
 * Asks a cloud server for the current user; both failure paths yield null, so callers must handle
 * a null result.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import org.apache.log4j.Logger;

public class GetUserInfoRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    CloudEvent server;

    public GetUserInfoRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return server.getCurrentUser();
        } catch (Exception e) {
            // An exception returns null without logging; only a direct getSecondaryValue call
            // writes the error.
            return null;
        }
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to get user info");
        return null;
    }

    @Override
    public String toString() {
        return "Get User Info request";
    }
}
