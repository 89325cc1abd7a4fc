package com.torlelin.device.android.minicap;

import com.torlelin.utils.OutputBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * Streams dumpsys output into parseDisplaySize without warnings and stops reading at the first
 * chunk that gives a size.
 */
class DumpsysScreenSizeFilter implements Predicate<OutputBuffer> {
    final MinicapOrientationPollerOld poller;
    final AtomicReference<String> lastLine;

    DumpsysScreenSizeFilter(MinicapOrientationPollerOld poller, AtomicReference<String> lastLine) {
        this.poller = poller;
        this.lastLine = lastLine;
    }

    public boolean consumeDumpsysLine(OutputBuffer readLine) {
        // An empty chunk returns false so reading continues.
        if (readLine.isEmpty())
            return false;
        // This call may update the poller's cached size and switch it into dumpsys mode as a side
        // effect.
        String line = poller.parseDisplaySize(readLine.toString(), false);
        // Here the filter is used as a listener to which the output is pushed until the first
        // non-empty value is encountered.
        return poller.runIf(!StringUtils.isEmpty(line), () -> lastLine.set(line));
    }

    @Override
    public boolean test(OutputBuffer t) {
        return consumeDumpsysLine(t);
    }
}
