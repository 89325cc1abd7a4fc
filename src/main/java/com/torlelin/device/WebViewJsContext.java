/*
 * Binds JavaScript runs to one web element of a device view. The constructor resolves the element
 * once from the target, and each runJavaScript call hands the script to getElementText of the
 * owning AbstractDevice. The device is looked up again by its full name on each getDevice call.
 * The script context is an insertion-ordered map that starts empty.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.javascript.JavaScriptUtils;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

class WebViewJsContext implements JavaScriptUtils {

    final AbstractDevice parentView;
    String deviceName;
    WebElement webElement;
    final DumpNode dump;
    final int index;
    final Object target;
    Map<String, String> scriptContext;

    WebViewJsContext(AbstractDevice parentView, DumpNode dump, int index, Object target) {
        super();
        this.parentView = parentView;
        this.dump = dump;
        this.index = index;
        this.target = target;
        this.deviceName = this.parentView.getFullName();
        // Relies on dump, index and target being assigned above.
        this.webElement = findWebElement();
        this.scriptContext = new LinkedHashMap<String, String>();
    }

    @Override
    public String runJavaScript(String script, long timeout) {
        // The dump is passed along only when the device registered under deviceName is an
        // ExtendedDeviceController.
        if (getDevice() instanceof ExtendedDeviceController) {
            return ((ExtendedDeviceController) parentView).getElementText(dump, webElement, index, script, timeout);
        }
        return parentView.getElementText(webElement, index, script, timeout);
    }

    private WebElement findWebElement() {
        // A String target is looked up with the dump, and a WebElement is used as given. Anything
        // else, including null, falls back to the default web view at this index and logs a
        // warning.
        if (target instanceof String) {
            return parentView.findElementWithDump((String) target, index, "", dump);
        } else if (target instanceof WebElement) {
        } else {
            AbstractDevice._log.warn("Running javascript on default web view.");
            return parentView.findElementBy("", index, "");
        }
        return (WebElement) target;
    }

    @Override
    public Rectangle getLocationOnDevice() {
        // Needs a resolved element; the rectangle spans from the element's top-left point by its
        // size.
        Point p = webElement.getLocation();
        Dimension sz = webElement.getSize();
        return new Rectangle(p.x, p.y, sz.width, sz.height);
    }

    @Override
    public Device getDevice() {
        // Goes through DeviceManager on each call rather than caching the device.
        return DeviceManager.getInstance().getOrCreateDevice(deviceName);
    }

    @Override
    public Map<String, String> getScriptContext() {
        return scriptContext;
    }

}
