/*
 * Runs one picker operation against an element that the search has already stored on the shared
 * result. execute first checks that the element was found and looks like a picker. It then runs
 * the operation and writes either the operation's description as the success message or a mapped
 * failure message. Every failure path goes through fail, which records the message and throws, so
 * execute never returns normally after a failure.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.application.StudioConfig;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementCommandContext;

public class PickerCommand extends BaseCommand {
    private ElementCommandContext context;
    private String value;
    private int wheelIndex;
    private PickerOperation operation;

    public PickerCommand(CommandResult2 status, ElementCommandContext context, String value, int wheelIndex, PickerOperation operation) {
        super(status, context.getCommandId());
        this.context = context;
        this.value = value;
        this.wheelIndex = wheelIndex;

        this.operation = operation;
    }

    @Override
    public void execute() {
        validatePicker();

        OperationResult result = operation.run();

        if (result.isSucceed()) {
            onSuccess(operation.describe());
        } else {
            onFailure(result.getResult());
        }
    }

    private void onSuccess(String description) {
        getStatus().setStatus(true);
        getStatus().setSuccessMessage(description);
    }

    private void onFailure(String desc) {
        String failureMessage;

        // Order matters: "target index is out of bounds" also contains "bounds" and "index", so it
        // is tested first. For example, "wheel bounds exceeded" gives the no-wheel message and
        // "bad index" gives the missing-value message.
        if (desc != null && desc.contains("target index is out of bounds")) {
            failureMessage = desc;
        } else if (desc != null && desc.contains("bounds")) {
            failureMessage = "There is no wheel at index " + wheelIndex + " Please select valid picker wheel index (start at 0).";
        } else if (desc != null && desc.contains("index")) {
            failureMessage = "The Picker doesn't contain the value " + value;
        } else {
            failureMessage = "Failed to set value";
        }

        fail(failureMessage);
    }


    private void validatePicker() {
        if (isElementMissing()) {
            fail("Element " + context.getElementName() + " in zone " + context.getZone() + " was not found.");
        } else if (!isPicker(getStatus().getSearchElement())) {
            fail("Element " + context.getElementName() + " is not a valid picker element, for more info visit https://docs.vendor.example");
        }
    }

    public static boolean isPicker(DumpNode element) {
        // The property read for the known class depends on the automation mode; that property or
        // the class name containing "picker" in any case, such as "DatePicker", is enough.
        String knownClass = element.getPropertyValue(StudioConfig.automationMode ? "known_class" : "knownSuperClass");
        String className = element.getPropertyValue("class");

        return (knownClass != null && knownClass.toLowerCase().contains("picker")) ||
                (className != null && className.toLowerCase().contains("picker"));
    }


    private void fail(String message) {
        getStatus().setStatus(false);
        getStatus().setFailureMessage(message);
        getStatus().setErrorMessage(message);
        // Throwing stops execute, so a failed validation never runs the operation.
        throw new RuntimeException(message);
    }

    private boolean isElementMissing() {
        return getStatus().getSearchResult() == null || getStatus().getSearchElement() == null;
    }
}
