/*
 * Prefixes that mark a picker value as a wheel move; UNKNOWN has an empty prefix.
 */
package com.torlelin.image.agent.commands.picker;

enum WheelDirection {
    UP("up:"), DOWN("down:"), UNKNOWN("");

    String prefix;

    WheelDirection(String prefix) {
        this.prefix = prefix;
    }
}
