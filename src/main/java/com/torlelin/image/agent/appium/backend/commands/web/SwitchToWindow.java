/*
 * Switches the browser to the tab named by a CDwindow-N handle, using the same sorted-index
 * numbering that the window handle commands produce.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.NoSuchWindowException;

public class SwitchToWindow extends BaseCommand {

    @Override
    protected void runCommand() {
        String windowHandle = getStringParam("name");

        String[] tabIds = (String[]) api.getBrowserTabIdList().get("textArray");
        Arrays.sort(tabIds);

        // Handle CDwindow-X refers to the X-th tab id in sorted order
        List<String> convertedWindowHandle = new ArrayList<>();
        for (int i = 0; i < tabIds.length; i++) {
            String newHandle = "CDwindow-" + i;
            convertedWindowHandle.add(newHandle);
        }

        // Only handles in the generated list are accepted, so anything out of range or differently
        // shaped raises NoSuchWindowException before any parsing. For example, CDwindow-1 with
        // tabs [b, a] sorts to [a, b] and switches to b.
        if (convertedWindowHandle.contains(windowHandle)) {
            String windowId = tabIds[Integer.parseInt(parseWindowIndex(windowHandle))];
            api.switchToBrowserTab(windowId);
        } else {
            throw new NoSuchWindowException(windowHandle + " doesn't exists");
        }

    }

    /**
     * Strips the fixed prefix, leaving the index digits; callers pass only handles already matched
     * against the generated list.
     */
    private static String parseWindowIndex(String windowHandle) {
        return windowHandle.substring("CDwindow-".length());
    }
}
