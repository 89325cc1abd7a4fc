package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;

public class RebootOperation extends BaseOperation {

    @Override
    public String operate(String message) {

        Device device = OperationManager.selectDevice();
        RebootDeviceProperties properties = parse(message, RebootDeviceProperties.class);
        device.resetState();
        // The timeout is passed through unchanged. The response message is "true" or "false".
        boolean rebooted = device.reboot(properties.getTimeout());
        return Boolean.valueOf(rebooted).toString();
    }

}
