/*
 * Selects a value on one wheel of a picker by sending a SET_PICKER operation to the device driver.
 * The value and wheel index are joined into one argument, and the automator flag is passed as
 * text.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.OperationResult;

public class PickerSetValueOperation implements PickerOperation {
    private final DeviceDriver uiHandler;
    DumpNode element;
    final boolean isAutomator;
    private String value;
    private int wheelIndex;
    private final String elementName;

    public PickerSetValueOperation(DeviceDriver uiHandler, DumpNode element, boolean isAutomator, String elementName, String value, int wheelIndex) {
        this.uiHandler = uiHandler;
        this.element = element;
        this.isAutomator = isAutomator;
        this.elementName = elementName;
        this.value = value;
        this.wheelIndex = wheelIndex;
    }

    @Override
    public OperationResult run() {
        // Example: value "March" on wheel 1 gives "March,1".
        String optionToSelect = value + "," + wheelIndex;
        return uiHandler.runOperation(element, ImageOperationType.SET_PICKER, new String[]{"text", optionToSelect, Boolean.toString(isAutomator)});
    }

    @Override
    public String describe() {
        // Used as the success message, e.g. Set wheel 1 of picker element: "date" to March.
        return "Set wheel " + wheelIndex + " of picker element: \"" + elementName + "\" to " + value;
    }
}
