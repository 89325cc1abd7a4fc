/*
 * Condition for minicap's process handle at startup: it accepts the output once it contains the
 * server-started pattern.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.OutputBuffer;

import java.util.function.Predicate;

class ServerStartedPredicate implements Predicate<OutputBuffer> {
    final MinicapSetup setup;

    ServerStartedPredicate(MinicapSetup setup) {
        this.setup = setup;
    }

    public boolean isServerStarted(OutputBuffer output) {
        // Empty output is rejected without running the regex; otherwise the pattern is searched
        // anywhere in the buffered text.
        if (output.isEmpty()) {
            return false;
        } else {
            return OutputPattern.SERVER_STARTED.getPattern().matcher(output.toString()).find();
        }
    }

    @Override
    public boolean test(OutputBuffer t) {
        return isServerStarted(t);
    }
}
