/*
 * Builds the command for a picker value: values starting with "up:" or "down:" become wheel moves,
 * and anything else becomes a set-value request. It reads the search element from status when
 * create runs, so the element search must have filled status first. If the move operation cannot
 * be built, the error message goes on status and a FailingCommand carries the exception to
 * execution.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementCommandContext;

public class PickerCommandFactory {

    CommandResult2 status;
    ElementCommandContext context;
    String value;
    int wheelIndex;

    public PickerCommandFactory(CommandResult2 status, ElementCommandContext context, String value, int wheelIndex) {
        this.status = status;
        this.context = context;
        this.value = value;
        this.wheelIndex = wheelIndex;
    }

    public BaseCommand create() {
        // The prefix test is case-sensitive, so "UP:2" is treated as a value to select.
        if (WheelMoveOperation.isValidDirection(value)) {
            return createMoveCommand();
        } else {
            return createSetValueCommand();
        }
    }

    private BaseCommand createSetValueCommand() {
        PickerSetValueOperation setValueOp = new PickerSetValueOperation(context.getUiHandler(), status.getSearchElement(),
                status.isAutomator(), context.getElementName(), value, wheelIndex);

        return new PickerCommand(status, context, value, wheelIndex, setValueOp);
    }

    private BaseCommand createMoveCommand() {
        try {
            PickerOperation moveOp = WheelMoveOperation.create(context.getUiHandler(),
                    status.getSearchElement(), value, wheelIndex);

            return new PickerCommand(status, context, value, wheelIndex, moveOp);

        } catch (InternalException ex) {
            status.setErrorMessage(ex.getMessage());
            return new FailingCommand(this, status, context.getCommandId(), ex);
        }
    }
}
