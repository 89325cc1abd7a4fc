/*
 * Sends each ChromeController call to a remote agent's Android device service, tagged with this
 * device's serial number. The browser is therefore driven through the agent instead of over a
 * local debug connection.
 */
package com.torlelin.device.chrome;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;

import java.util.List;

public class RemoteChromeController implements ChromeController {

    private final String serialNumber;
    private final AndroidDevicesService devicesService;

    public RemoteChromeController(String serialNumber, String agentAddress, boolean sd2, long chromeDebugTimeout) {
        this.serialNumber = serialNumber;
        devicesService = AgentManagementClientFactory.createAndroidService(agentAddress.split(":")[0],
                Integer.parseInt(agentAddress.split(":")[1]), 360000, sd2);
        devicesService.chromeInitClient(serialNumber, true, chromeDebugTimeout);
    }

    @Override
    public void navigate(String url) {
        devicesService.chromeNavigate(serialNumber, url);
    }

    @Override
    public String executeJavaScript(String javascriptCode, long timeout) {
        return devicesService.chromeExecuteJavaScript(serialNumber, javascriptCode, timeout);
    }

    @Override
    public boolean waitForPageToLoad(long timeout) {
        return devicesService.chromeWaitForPageToLoad(serialNumber, timeout);
    }

    @Override
    public void close() {
        // Closing only sends chromeClose for this serial; the service object itself is kept.
        devicesService.chromeClose(serialNumber);
    }

    @Override
    public boolean isCurrentTabActive(int tabId) {
        return devicesService.chromeIsCurrentTabActive(serialNumber, tabId);
    }

    @Override
    public String getActiveTabId() {
        return devicesService.chromeGetActiveTabId(serialNumber);
    }

    @Override
    public List<String> getTabIdList() {
        return devicesService.chromeGetTabIdList(serialNumber);
    }

    @Override
    public boolean switchToTab(String tabId) {
        return devicesService.chromeSwitchToTab(serialNumber, tabId);
    }

}
