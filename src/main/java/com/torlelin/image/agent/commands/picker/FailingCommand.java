/*
 * Defers a failure found while building a command: the stored exception is thrown only when
 * execute runs, so the caller still receives a command object and the error surfaces at execution
 * time.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.BaseCommand;

class FailingCommand extends BaseCommand {
    final InternalException exception;
    final PickerCommandFactory factory;

    FailingCommand(PickerCommandFactory factory, CommandResult2 status, int commandId, InternalException exception) {
        super(status, commandId);
        this.factory = factory;
        this.exception = exception;
    }

    @Override
    public void execute() {
        throw exception;
    }
}
