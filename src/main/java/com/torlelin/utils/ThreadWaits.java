/*
 * Sleep and deadline helpers that turn thread interruption into an InternalException marked
 * STOP_BY_USER. Every waiting method ends up in sleep, so each of them stops this way, and each
 * returns the current time in milliseconds.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.concurrent.Duration;

import java.util.function.Supplier;

public class ThreadWaits {

    public static void sleep(long milliseconds) {

        if (Thread.currentThread().isInterrupted())
            throw new InternalException(new InterruptedException(), "Thread was was interrupted", InternalException.STOP_BY_USER);

        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // The flag is restored before throwing, so later blocking calls on this thread still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new InternalException(e, "Sleep was interrupted", InternalException.STOP_BY_USER);
        }
    }

    public static void sleep3(Duration duration) {
        sleep(duration.toMillis());
    }

    /**
     * additionalDelayPeriod only decides whether to wait and is never slept. With start 1000,
     * timeout 5000 and now 3000, a delay of 1000 gives 4000 < 6000, so it sleeps 3000 until 6000;
     * a delay of 3500 gives 6500 >= 6000, so it returns 3000 at once.
     */
    public static long waitUntilDeadline(long start, long timeout, long additionalDelayPeriod) {
        long current = System.currentTimeMillis();
        if (current + Math.max(additionalDelayPeriod, 0) >= start + timeout)
            return current;
        sleep(Math.max((start + timeout - current), 0));
        return System.currentTimeMillis();
    }

    public static long waitUntilDeadlineFor(long start, Duration timeout, Duration additionalDelay) {
        return waitUntilDeadline(start, timeout.toMillis(), (additionalDelay == null) ? 0 : additionalDelay.toMillis());
    }

    public static long waitUntilDeadlineOrTrue(long start, Duration timeout, Duration minDelay, Supplier<Boolean> supplier) {
        long current = System.currentTimeMillis();
        if (current + Math.max(minDelay.toMillis(), 0) >= start + timeout.toMillis())
            return current;
        return waitUntilCondition(Duration.ofMillis(start + timeout.toMillis() - current), minDelay, supplier);
    }

    /**
     * The condition is tested before each pause, and each pause is the shorter of period and the
     * time left; the result is a time, so callers cannot tell from it whether the condition held.
     */
    public static long waitUntilCondition(Duration timeout, Duration period, Supplier<Boolean> supplier) {

        long periodMs = period.toMillis();
        long endTime = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < endTime) {
            if (supplier.get())
                break;
            sleep(Math.max(Math.min(endTime - System.currentTimeMillis(), periodMs), 0));
        }
        return System.currentTimeMillis();
    }
}
