/*
 * Lists the MSSB devices for one agent id and returns an empty list when the call throws.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetMssbDevicesRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private String agentId;

    private CloudEvent server;

    public GetMssbDevicesRequest(CloudEvent server, String agentId) {
        this.agentId = agentId;
        this.server = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return server.listMssbDevices(agentId);
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }

    @Override
    public Object getSecondaryValue() {
        // This fallback logs nothing, so a failure reaches callers only as an empty list.
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        return "get list mssb devices for DHM request";
    }

}
