/*
 * Reads a property of one web element. A device that is an ExtendedDeviceController uses
 * getWebProperty with the stored dump node; any other device uses getElementText. Both use index 0
 * and a 10000 ms timeout.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;

import org.openqa.selenium.WebElement;

/**
 * returns the value of a property of a web element .
 */
final class WebElementValueReader implements ValueReader {
    /**
     * Used only on the ExtendedDeviceController path.
     */
    final DumpNode dump;
    final WebElement webElement;

    WebElementValueReader(DumpNode dump, WebElement webElement) {
        this.dump = dump;
        this.webElement = webElement;
    }

    @Override
    public String readValue(Device device, String property) {
        return device instanceof ExtendedDeviceController
                ? ((ExtendedDeviceController) device).getWebProperty(dump, webElement, 0, property, 10000L)
                : device.getElementText(webElement, 0, property, 10000L);
    }
}
