/*
 * Opens help for the "XPath Feature" topic on any click: the offline help normally, or the online
 * help with the extra "AS" argument when tmOnlyMode is on.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.model.ProjectManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class XPathFeatureMouseAdapter extends MouseAdapter {
    final PropertiesDialog dialog;

    XPathFeatureMouseAdapter(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(final MouseEvent mouseEvent) {
        if (!StudioConfig.tmOnlyMode) {
            ProjectManager.getInstance().openOfflineHelp("XPath Feature");
        }
        else {
            ProjectManager.getInstance().openOnlineHelp("XPath Feature", "AS");
        }
    }
}
