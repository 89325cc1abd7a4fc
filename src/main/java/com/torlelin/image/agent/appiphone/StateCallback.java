/*
 * Callback receiving a boolean flag whenever a watched state changes.
 */
package com.torlelin.image.agent.appiphone;

public interface StateCallback {
    public void onStateChanged(boolean deviceAgentFlag);
}
