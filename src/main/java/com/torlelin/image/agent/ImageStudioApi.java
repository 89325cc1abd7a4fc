/*
 * Separates the agent from the studio application by gathering the UI, reporting and settings
 * operations it calls into one interface, which ImageStudioBridge implements on top of the
 * studio's singletons.
 */
package com.torlelin.image.agent;

import com.torlelin.image.DeviceDriver;
import com.torlelin.imagestudio.loglevel.LogLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public interface ImageStudioApi {
    BufferedImage captureScreenshot(DeviceDriver deviceDriver);

    void report(String source, String message, LogLevel logLevel);

    int getScriptCommandCount();

    void onReportGenerated();

    String updateExternalTool(File file, String value);

    String[] promptConfiguration();

    void exit();

    boolean focusExistingWindow(String t, String descriptor);

    Map<String,String> loadSettings(String log, String arguments, boolean debug);
}
