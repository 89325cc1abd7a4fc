/*
 * Lists one CDwindow-N handle per browser tab, numbered from zero by position, without using the
 * tab ids themselves. For example, three tabs give CDwindow-0 to CDwindow-2.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.ArrayList;
import java.util.List;

public class GetWindowHandles extends BaseCommand {


    @Override
    protected void runCommand() {
        try {
            String[] windowList = (String[]) api.getBrowserTabIdList().get("textArray");
            // Driver expects window handles in the format CDwindow-X in which X is the window index
            List<String> convertedWindowHandle = new ArrayList<>();
            for (int i = 0; i < windowList.length; i++) {
                String newHandle = "CDwindow-" + i;
                convertedWindowHandle.add(newHandle);
            }
            setResult(convertedWindowHandle);
        } catch (Exception e) {
            // Any failure, such as a missing tab list, is logged and answered with an empty list
            // instead of propagating.
            _log.error(String.valueOf(e), e);
            setResult(new ArrayList<String>());
        }
    }
}
