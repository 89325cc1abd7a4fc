/*
 * Moves one picker wheel up or down by a number of steps. create parses a value such as "up:3"
 * into a direction and a step count, throwing a user input error for bad syntax. run passes these
 * to the driver's performOption and turns an OperationFailureException into a failure result.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.FailureResult;
import com.torlelin.image.SuccessResult;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.OperationFailureException;
import com.torlelin.image.agent.UserInputException;
import com.torlelin.logging.Log4jConfigurator;

import org.apache.log4j.Logger;

public class WheelMoveOperation implements PickerOperation {
    private static Logger _log = Log4jConfigurator.getLogger(PickerSetValueOperation.class);
    private final DeviceDriver uiHandler;
    private final DumpNode element;
    private final int wheelIndex;
    private final String direction;
    private final int steps;

    public WheelMoveOperation(DeviceDriver uiHandler, DumpNode element, int wheelIndex, String direction, int steps) {
        this.uiHandler = uiHandler;
        this.element = element;
        this.steps = steps;
        this.direction = direction;
        this.wheelIndex = wheelIndex;
    }

    @Override
    public OperationResult run() {
        try {

            uiHandler.performOption(element, wheelIndex, direction, steps);
            // Only OperationFailureException becomes a failure result; other exceptions from the
            // driver propagate to the caller.
            return new SuccessResult();

        } catch (OperationFailureException ex) {
            return new FailureResult(ex.getMessage());
        }
    }

    @Override
    public String describe() {
        return "Picker wheel was moved " + direction + " " + steps + " times.";
    }

    public static PickerOperation create(DeviceDriver uiHandler, DumpNode element, String value, int wheelIndex) {
        final String ERROR_MESSAGE = "Expected syntax for value:'direction:numberOfSteps',\n" +
                "where direction is one of up/down. e.g, up:42";
        // "up:3" splits into ["up", "3"]. "up:" yields only ["up"] because split drops trailing
        // empty strings, and "up:3:4" yields three parts, so both fail the length check.
        String[] parts = value.split(":");

        if (parts.length != 2) {
            throw new UserInputException("Incorrect format for moving picker wheel.\n" + ERROR_MESSAGE);
        }

        // The direction kept is the text before the colon, e.g. "up", not the enum prefix.
        String direction = parts[0];
        String numberOfSteps = parts[1];

        if (!isValidDirection(value)) {
            throw new UserInputException("Incorrect direction for moving picker wheel. Expected up or down.\n" +
                    ERROR_MESSAGE);
        }

        int steps;

        try {
            // parseInt accepts a sign but no spaces, so "down:-2" gives -2 steps while "up: 3"
            // fails.
            steps = Integer.parseInt(numberOfSteps);
        } catch (NumberFormatException ex) {
            _log.error("Move picker wheel expects a number of steps. Syntax: 'up:number' or 'down:number'", ex);
            throw new UserInputException("Number of steps for picker movement should be a number.\n" + ERROR_MESSAGE);
        }

        return new WheelMoveOperation(uiHandler, element, wheelIndex, direction, steps);
    }

    public static boolean isValidDirection(String value) {
        // The prefix test is case-sensitive, and the UNKNOWN prefix is never checked.
        return value.startsWith(WheelDirection.UP.prefix) || value.startsWith(WheelDirection.DOWN.prefix);
    }
}
