package com.torlelin.image.agent;

import com.google.common.base.Function;
import com.torlelin.device.dump.DumpNode;

/**
 * Maps a dump node to the value of one of its properties (getAllValues).
 */
class PropertyValueFunction implements Function<DumpNode, String> {
    private final Controller controller;
    private final String property;

    PropertyValueFunction(Controller controller, String property) {
        this.controller = controller;
        this.property = property;
    }

    @Override
    public String apply(DumpNode node) {
        // A Guava Function, so a list of nodes can be mapped to this property's values.
        return node.getPropertyValue(property);
    }
}
