/*
 * Immutable queued transition request holding the target state, an optional callback and the
 * caller history captured when queued.
 */
package com.torlelin.device.android.minicap;

import java.util.List;

final class PendingRequest {

    final DeviceState state;
    final RevisionRunnable callback;
    final List<String> history;

    PendingRequest(DeviceState state, RevisionRunnable callback, List<String> history) {
        this.state = state;
        this.callback = callback;
        this.history = history;
    }

    /**
     * Equality and hash use only the state, so requests differing only in callback or history
     * compare equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof PendingRequest && ((PendingRequest) other).state == state;
    }

    @Override
    public int hashCode() {
        return state.hashCode();
    }

    @Override
    public String toString() {
        return state.name();
    }
}
