/*
 * Byte buffer view whose subclass supplies the read lock and the used length; reads of the bytes
 * happen under that lock.
 */
package com.torlelin.utils;

import org.apache.http.util.ByteArrayBuffer;

abstract class LockedBuffer
{
    protected ByteArrayBuffer buffer;
    
    protected abstract void readLock();
    protected abstract void readUnlock();
    protected abstract int length();
    
    protected LockedBuffer(ByteArrayBuffer buffer)
    {
        this.buffer = buffer;
    }

    public boolean isEmpty()
    {
        return length() <= 0;
    }
    
    @Override
    public String toString()
    {
        try
        {
            readLock();
            // Only the first length() bytes are decoded, using the platform default charset.
            return new String(buffer.buffer(), 0, length());
        }
        finally
        {
            readUnlock();
        }
    }

    public boolean endsWith(byte value)
    {
        try
        {
            readLock();
            // On an empty buffer this returns false without indexing the array.
            return !isEmpty() && buffer.buffer()[length() - 1] == value;
        }
        finally
        {
            readUnlock();
        }
    }
}
