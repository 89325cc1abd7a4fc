/*
 * Checks whether the cloud server described by a ServerConfig can be reached. The constructor
 * builds a CloudEvent from the settings. getPrimaryValue connects with the reconnect flag, copies
 * the server's user name back into the config and closes the server in every outcome. Any
 * exception becomes a disconnected status with a general failure.
 */
package com.torlelin.image.agent.cloudrequest;

import com.torlelin.image.agent.cloud2.CloudConnectionStatus;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ConnectionError;
import com.torlelin.image.agent.cloud2.ConnectionState;
import com.torlelin.image.agent.cloud2.ValueSource;
import com.torlelin.imagestudio.ServerConfig;

import org.apache.log4j.Logger;

public class GetConnectivityRequest implements ValueSource {

    private static Logger _log = Logger.getLogger(CloudServerManager.class);

    private CloudEvent server = null;

    private ServerConfig config = null;

    private boolean reconnect;

    public GetConnectivityRequest(ServerConfig config, boolean reconnect) {
        this.config = config;
        this.server = CloudEvent.fromSettings(config);
        this.reconnect = reconnect;
    }

    @Override
    public Object getPrimaryValue() {
        try {
            // The config update runs only after connect returns, so a failed connect leaves the
            // user name in the config unchanged.
            CloudConnectionStatus connectionStatus = server.connect(reconnect);
            if (config != null) {
                config.setUserName(server.getUsername());
            }
            return connectionStatus;
        } catch (Exception e) {
            return new CloudConnectionStatus(ConnectionState.DISCONNECTED, ConnectionError.GENERAL_FAILURE);
        } finally {
            // The close runs on both success and failure; the null check skips it when no
            // CloudEvent was created.
            if (server != null) {
                server.close();
            }
        }
    }

    @Override
    public Object getSecondaryValue() {
        _log.error("Failed to get connectivity info");
        // Uses the disconnected() factory, while the exception path in getPrimaryValue builds a
        // status that carries GENERAL_FAILURE.
        return CloudConnectionStatus.disconnected();
    }

    @Override
    public String toString() {
        return "Get connectivity info request";
    }
}
