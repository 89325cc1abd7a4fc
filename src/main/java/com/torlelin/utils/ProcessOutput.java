package com.torlelin.utils;

import java.io.ByteArrayInputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * A fixed copy of process output.
 */
public class ProcessOutput extends LockedBuffer {
    ProcessOutput(byte[] bytes, int length) {
        // The capacity is at least 1, even for empty output.
        super(new ByteArrayBuffer(Math.max(length, 1)));
        buffer.append(bytes, 0, length);
    }

    /**
     * No locking, since the content never changes after construction.
     */
    @Override
    protected void readLock() {
    }

    @Override
    protected void readUnlock() {
    }

    @Override
    protected int length() {
        return buffer.length();
    }

    public ByteArrayInputStream toInputStream() {
        // Covers only the first length() bytes of the backing array.
        return new ByteArrayInputStream(buffer.buffer(), 0, length());
    }
}
