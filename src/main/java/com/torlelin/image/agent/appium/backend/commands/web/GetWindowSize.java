/*
 * Reads the device screen size property, expected in the form WIDTHxHEIGHT such as "1080x1920",
 * and returns it as a width and height map.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.google.common.collect.ImmutableMap;

public class GetWindowSize extends BaseCommand {

    @Override
    protected void runCommand() {
        try {
            String[] dimension = api.getDeviceProperty("device.screensize").get("text").toString().split("x");
            int width = Integer.parseInt(dimension[0]);
            int height = Integer.parseInt(dimension[1]);
            ImmutableMap<String, Integer> windowSize = ImmutableMap.of("width", width, "height", height);
            setResult(windowSize);
        } catch (NumberFormatException e) {
            // Non-numeric parts yield a zero-sized window; other failures, such as a value with no
            // x, still propagate.
            setResult(ImmutableMap.of("width", 0, "height", 0));
        }
    }
}
