/*
 * Keeps the name-to-forward map shared by port forwarders and implements the name-based operations
 * on it, leaving subclasses only the device-side removal of a single forward.
 */
package com.torlelin.device.android;

import com.torlelin.logging.LambdaLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PortForwarderBase implements PortForwarder {
    private static LambdaLogger logger = LambdaLogger.getLogger(PortForwarderBase.class);
    /**
     * Insertion-ordered, so close removes forwards in the order they were added; adding under an
     * existing name replaces that entry.
     */
    private Map<String, PortForward> forwards = new LinkedHashMap<String, PortForward>();

    @Override
    public final void close() {
        // Iterates over a snapshot array, so a failed removal is logged and the remaining forwards
        // are still removed before the map is cleared.
        PortForward[] values = forwards.values().toArray(new PortForward[0]);
        for (PortForward forward : values) {
            try {
                removeForward(forward);
            } catch (Exception e) {
                logger.warnLazy(() -> "cannot close port:" + values);
            }
        }
        forwards.clear();
    }

    @Override
    public final void removeForwardByName(String name) {
        PortForward forward = getForward(name);
        // An unknown name is ignored; a found entry is removed on the device but stays in the map.
        if (forward != null)
            removeForward(forward);
    }

    @Override
    public final void addForward(String name, PortForward forward) {
        forwards.put(name, forward);
    }

    public final PortForward getForward(String name) {
        return forwards.get(name);
    }

    protected boolean hasForward(String name) {
        return forwards.containsKey(name);
    }

    protected void forgetForward(String name) {
        forwards.remove(name);
    }

    protected abstract void removeForward(PortForward forward);
}
