package com.torlelin.device.ios;

/**
 * Pseudo-pointer into a byte array: the array together with an offset into it.
 */
public class ByteCursor {
    /**
     * There is no bounds check, so offset may point past the end of the array.
     */
    public byte[] array;
    public int offset;

    public ByteCursor(byte[] array) {
        this.array = array;
        this.offset = 0;
    }

    public ByteCursor(byte[] array, int offset) {
        this.array = array;
        this.offset = offset;
    }
}
