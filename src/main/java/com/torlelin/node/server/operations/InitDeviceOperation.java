package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.InitDeviceProperties;

/**
 * Resets the selected device's state. It returns null, so the response message is null.
 */
public class InitDeviceOperation extends BaseOperation {

    @Override
    public String operate(String message) {
        _log.info("Started init device operation");
        Device device = OperationManager.selectDevice();
        _log.info("Found device " + device);

        InitDeviceProperties initProperties = parse(message, InitDeviceProperties.class);

        device.resetState();
        _log.info("Finished init injector");
        return null;
    }

}
