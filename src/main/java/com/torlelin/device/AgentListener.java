/*
 * Callback that receives an agent address and its new connection, or null when the connection
 * failed.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud.AgentConnection;

public interface AgentListener {
    public void onAgentChanged(String agentName, AgentConnection newAgent);
}
