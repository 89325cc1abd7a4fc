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
     * Gets the boolean flag if an app is running on the device.
     *
     * @return the boolean flag if an app is running on the device
     */
    boolean isRunning2();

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
     * gets the element's value.
     */
    String readElementValue(DumpNode node, int index);

    /**
     * gets the element's index.
     */
    int getElementIndex(DumpNode el, int from);

    /**
     * gets the element's property .
     */
    String readElementProperty(DumpNode node, String property);
    /**
     * Like readElementProperty, but reads the element's text.
     */
    String readElementText(DumpNode node, String property);
    /**
     * Like readElementProperty, but reads the element's attribute.
     */
    String readElementAttribute(DumpNode node, String property);

    /**
     * gets the element's child count.
     */
    int getChildCount(DumpNode node);

    /**
     * Mode picks how ElementPager moves between tabs: 0 closes the tab, anything else resets the
     * tabs.
     */
    void setTabIndex(DumpNode node, Integer index, int mode);

    boolean supportsBundleLaunchOnDevice();

    String getVersion();

    /**
     * Returns defVal when the feature is not known.
     */
    boolean checkFeature(String feature, boolean defVal);

    boolean isInstalled3();

    int getPortNumber();

    AbstractIPhoneAgent getAgentInfo();

    void setAutomated(boolean newValue);

    void setRecording(boolean newVal);

    /**
     * Timeout is used as in sendCommand.
     */
    ActivityInfo startActivity(String cmd, boolean useQuotes, boolean enforceAgent, long timeout);

    void pushFile(String path) throws IOException;

    boolean isLocked2();

    /**
     * A nullable Boolean, unlike the other setters.
     */
    void setTrustEnabled(Boolean ignoreTrust);

    /**
     * Runs the script in the web view of the element, found in the given dump.
     */
    String getElementText(DumpNode dump, WebElement element, int index, String script, long timeout);

    boolean usesWebKit();
}
