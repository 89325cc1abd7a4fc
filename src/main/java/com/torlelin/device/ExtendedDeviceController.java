package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.iphone.AbstractIPhoneAgent;

import java.io.IOException;
import java.util.Map;

import org.openqa.selenium.WebElement;

/**
 * This interface represents device interface towards implementors (the image
 * controller UI).
 */

public interface ExtendedDeviceController extends Device {
    /**
     * Same method name as DeviceController, but this one returns AbstractDevice.
     */
    AbstractDevice getAutomationInjector();

    /**
     * Gets the boolean flag if the device's automation injector is open.
     *
     * @return the boolean flag if the device's automation injector is open
     */
    boolean isInjectorOpen();

    /**
     * Checks if the current device version is at least the input version.
     *
     * @param minVersion
     *            the min version number
     * @return a boolean flag indicating if the version is at least the input
     *         version.
     */
    boolean isVersionAtLeast(double minVersion);

    /**
     * flag whether the device supports non instrumented element dump
     */
    boolean supportsNonInstrumentedDump();

    /**
     * Factor between device coordinates and the displayed image.
     */
    double getScale();

    /**
     * gets the web element's property from the device.
     */
    String getWebProperty(DumpNode node, WebElement element, int elementIndex, String property, long timeout);

    /**
     * Takes the version as a string; getVersion returns it as a String too.
     */
    void setVersion(String androidVersion);

    Map<IosAppInfoEndpoint, String> getAppInfo();

    /**
     * gets the element's value: the selected value of a picker's column (MPicker).
     */
    String readElementValue(DumpNode node, int index);

    /**
     * gets the element's index: the selected row of a picker's column (MPicker).
     */
    int getElementIndex(DumpNode el, int from);

    /**
     * Picks a date (dd.mm.yyyy) in a date picker (MPicker.pickDate); returns the device's message.
     */
    String readElementProperty(DumpNode node, String property);
    /**
     * Picks a time (hh.mm) in a date picker (MPicker.pickTime); returns the device's message.
     */
    String readElementText(DumpNode node, String property);
    /**
     * Picks a date and time (dd.mm.yyyy hh.mm) in a date picker (MPicker.pickDateTime); returns the
     * device's message.
     */
    String readElementAttribute(DumpNode node, String property);

    /**
     * gets the element's child count: the number of a picker's columns (MPicker).
     */
    int getChildCount(DumpNode node);

    /**
     * Selects row mode of column index in a picker (MPicker.pick); the column's values come from
     * getPickerValues(node, index).
     */
    void setTabIndex(DumpNode node, Integer index, int mode);

    boolean supportsBundleLaunchOnDevice();

    String getVersion();

    /**
     * Returns defVal when the feature is not known.
     */
    boolean checkFeature(String feature, boolean defVal);

    boolean isNonInstrumented();

    int getPortNumber();

    AbstractIPhoneAgent getAgentInfo();

    void setAutomated(boolean newValue);

    void setRecording(boolean newVal);

    /**
     * Timeout is used as in sendCommand.
     */
    ActivityInfo startActivity(String cmd, boolean useQuotes, boolean enforceAgent, long timeout);

    void pushFile(String path) throws IOException;

    boolean isTrackingEnabled();

    /**
     * A nullable Boolean, unlike the other setters.
     */
    void setTrustEnabled(Boolean ignoreTrust);

    /**
     * Runs the script in the web view of the element, found in the given dump.
     */
    String getElementText(DumpNode dump, WebElement element, int index, String script, long timeout);

    boolean usesWebKit();

    /** Types the text into the home screen's search; open also opens the first result. */
    void searchAndOpen(String text, boolean open);

    /** Readies a relaunch of the app whose icon the element (zone:element) names: back to the home screen. */
    void launchElement(String target);
}
