/*
 * Requests all applications from a cloud server; a failure is logged through getSecondaryValue and
 * replaced by an empty list.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetAllAppsRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server;

    public GetAllAppsRequest(CloudEvent server) {
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return server.getAllApplications();
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }

    @Override
    public Object getSecondaryValue() {
        // The message is built from toString, so it reads "Failed to get all cloud applications
        // request".
        _log.error("Failed to " + this.toString());
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "get all cloud applications request";
    }
}
