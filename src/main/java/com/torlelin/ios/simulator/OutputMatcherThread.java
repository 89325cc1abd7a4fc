/*
 * Reads lines from a reader on its own thread until one contains a match for the pattern. It then
 * stores that Matcher in the shared reference and wakes every thread waiting on it.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.CompiledRegex;

import java.io.BufferedReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

class OutputMatcherThread extends Thread {

    final BufferedReader reader;
    final CompiledRegex pattern;
    final AtomicReference result;
    final PaltielXRunnerLauncher owner;

    OutputMatcherThread(PaltielXRunnerLauncher owner,
                               String threadName, BufferedReader reader,
                               CompiledRegex pattern,
                               AtomicReference<Matcher> result) {
        super(threadName);
        this.owner = owner;
        this.reader = reader;
        this.pattern = pattern;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            String line;
            Matcher matcher;
            do {
                // The interrupt flag is checked only between lines, so a thread blocked inside
                // readLine keeps waiting until a line or end of stream arrives.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                line = reader.readLine();
                // End of stream ends the thread with the reference unset and no notify, so a
                // waiter relies on its own timeout.
                if (line == null) {
                    return;
                }
            } while (!(matcher = pattern.matcher(line)).find());
            synchronized (result) {
                result.set(matcher);
                result.notifyAll();
            }
        } catch (Exception ignore) {
            synchronized (result) {
                result.notifyAll();
            }
        }
    }
}
