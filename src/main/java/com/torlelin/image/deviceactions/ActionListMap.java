/*
 * Builds a map from input action classes to per-class action lists, holding a reference to the
 * aggregator that creates it.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AgentInputAction;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;

import java.util.ArrayList;
import java.util.HashMap;

class ActionListMap extends HashMap<Class<? extends InputAction>, ArrayList<? extends InputAction>> {

    final DeviceActionAggregator owner;

    ActionListMap(DeviceActionAggregator owner) {
        super();
        this.owner = owner;
        // Each list starts empty and is typed to match its key; only these three classes have
        // entries, so get for any other class returns null.
        this.put(AgentInputAction.class, new ArrayList<AgentInputAction>());
        this.put(KeyAction.class, new ArrayList<KeyAction>());
        this.put(CoordinateAction.class, new ArrayList<CoordinateAction>());
    }
}
