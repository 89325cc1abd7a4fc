/*
 * Lifecycle states of a minicap device session; each constant also keeps a synchronized map from
 * device id to a listener, which the state manager runs on entering that state when no explicit
 * callback is given.
 */
package com.torlelin.device.android.minicap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

enum DeviceState {
    UNKNOWN_DEVICE, START_CREATING, RESTART_CREATING, RETRY_TO_SET_UP, SET_UP, RUNNING, TO_RESTART, TO_STOP, ALMOST_STOPPED,
    STOPPED, FAILED_TO_CREATE, INTERRUPTED, TERMINATED;

    //listeners for this state, by device id
    private final Map<String, StateListener> listeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * Replaces any listener already set for this device in this state; enum constants are shared,
     * so the map is too.
     */
    public void setListener(String deviceID, StateListener listener) {
        listeners.put(deviceID, listener);
    }

    public StateListener getListener(String deviceID) {
        return listeners.get(deviceID);
    }

    /**
     * Returns a new mutable HashSet, so callers may remove from it; duplicates collapse.
     */
    public static Set<DeviceState> toSet(DeviceState[] awaitedStates) {
        Set<DeviceState> desiredSet = new HashSet<>();
        for (DeviceState state : awaitedStates) {
            desiredSet.add(state);
        }
        return desiredSet;
    }

}
