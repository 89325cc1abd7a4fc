package com.torlelin.device;

/**
 * Returns the property with the given name of a native element with the given
 * index.
 */

final class IndexedValueReader implements ValueReader {
    /**
     * Reads a property of the native element at the given index, using a fixed 10-second timeout.
     */
    final String elementName;
    final int index;

    IndexedValueReader(String elementName, int index) {
        this.elementName = elementName;
        this.index = index;
    }

    @Override
    public String readValue(Device device, String property) {
        return device.readFile(elementName, index, property, 10000L);
    }
}
