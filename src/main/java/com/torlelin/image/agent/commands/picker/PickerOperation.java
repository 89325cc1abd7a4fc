/*
 * Contract for picker actions: run performs the action, and describe gives its success message.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.OperationResult;

public interface PickerOperation {
    OperationResult run();

    String describe();
}
