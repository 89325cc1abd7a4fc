package com.torlelin.device.ios;

import com.torlelin.logging.AbstractLevelLogger;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DataFormatException;

/**
 * 
 * Helper class that can be used to provide flexible caching...
 * 
 * When first called (to 'get' value), the value is loaded regularly, and is placed inside a weak reference...
 * 
 * During subsequent calls to 'get':
 * 
 * <ul>
 * <li> If weak reference contains non-null value, it is taken from there.
 * <li> If 'get' was called more than 'softThreshold' times, the weak reference is replaced with a soft one.
 * <li> If a weak (or soft) reference is empty, value is loaded from a storing file, and placed in a weak reference again.
 * <li> If the disposed file is empty, then value is loaded regularly, and is placed inside a weak reference again...
 * </ul>
 * 
 */
abstract class AbstractDataLoader<T> {

    private static final AbstractLevelLogger log = AbstractLevelLogger.forClass(AbstractDataLoader.class).withName("valeria");
    /**
     * Static, so only one loader across all instances writes a file at a time. A loader that loses
     * the race skips saving for that load.
     */
    private static final AtomicBoolean fileWriting = new AtomicBoolean(false);
    
    /**
     * Integer.MAX_VALUE means only weak references are used unless a subclass lowers it.
     */
    protected int softThreshold = Integer.MAX_VALUE;

    /** Your basic loader functionality. Will be called directly when the value is first requested, and then following some invalidation events or disposal of references */
    protected abstract T loadValue() throws IOException, DataFormatException;

    /** Your basic 'load from disposal file' functionality. Will be called to restore the value from a disposal file, if possible */
    protected abstract T loadFromFile(String path) throws IOException;

    /** Your basic 'save value to disposal file' functionality. Will be called when the value is first requested, if possible */
    protected abstract void saveToFile(File file, T value) throws IOException;

    /**
     * The flag is not used.
     */
    protected AbstractDataLoader(boolean flag) {
    }

    private Reference<T> ref = null;
    private int getCount = 0, loadCount = 0;

    private AtomicReference<String> filePath = new AtomicReference<>(null);

    private AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * The first call always runs loadValue. From the second call on, the reference is tried first,
     * then the file, then loadValue. Each call replaces the reference.
     */
    public T get() throws IOException, DataFormatException {
        T value = null;

        // we will load data function stuff only at the 2nd time (first is used to just create the reference...)
        if (++getCount > 1) {
            // try getting value from reference if it has not been GC'ed so far
            if (null == ref || (value = ref.get()) == null || ref.isEnqueued()) {
                // try loading from file, if exists
                if (null != filePath.get()) {
                    try {
                        // A failed file read is logged, and the value falls back to loadValue.
                        value = loadFromFile(filePath.get());
                    } catch(Exception ex) {
                        log.error("An error occurred when tried to restore data from file " + filePath.get(), ex);
                    }
                }
            } else {
                return value;
            }
        }

        if (value == null) {
            value = loadValue();
            ++loadCount;

            if (value != null && !disposed.get()) {
                // explicitly check disposed state...

                if (filePath.get() == null && fileWriting.compareAndSet(false, true)) {
                    // The file is written once per loader and never after dispose.
                    File tempFile = TempFileManager.getInstance().createTempFile2(null, ".dat", "abs_restorable", true);
                    saveToFile(tempFile, value);
                    fileWriting.set(false);
                    filePath.set(tempFile.getAbsolutePath());
                }
            }
        }

        // With softThreshold 3, calls 1 to 3 hold a weak reference and later calls a soft one.
        if (getCount > softThreshold) {
            ref = (new SoftReference<T>(value));
        } else ref = (new WeakReference<T>(value));

        return value;
    }

    /**
     * Clearing the path first stops later gets from reading the file. The current reference is
     * left as it is.
     */
    protected void dispose() {
        String fPath = filePath.get();
        filePath.set(null);
        disposed.set(true); // prevent creation of new files...
        if (null != fPath) {
            new File(fPath).delete();
        }
    }
}
