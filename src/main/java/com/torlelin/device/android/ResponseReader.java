/*
 * Reads a single reply line for CommandSocket on a pool thread and signals the waiting sender when
 * finished, timing the read at DEBUG level.
 */
package com.torlelin.device.android;

import com.torlelin.utils.TaskTimer;
import com.torlelin.utils.ResumeTarget;
import com.torlelin.utils.StringHolder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;

class ResponseReader implements Runnable {
    final CommandSocket owner;
    final StringHolder holder;
    final AtomicBoolean running;
    final ResumeTarget target;

    ResponseReader(CommandSocket owner, StringHolder holder, AtomicBoolean running, ResumeTarget target) {
        this.owner = owner;
        this.holder = holder;
        this.running = running;
        this.target = target;
    }

    @Override
    public void run() {
        TaskTimer timer = new TaskTimer(CommandSocket._log, Level.DEBUG);
        timer.start();
        try {
            // Blocks until a full line arrives. End of stream stores null, and an IOException,
            // such as the one raised when the socket is closed after a timeout, leaves the holder
            // unchanged.
            String readLine = owner.reader.readLine();
            holder.set(readLine);
        } catch (IOException e) {
            CommandSocket._log.error((Object) "instrumentation reader exception", (Throwable) e);
        } finally {
            try {
                // The flag is cleared before the target is resumed, so once sendCommand wakes it
                // already sees the read as finished; errors here are swallowed so the pool thread
                // ends quietly.
                running.set(false);
                target.resume();
                timer.logElapsed("Task has worked %dms");
            } catch (Throwable ignored) {
            }
        }
    }
}
