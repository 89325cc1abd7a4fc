/*
 * Maps the current browser tab id to a CDwindow-N handle, where N is its position in the sorted
 * tab id list.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;

public class GetCurrentWindowHandle extends BaseCommand {

    @Override
    protected void runCommand() {

        String[] tabIds = (String[]) api.getBrowserTabIdList().get("textArray");
        Arrays.sort(tabIds);

        String currentTabId = (String) api.getCurrentBrowserTabId().get("text");

        // An empty string is returned when the current tab id is not in the list.
        String handle = "";
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i].equals(currentTabId)) {
                handle = "CDwindow-" + i;
                break;
            }
        }
        setResult(handle);
    }
}
