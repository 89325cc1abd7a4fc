package com.torlelin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Output of a running process that has not been taken yet. Reader tasks append to it; a
 * condition looks at it and takes (or resets) what it has seen.
 */
public class OutputBuffer extends LockedBuffer {
    /**
     * Guards buffer. Reads may overlap each other, but appends and clears run alone.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public OutputBuffer(int capacity) {
        super(new ByteArrayBuffer(capacity));
    }

    @Override
    protected void readLock() {
        lock.readLock().lock();
    }

    @Override
    protected void readUnlock() {
        lock.readLock().unlock();
    }

    @Override
    protected int length() {
        return buffer.length();
    }

    public void writeLock() {
        lock.writeLock().lock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    /**
     * Reads at most count bytes (blocking until one arrives) and appends them; -1 at the end of
     * the stream.
     */
    public int readFrom(InputStream in, int count) throws IOException {
        // At least one byte, because a zero-length read returns 0 at once and would never report
        // the end of the stream.
        byte[] bytes = new byte[Math.max(count, 1)];
        // Read outside the lock, so a blocking read does not stop conditions from looking at the
        // buffer.
        int n = in.read(bytes, 0, bytes.length);
        // Only bytes actually read are appended. -1 at the end and 0 leave the buffer as it is.
        if (n > 0) {
            writeLock();
            try {
                buffer.append(bytes, 0, n);
            } finally {
                writeUnlock();
            }
        }
        return n;
    }

    public boolean contains(byte value) {
        readLock();
        try {
            byte[] b = buffer.buffer();
            // Only the first length() bytes count. The backing array may be longer than the data.
            for (int i = 0; i < length(); i++)
                if (b[i] == value)
                    return true;
            return false;
        } finally {
            readUnlock();
        }
    }

    /** A copy of the output not taken yet. */
    public ProcessOutput getOutput() {
        readLock();
        try {
            // ProcessOutput copies the bytes, so later appends and clears do not change the
            // result.
            return new ProcessOutput(buffer.buffer(), length());
        } finally {
            readUnlock();
        }
    }

    /** A copy of the output not taken yet, which is then dropped from the buffer. */
    public ProcessOutput takeOutput() {
        writeLock();
        try {
            // A ReentrantReadWriteLock lets the write-lock holder take the read lock too. Copy and
            // clear form one step, and no append can land between them.
            ProcessOutput out = getOutput();
            buffer.clear();
            return out;
        } finally {
            writeUnlock();
        }
    }

    public void reset() {
        writeLock();
        try {
            buffer.clear();
        } finally {
            writeUnlock();
        }
    }

    public void markRead() {
        // Same as reset: everything not taken yet is dropped.
        reset();
    }
}
