/*
 * Holds one app's capability values keyed by CapabilityKey, along with the AppKind fixed at
 * construction. The map starts empty, so getValue returns null for any key that was never set.
 */
package com.torlelin.image.agent.appium;

import java.util.HashMap;
import java.util.Map;

public class Capabilities {
    private Map<CapabilityKey, Object> capabilities;
    private AppKind appKind;

    public Capabilities(AppKind appKind) {
        this.capabilities = new HashMap<>();
        this.appKind = appKind;
    }

    public void setValue(CapabilityKey key, Object value) {
        capabilities.put(key, value);
    }

    public Object getValue(CapabilityKey key) {
        return capabilities.get(key);
    }

    /**
     * Returns the internal map itself, so changes made through it change this object.
     */
    public Map<CapabilityKey, Object> getCapabilities() {
        return capabilities;
    }

    public AppKind getAppKind() {
        return appKind;
    }
}
