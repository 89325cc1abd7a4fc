/*
 * Implements ImageStudioApi by forwarding each call to a studio singleton: the application frame,
 * event recorder, script model and builder, settings loader or ADB bridge. Most methods are single
 * forwards, while the screenshot, configuration prompt and exit methods also drive the UI.
 */
package com.torlelin.image.agent;

import com.torlelin.image.DeviceDriver;
import com.torlelin.imagestudio.loglevel.LogLevel;
import com.torlelin.lcmt.AdbBridge;

import imagestudio.StudioEnvironment;
import imagestudio.actions.DeviceActions;
import imagestudio.actions.ExitAction;
import imagestudio.app.controller.ApplicationController;
import imagestudio.app.settings.SettingsLoader;
import imagestudio.report.events.log.EventRecorder;
import imagestudio.scriptbuilder.ScriptBuilder2;
import imagestudio.scriptbuilder.ScriptModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

public class ImageStudioBridge implements ImageStudioApi {
    @Override
    public BufferedImage captureScreenshot(DeviceDriver deviceDriver) {
        DeviceActions.openDevice(deviceDriver.toString(), null, false);
        ApplicationController.getInstance().getFrame().refreshView();
        return ScreenCapture.capture(StudioEnvironment.getInstance());
    }

    @Override
    public void report(String source, String message, LogLevel logLevel) {
        // Prefixes the message with its source: source "adb" and message "ready" are recorded as
        // "adb: ready".
        EventRecorder.record(source + ": " + message, null, logLevel);
    }

    @Override
    public int getScriptCommandCount() {
        return ScriptModel.getInstance().getCommandCount();
    }

    @Override
    public void onReportGenerated() {
        ScriptBuilder2.getInstance().refresh();
    }

    @Override
    public String updateExternalTool(File file, String value) {
        return AdbBridge.runFromProperties(file, value);
    }

    @Override
    public String[] promptConfiguration() {
        // Values are read only after setVisible returns; a cancelled dialog raises a
        // USER_INPUT_ERROR instead.
        ConfigurationDialog dialog = new ConfigurationDialog(ApplicationController.getInstance().getFrame());
        dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
        dialog.setVisible(true);
        if (dialog.isCancelled()) {
            throw new InternalException(null, "Configuration dialog was cancelled", InternalException.USER_INPUT_ERROR);
        }
        return dialog.getValues();
    }

    @Override
    public void exit() {
        // Sets the exiting flag before starting the thread that performs the exit.
        ExitAction.getInstance().setExiting(true);
        new ExitThread(this).start();
    }

    @Override
    public boolean focusExistingWindow(String i18nTitle, String descriptor) {
        StudioEnvironment environment = StudioEnvironment.getInstance();
        // Only when the environment and frame exist and focusWindow succeeds is the frame raised
        // and refreshed and true returned.
        if (environment != null && ApplicationController.getInstance().getFrame() != null && environment.focusWindow(i18nTitle, descriptor)) {
            ApplicationController.getInstance().getFrame().toFront();
            ApplicationController.getInstance().getFrame().refreshView();
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String> loadSettings(String i18nTitle, String descriptor, boolean b) {
        return SettingsLoader.load(i18nTitle, descriptor, b);
    }
}
