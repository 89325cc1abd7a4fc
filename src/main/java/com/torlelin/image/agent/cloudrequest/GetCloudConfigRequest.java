/*
 * Reads the cloud server configuration and falls back to an empty map when the call throws.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class GetCloudConfigRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server;

    public GetCloudConfigRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return server.getCloudServerConfiguration();
        } catch (Exception e) {
            // This path returns an empty map directly and logs nothing; only a direct
            // getSecondaryValue call writes the error.
            return new HashMap<>();
        }
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to " + toString());
        return new HashMap<>();
    }

    @Override
    public String toString() {
        return "Get Cloud Server Configuration request";
    }

}
