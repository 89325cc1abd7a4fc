/*
 * Starts a session from the desiredCapabilities map with defaults filled in: builds session data,
 * picks the backend strategy from the capabilities, installs it on the executor, then runs the
 * shared configuration and returns the final capabilities as the result.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.state.SessionData;

import java.util.Map;

public class CreateSession extends SessionConfigurer {
    @Override
    protected void runCommand() {
        try {
            //DesiredCapabilities
            Map<String, Object> params = CapabilityDefaults.withDefaults(getMapParam("desiredCapabilities"));
            SessionData data = new SessionData(params);
            data.setTarget(CapabilityParser.selectBackend(params));
            // The platform has to be installed before configure, because configure runs further
            // commands through the executor against this session.
            executor.setPlatform(data);
            configure(params);
            setResult(params);
        } catch (Exception e) {
            _log.error(String.valueOf(e), e);
            // Any failure, including one during configuration or app launch, is logged and
            // reported only as SESSION_NOT_CREATED.
            throw new STAppiumException(ErrorCode.SESSION_NOT_CREATED);
        }
    }
}
