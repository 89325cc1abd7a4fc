package com.torlelin.device.android.minicap;

import com.torlelin.utils.OutputBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Filter monitor orientation command's output and capture its lines while
 * ignoring the monitor header.
 */
class OrientationLineFilter implements Predicate<OutputBuffer> {
    /**
     * The owner is kept for callers and is not read by this filter itself.
     */
    OrientationLineFilter(MinicapOrientationPollerNew owner, AtomicReference<String> lastLine) {
        this.owner = owner;
        this.lastLine = lastLine;
    }

    /**
     * Store the last non-empty line of orientation output that is not part of
     * the monitor header and reset the buffer. If no such line is found the
     * lastLine does not change.
     */
    public boolean consumeLine(OutputBuffer readLine) {
        // Returning false leaves the buffer untouched so more output can accumulate into it.
        if (readLine == null || readLine.isEmpty())
            return false;
        String line = readLine.toString();
        // A line that matches even part of the header is skipped without a reset, so header
        // fragments keep building up until the full header is seen.
        if (OutputPattern.MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT.getPattern().matcher(line).find())
            // Ignore monitor header
            return false;
        // Only accepted lines reset the buffer; returning true tells the process handle the
        // condition was met.
        lastLine.set(line);
        readLine.reset();
        return true;
    }

    @Override
    public boolean test(OutputBuffer t) {
        return consumeLine(t);
    }

    final MinicapOrientationPollerNew owner;
    final AtomicReference<String> lastLine;
}
