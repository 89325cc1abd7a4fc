package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.KeyEventProperties;
import com.google.gson.Gson;

/**
 * Implements Operation directly, so it parses with its own Gson instead of BaseOperation.parse. It
 * resets device state before sending the key.
 */
public class KeyEventOperation implements Operation {
    @Override
    public String operate(String message) {
        KeyEventProperties keyEvent = new Gson().fromJson(message, KeyEventProperties.class);
        Device device = OperationManager.selectDevice();
        device.resetState();
        if (keyEvent.isSpecial()) {
            device.performGesture(keyEvent.getKeyName(), null, -1, false, 0,0);
        } else {
            device.performGesture(keyEvent.getKeyName(), null, -1, false, 0, 0);
        }
        return null;
    }
}
