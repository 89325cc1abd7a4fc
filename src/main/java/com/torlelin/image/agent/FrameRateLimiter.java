package com.torlelin.image.agent;

/**
 * Capture speed set by the client's setSpeed: SLOW waits a second before each capture, FAST takes
 * the screen without waiting for a fresh frame.
 */
public enum FrameRateLimiter {
    /**
     * These are the speeds the client's setSpeed chooses from; NORMAL sits between the other two.
     */
    FAST, NORMAL, SLOW
}
