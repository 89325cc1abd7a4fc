/*
 * Fetches every SIM card a cloud server reports for one agent through CloudEvent; on any exception
 * getSecondaryValue logs a message naming the agent id and returns an empty list.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ValueSource;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class GetAgentSimCardsRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent cloudServerEvent;

    private String agentId;

    public GetAgentSimCardsRequest(CloudEvent server, String agentId) {
        this.agentId = agentId;
        this.cloudServerEvent = server;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            return cloudServerEvent.getAllSimCardForAgent(agentId);
        } catch (Exception e) {
            return getSecondaryValue();
        }
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to " + toString());
        return new ArrayList<>();
    }

    @Override
    public String toString() {
        // Includes the agent id so that the failure log built from toString identifies the agent.
        return "get available sim card for agent " + agentId + " request";
    }

}
