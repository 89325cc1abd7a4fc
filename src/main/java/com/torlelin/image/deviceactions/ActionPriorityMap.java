/*
 * Maps four input action classes to fixed integer values, holding a reference to the aggregator
 * that owns it.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.actions.AgentInputAction;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.InputAction;
import com.torlelin.image.deviceactions.actions.KeyAction;
import com.torlelin.image.deviceactions.actions.PinchAction;

import java.util.HashMap;

class ActionPriorityMap extends HashMap<Class<? extends InputAction>, Integer> {

    final DeviceActionAggregator owner;

    ActionPriorityMap(DeviceActionAggregator owner) {
        super();
        this.owner = owner;
        // Lookups go by exact class equality, so a subclass of one of these keys gets null from
        // get unless it has an entry of its own.
        this.put(AgentInputAction.class, 300);
        this.put(KeyAction.class, 3000);
        this.put(CoordinateAction.class, 300);
        this.put(PinchAction.class, 3000);
    }
}
