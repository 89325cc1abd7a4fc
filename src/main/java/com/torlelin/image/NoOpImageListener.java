/*
 * Empty progress listener: the size, update and dispose callbacks do nothing, onEvent always
 * returns false, and isPending reports the public pending flag.
 */
package com.torlelin.image;

import com.torlelin.utils.ProgressMonitor2;

class NoOpImageListener implements ProgressMonitor2 {
    /**
     * Callers may set this directly; it is the only state the listener keeps.
     */
    public boolean pending = false;

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public boolean onEvent(int status, String message) {
        return false;
    }

    @Override
    public void onUpdate(int percent) {
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public void dispose() {
    }
}
