/*
 * Opens an application through the device's invoke call, passing the trimmed identifier and an
 * ArgumentMap of extra properties. The constructor rejects a null identifier as a user input
 * error. execute refuses identifiers matching known apps, records the application on the execution
 * context, then invokes.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.image.agent.ExecutionContext;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.utils.Resources;

import java.util.Collections;
import java.util.Map;

public class OpenApplicationCommand extends BaseCommand {
    private final ArgumentMap properties;
    private final String appIdentifier;
    private final ExecutionContext context;

    public OpenApplicationCommand(ExecutionContext context, String appIdentifier, Map<String, Object> properties, int commandId) {
        // context must be non-null, because its result object is read before any check.
        super(context.getCommandResult(), commandId);

        if (appIdentifier == null)
            throw new InternalException(null, "appIdentifier argument is not specified.", InternalException.USER_INPUT_ERROR);

        this.appIdentifier = appIdentifier.trim();
        this.properties = ArgumentMap.fromMap(properties == null ? Collections.emptyMap() : properties);
        this.context = context;
    }


    @Override
    public void execute() {
        if (AppUtils.matchesKnownApp(appIdentifier))
            throw new InternalException(null, Resources.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);

        // The current application is recorded before invoke, so it stays set even if invoke
        // throws.
        context.setCurrentApplication(appIdentifier);
        getDevice().invoke(appIdentifier, properties);
        // Only reached when invoke returns without throwing.
        status.setStatus(true);
    }
}
