package com.torlelin.device;

/**
 * generic get value interface .
 */

interface ValueReader {
    /**
     * Reads one named property of a target held by the implementor.
     */
    String readValue(Device device, String property);
}
