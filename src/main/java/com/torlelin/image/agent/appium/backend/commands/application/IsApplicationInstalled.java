/*
 * Reports whether the bundleId parameter matches any entry in the device's installed-application
 * list, trimming surrounding whitespace from each entry before comparing.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;

public class IsApplicationInstalled extends BaseCommand {

    @Override
    protected void runCommand() {
        String[] apps = (String[]) api.getInstalledApplications().get("textArray");
        // A missing or empty list answers false without reading the bundleId parameter.
        if (apps == null || apps.length == 0) {
            setResult(false);
            return;
        }
        String appToFind = getStringParam("bundleId");
        setResult(Arrays.stream(apps).anyMatch(app -> app.trim().equals(appToFind)));
    }
}
