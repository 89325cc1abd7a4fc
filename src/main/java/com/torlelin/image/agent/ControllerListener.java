package com.torlelin.image.agent;

/**
 * Told by ControllerManager how many client sessions (controllers) are open whenever that changes.
 */
public interface ControllerListener {
    /**
     * Receives the count after each change, not the difference.
     */
    void onControllersChanged(int controllersCount);
}
