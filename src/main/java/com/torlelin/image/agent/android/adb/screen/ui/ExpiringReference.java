package com.torlelin.image.agent.android.adb.screen.ui;

import org.apache.commons.lang.time.StopWatch;

/**
 * Allows temporal storage of an object.
 * After configurable time, the reference is null
 *
 * @param <T> the reference type
 */
class ExpiringReference<T> {
    private T referent = null;
    private StopWatch timer = null;
    private long expiryMillis;

    /**
     * Create a new instance
     */
    public ExpiringReference() {
        super();
    }

    /**
     * Set the stored referent object & its validity duration
     *
     * Stored object is valid for the specified duration
     *
     * @param referent      the object stored
     * @param expiryMillis  validity duration in milliseconds
     */
    public void set(T referent, long expiryMillis) {
        // A timer already holding a referent is reset first, because commons-lang
        // StopWatch.start() throws on a running watch.
        if (this.referent != null) {
            timer.reset();
        }

        this.referent = referent;
        if (timer == null) {
            timer = new StopWatch();
        }

        this.expiryMillis = expiryMillis;

        timer.start();
    }

    /**
     * Get the stored object or null if not set or expired
     *
     * @return  the stored object or null
     */
    public T get() {
        T t = referent;
        // The call that finds the value expired still returns it and clears it afterwards.
        // Example: after set(x, 500), get() at 600 ms returns x and the next get() returns null.
        if (timer != null && timer.getTime() > this.expiryMillis) {
            timer.reset();
            referent = null;
        }

        return t;
    }

}
