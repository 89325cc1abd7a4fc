package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * A service of a cloud agent, called over HTTP invoker (see AgentManagementClientFactory).
 */
public interface AndroidMinicapService {

    InputStream createScreenStream(String serialNumber, int quality, int timeMillisBetweenFrames, int number);

    int getDeviceServingPort(String serialNumber);

    void setScreenQuality(String serialNumber, int quality);

    /**
     * A gap of 100 ms between frames means ten frames per second.
     */
    void setScreenRefreshRate(String serialNumber, int timeMillisBetweenFrames);

    void startScreenConnection(String serialNumber, int quality, int timeMillisBetweenFrames, int number);

    void stopScreenConnection(String serialNumber);
}
