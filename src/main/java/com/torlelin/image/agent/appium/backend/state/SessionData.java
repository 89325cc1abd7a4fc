/*
 * Holds per-session state: a locator target, a one-way initialized flag and a parameter map
 * supplied at construction. transform lets a caller compute any value from the parameters, and
 * putParam writes new entries into that same map.
 */
package com.torlelin.image.agent.appium.backend.state;

import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

import java.util.Map;
import java.util.function.Function;

public class SessionData {
    private boolean initialized = false;
    private BaseStrategy target;
    private Map<String,Object> params;

    public SessionData(Map<String, Object> params) {
        this.params = params;
        this.initialized = false;
    }

    public BaseStrategy getTarget() {
        return target;
    }

    public void setTarget(BaseStrategy target) {
        this.target = target;
    }

    public void markInitialized() {
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The function receives the stored map itself, not a copy, so changes it makes stay in the
     * session's parameters.
     */
    public <R> R transform(Function<Map<String, Object>, R> func) {
        return func.apply(params);
    }

    public <T> void putParam(String key, T value) {
        params.put(key, value);
    }
}
