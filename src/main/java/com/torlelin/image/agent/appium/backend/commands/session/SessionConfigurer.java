/*
 * Applies session capabilities once the platform is installed: project directory, command timeout,
 * reporting, agent properties, orientation and network profile, then launches the app.
 * Orientation, network profile and launch go through executor commands rather than direct API
 * calls. Optional steps log their failures and go on, but a failed launch propagates to the
 * creating command.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.capabilities.ReportOptions;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

public abstract class SessionConfigurer extends BaseCommand {
    protected void configure(Map<String, Object> params) {
        CapabilityParser.getProjectBaseDirectory(params)
                .ifPresent(api::setProjectBaseDirectory);

        CapabilityParser.getNewCommandTimeoutMillis(params)
                .ifPresent(api::setDefaultTimeout2);

        Optional<ReportOptions> ro = CapabilityParser.getReportOptions(params);
        if (ro.isPresent()) {
            ReportOptions value = ro.get();
            api.setReporter(value.format, value.directory, value.testName);
        } else {
            api.setShowReport(false);
            api.setShowPassImageInReport(false);
            api.setSpeed("FAST");
        }

        Map<String, String> options = CapabilityParser.getAgentSettings(params);
        options.forEach((key, value) -> {
            // Each property is set on its own, so a bad key is logged and the rest still apply.
            try {
                api.setProperty(key, value);
            } catch (Exception e) {
                _log.error(String.valueOf(e), e);
            }
        });

        CapabilityParser.getOrientation(params).ifPresent(value -> {
            try {
                executor.createCommand(
                        WebDriverCommand.SET_SCREEN_ORIENTATION,
                        ImmutableMap.of("orientation", value)
                ).execute();
            } catch (Exception e) {
                _log.error(String.valueOf(e), e);
            }
        });

        // Failure is logged rather than thrown, so an empty or unknown profile, which
        // SetNetworkProfile rejects, does not abort session creation.
        CapabilityParser.getNvProfile(params).ifPresent(profileName -> {
            try {
                executor.createCommand(
                        WebDriverCommand.SET_NETWORK_CONDITIONS,
                        ImmutableMap.of("profileName", profileName)
                ).execute();
            } catch (Exception e) {
                _log.error(String.valueOf(e), e);
            }
        });

        // Launch comes last and sits outside any try, so a launch failure propagates and the
        // creating command reports SESSION_NOT_CREATED.
        executor.createCommand(WebDriverCommand.LAUNCH_APP).execute();
    }
}
