package com.torlelin.device.android.minicap;

import com.torlelin.device.Orientation;
import com.torlelin.utils.OutputBuffer;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/**
 * Waits for the orientation monitor's first output, "*pid*" followed by P or L letters, keeps it
 * for the pid and reports the orientation it ends with. Other output ends the wait without it.
 */
class LineConsumer implements Predicate<OutputBuffer> {
    final MinicapOrientationPollerNew owner;
    final AtomicReference<String> firstLine;

    LineConsumer(MinicapOrientationPollerNew owner, AtomicReference<String> firstLine) {
        this.owner = owner;
        this.firstLine = firstLine;
    }

    /**
     * Returns false to keep waiting for more output and true to end the wait.
     */
    @Override
    public boolean test(OutputBuffer output) {
        // Nothing printed yet, so keep waiting.
        if (output.isEmpty())
            return false;
        String text = output.toString().trim();
        // Only a part of the header has come yet.
        if (OutputPattern.MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT.getPattern().matcher(text).matches())
            return false;
        // find, not matches: the text may go on after the header. The whole trimmed text is kept
        // as the first line.
        if (OutputPattern.MONITOR_ORIENTATION_BEGINNING.getPattern().matcher(text).find()) {
            firstLine.set(text);
            // Only a final L means landscape; anything else, including text after the letters,
            // reports PORTRAIT.
            owner.onOrientationChanged(text.endsWith("L") ? Orientation.LANDSCAPE : Orientation.PORTRAIT);
            // Clears the consumed output so later reads start after it.
            output.reset();
        }
        // Reached with or without a match: either way this wait is over.
        return true;
    }
}
