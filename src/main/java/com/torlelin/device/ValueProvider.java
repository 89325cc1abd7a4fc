package com.torlelin.device;

import com.torlelin.helpers.common.StringSupplier;

/**
 * Wraps a device query with its argument in order to adapt it to the
 * StringSupplier interface
 */
final class ValueProvider implements StringSupplier {
    /**
     * Defers the query until getValue, so every call reads the device again.
     */
    final ValueReader reader;
    final Device device;
    final String property;

    ValueProvider(ValueReader reader, Device device, String property) {
        this.reader = reader;
        this.device = device;
        this.property = property;
    }

    @Override
    public String getValue() {
        return reader.readValue(device, property);
    }
}
