/*
 * Creates a session like CreateSession, but first settles the automation name from the device's
 * major OS version and then picks the backend by whether UI automation is selected.
 * setAutomationName edits the capabilities map in place, so it must run before isUiAutomation
 * reads that map. Errors anywhere are logged and reported as SESSION_NOT_CREATED.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.AppiumOption;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;
import com.torlelin.image.agent.appium.backend.state.SessionData;

import java.util.Map;

public class CreateSessionWithAutomation extends SessionConfigurer {

    @Override
    protected void runCommand() {
        try {
            //DesiredCapabilities
            Map<String, Object> params = CapabilityDefaults.withDefaults(getMapParam("desiredCapabilities"));
            setAutomationName(params);
            boolean uiAutomation = CapabilityParser.isUiAutomation(params);
            BaseStrategy strategy = CapabilityParser.selectBackendFor(params, uiAutomation);
            SessionData data = new SessionData(params);
            data.setTarget(strategy);
            executor.setPlatform(data);
            configure(params);
            setResult(params);
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            throw new STAppiumException(ErrorCode.SESSION_NOT_CREATED);
        }
    }

    public int getMajorVersion() {
        try {
            String version = (String) api.getDeviceProperty("device.version").get("text");
            // Keeps the part before the first dot, e.g. '8.4.1' gives 8.
            return Integer.parseInt(version.split("\\.")[0].trim());
        } catch (Exception e) {
            // A missing property, null text or non-numeric text all yield -1, which
            // setAutomationName treats as an unknown version.
            return -1;
        }
    }

    private static boolean isKnownAutomation(String value) {
        return "UIAutomation".equalsIgnoreCase(value) ||
               "XCUITest".equalsIgnoreCase(value);
    }

    public void setAutomationName(Map<String, Object> params) {
        int targetVersion = getMajorVersion();
        // A known version below 9 forces UIAutomation, e.g. 8; -1 or 0 skips this branch and 9 or
        // higher falls through.
        if (targetVersion > 0 && targetVersion < 9) {
            params.put(AppiumOption.AUTOMATION_NAME.key, "UIAutomation");
        } else if (!isKnownAutomation(CapabilityParser.getAutomationName(params))) {
            params.put(AppiumOption.AUTOMATION_NAME.key, "XCUITest");
        }
    }
}
