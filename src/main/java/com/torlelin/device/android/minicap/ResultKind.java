/*
 * Named token for a transition-result kind; kinds compare by identity, and createResult pairs one
 * with a state.
 */
package com.torlelin.device.android.minicap;

final class ResultKind {

    private final String mName;

    ResultKind(String message) {
        mName = message;
    }

    TransitResult createResult(DeviceState lastState) {
        return new TransitResult(this, lastState);
    }

    @Override
    public String toString() {
        return mName;
    }
}
