/*
 * Gives web inspector access to Safari tabs on an iOS device through the device's remote agent.
 * The constructor opens the agent service and a web inspector connection for the device serial.
 * The client is alive from then until close. Each request method checks the alive flag first and
 * then calls the service with the device serial.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class WebkitClient implements ScreenClientApi {
    private static final Logger _log = Logger.getLogger(WebkitClient.class);
    private DeviceInfo deviceInfo;
    private IosDevicesService iosService;
    private boolean alive = false;

    public WebkitClient(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        openConnection();
    }

    private void openConnection() {
        iosService = null;

        try {
            // The remote agent is "host:port". A malformed value throws and ends in the
            // RuntimeException below, which keeps the original exception as its cause.
            String[] ss = deviceInfo.getRemoteAgent().split(":");
            int agentPort = Integer.parseInt(ss[1]);
            iosService =
                    AgentManagementClientFactory.createIosService(ss[0], agentPort, 30000, deviceInfo.isAgentSecured());
            iosService.createWebinspectorConnection(deviceInfo.getSerialNumber());
        } catch (Exception e) {
            _log.error("could not connect to device on " + deviceInfo.getRemoteAgent(), e);
            if (iosService != null) {
                AgentManagementClientFactory.closeClient(iosService);
            }
            throw new RuntimeException(
                    "Could not connect to device on " + deviceInfo.getRemoteAgent() + ": " + e.getMessage(), e);
        }
        _log.info("Created webkit client for " + deviceInfo.getSerialNumber());
        // Set only after both the service and the web inspector connection were created.
        alive = true;
    }

    @Override
    public void close() {
        // The flag makes close idempotent, so a second call does nothing.
        if (alive) {
            alive = false;
            _log.info("Closing webkit client for " + deviceInfo.getSerialNumber());
            iosService.webinspectorClose(deviceInfo.getSerialNumber());
        }
    }

    @Override
    public Map<Integer, Pair<String, String>> getCacheEntries() {
        checkClosed();
        Map<Integer, String[]> tabs = iosService.webinspectorGetTabs(deviceInfo.getSerialNumber());
        Map<Integer, Pair<String, String>> ret = new HashMap<>();
        for (Map.Entry<Integer, String[]> entry : tabs.entrySet()) {
            String[] value = entry.getValue();
            if (value != null && value.length == 2) {
                ret.put(entry.getKey(), Pair.of(value[0], value[1]));
            }
        }
        return ret;
    }

    @Override
    public void connect(String key, int timeout) {
        checkClosed();
        iosService.webinspectorNavigate(deviceInfo.getSerialNumber(), key);
    }

    @Override
    public synchronized String sendRequest(String command, Integer tab, int timeout) {
        checkClosed();
        if (tab != null) {
            try {
                return iosService.webinspectorRunJs(deviceInfo.getSerialNumber(), command, tab);
            } catch (Exception e) {
                throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
            }
        } else {
            try {
                return iosService.webinspectorRunJs(deviceInfo.getSerialNumber(), command);
            } catch (Exception e) {
                throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
            }
        }
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    /**
     * Makes every request after close fail with a RuntimeException.
     */
    private void checkClosed() {
        if (!alive) {
            throw new RuntimeException("Webkit client was already closed.");
        }
    }
}
