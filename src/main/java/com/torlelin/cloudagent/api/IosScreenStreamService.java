package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface IosScreenStreamService {

    InputStream startScreenStream(String serialNumber, String sessionID);

    void stopScreenStream(String serialNumber, String streamId);
}
