/*
 * Lists the Appium capability options. Each one pairs the capability key string with two flags for
 * Android and iOS support, the Java type its value is expected to have, and a default value. The
 * constructor only stores these five values in public final fields.
 */
package com.torlelin.image.agent.appium;

import java.util.concurrent.TimeUnit;

public enum AppiumOption {

    AUTO_WEBVIEW("autoWebview", true, true, Boolean.class, false),
    APP("app", true, true, String.class, null),
    NO_RESET("noReset", true, true, Boolean.class, false),
    FULL_RESET("fullReset", true, true, Boolean.class, false),
    INSTRUMENT_APP("instrumentApp", true, true, Boolean.class, false),
    PROJECT_NAME("projectName", true, true, String.class, ""),
    /**
     * The default is two minutes expressed in milliseconds, which is 120000.
     */
    WAIT_FOR_DEVICE_TIMEOUT_MILLIS("waitForDeviceTimeout", true, true, Long.class, TimeUnit.MINUTES.toMillis(2)),
    /**
     * The default is four hours expressed in minutes, which is 240.
     */
    RESERVATION_DURATION_MINUTES("reservationDuration", true, true, Long.class, TimeUnit.HOURS.toMinutes(4)),
    PROJECT_BASE_DIRECTORY("projectBaseDirectory", true, true, String.class, null),
    /**
     * The value type is declared as String, and there is no default.
     */
    NEW_COMMAND_TIMEOUT_SECONDS("newCommandTimeout", true, true, String.class, null),
    REPORT_FORMAT("reportFormat", true, true, String.class, "xml"),
    REPORT_DIRECTORY("reportDirectory", true, true, String.class, "reports"),
    TEST_NAME("testName", true, true, String.class, "Untitled"),
    DONT_GO_HOME_ON_QUIT("dontGoHomeOnQuit", true, true, Boolean.class, false),
    ORIENTATION("orientation", true, true, String.class, null),
    NV_PROFILE("nvProfile", true, true, String.class, null),
    DONT_STOP_APP_ON_RESET("dontStopAppOnReset", true, true, Boolean.class, false),
    BROWSER_NAME("browserName", true, true, String.class, null),
    AUTOMATION_NAME("automationName", true, true, String.class, null),
    /**
     * This option and APP_ACTIVITY are marked as supported on Android only.
     */
    APP_PACKAGE("appPackage", true, false, String.class, null),
    APP_ACTIVITY("appActivity", true, false, String.class, null),
    /**
     * This option is marked as supported on iOS only.
     */
    BUNDLE_ID("bundleId", false, true, String.class, null),
    ENABLE_CLIENT_LOG("enableClientLog", true, true, Boolean.class, false);

    public final String key;
    public final boolean androidSupported;
    public final boolean iosSupported;
    /**
     * This is the Java type the option's value is expected to have.
     */
    public final Class<?> clazz;
    /**
     * A null default means the option has no default value.
     */
    public final Object defaultValue;

    AppiumOption(String key, boolean androidSupported, boolean iosSupported, Class<?> clazz, Object defaultValue) {
        this.key = key;
        this.androidSupported = androidSupported;
        this.iosSupported = iosSupported;
        this.clazz = clazz;
        this.defaultValue = defaultValue;
    }
}
