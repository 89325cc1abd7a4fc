/*
 * Fetches the NV profiles from a cloud server, logging and returning an empty list when the call
 * throws.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetNvProfilesRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    CloudEvent server;

    public GetNvProfilesRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return server.getNVProfiles();
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }

    @Override
    public Object getSecondaryValue() {
        // The log text is fixed here instead of being built from toString.
        _log.error("Failed to get NV profiles");
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "Get NV profiles request";
    }

}
