/*
 * Defers finding a web element. Each get or getElement call asks the iOS device to find the
 * element by name, index and type with no dump node, so nothing is kept between calls.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.helpers.common.ObjectSupplier;

import org.openqa.selenium.WebElement;

class WebElementSupplier implements ObjectSupplier {
    final String elementName;
    final int index;
    final String elementType;
    final BaseIosDevice device;

    WebElementSupplier(BaseIosDevice device, String elementName, int index, String elementType) {
        this.device = device;
        this.elementName = elementName;
        this.index = index;
        this.elementType = elementType;
    }

    @Override
    public Object get() {
        return getElement();
    }

    public WebElement getElement() {
        // The cast on null selects the findWebElement overload that takes a DumpNode.
        return device.findWebElement(elementName, index, elementType, (DumpNode) null);
    }
}
