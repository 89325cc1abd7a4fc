package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.node.server.operations.data.LaunchCommandProperties;

/**
 * Resets the device, then launches the activity. instrument maps to "instrumented" and
 * stopIfRunning maps to "relaunch".
 */
public class LaunchOperation extends BaseOperation {

    @Override
    public String operate(String message) {
        Device device = OperationManager.selectDevice();
        LaunchCommandProperties launchProperties = parse(message, LaunchCommandProperties.class);
        device.resetState();
        device.invoke(launchProperties.getActivity(), ArgumentMap.create()
                .put("instrumented", launchProperties.isInstrument())
                .put("relaunch", launchProperties.isStopIfRunning()));
        return null;
    }
}
