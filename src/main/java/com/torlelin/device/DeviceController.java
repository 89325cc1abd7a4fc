package com.torlelin.device;

import com.torlelin.device.chrome.ChromeController;
import com.torlelin.device.instrumentation.android.InstrumentationObserver;
import com.torlelin.image.agent.android.adb.screen.injector.AndroidDeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenOrientation;

import java.util.Map;

/**
 * This interface represents device interface towards implementors (the image
 * controller UI).
 */

public interface DeviceController extends Device {

    /**
     * Gets the version of the device (OS).
     *
     * @return the version
     */
    double getVersion();

    /**
     * Free-form device description; the format is set by the implementor.
     */
    String getDescription();

    /**
     * Gets the screen injector.
     *
     * @return the screen orientation injector.
     */
    ScreenOrientation getScreenInjector();

    /**
     * Gets the server port number.
     *
     * @return the port number
     */
    int getPortNumber();

    /**
     * Gets the device properties.
     *
     * @return the properties as a map.
     */
    Map<String, String> getProperties();

    /**
     * Sets whether dumps are taken without instrumentation (android.native.nonInstrumented).
     *
     * @param nonInstrumented
     *            the flag.
     */
    void setNonInstrumented(boolean nonInstrumented);

    /**
     * Gets whether dumps are taken without instrumentation.
     *
     * @return the flag.
     */
    boolean isNonInstrumented();

    /**
     * Send a command to the device.
     *
     * @param cmd
     *            the native command string
     * @param timeout
     *            the timeout in milliseconds
     * @param observer
     *            the instrumentation observer
     * @return the activity info
     */
    ActivityInfo sendCommand(String cmd, boolean useQuotes, boolean enforceAgent, boolean hold, long timeout,
                             InstrumentationObserver observer);

    /**
     * Controller for the Chrome browser on the device.
     */
    ChromeController getChromeController();

    boolean isReady();

    boolean isAvailable();

    boolean isActive();

    AndroidDeviceInjector getAutomationInjector();

    /**
     * Turns a location provider on or off; AndroidMockLocation switches NETWORK and GPS through
     * this call.
     */
    void setFeatureEnabled(LocationProvider provider, boolean b);

    /**
     * UIAutomator needs Android 4.1.
     */
    boolean supportsUiAutomator();

    /** Frames come from the minicap stream. */
    boolean hasMinicapClient();

    /** Frames come from the UIAutomator screen server. */
    boolean hasUiAutomator();

    /** Frames come from adb (screencap or the frame buffer). */
    boolean hasAdbDevice();

    /** The device's natural orientation is landscape. */
    boolean isSwapped();
}
