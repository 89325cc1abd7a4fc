package com.torlelin.cloudagent.api;

/**
 * Told by the agent when a screen provider of a device starts or stops.
 */
public interface ScreenConnectionListener {

    /**
     * Sent by constant name, so both sides need the same constants.
     */
    enum ScreenProviderServiceType {
        IOS_VALERIA, IOS_PALTIELX
    }
}
