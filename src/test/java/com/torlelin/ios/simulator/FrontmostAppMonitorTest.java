/*
 * Writes a JSON line into a state file that FrontmostAppMonitor watches in a temporary folder. It
 * then expects a registered listener to receive an AppStateNotification carrying that bundle id
 * within five seconds.
 */
package com.torlelin.ios.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.device.ios.AppStateNotification;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrontmostAppMonitorTest {

    @Test
    void aListenerHearsTheFrontAppWrittenToTheStateFile(@TempDir File dir) throws Exception {
        File state = new File(dir, "frontmost");
        FrontmostAppMonitor monitor = new FrontmostAppMonitor(dir.getPath(), state.getPath());
        BlockingQueue<AppStateNotification> heard = new LinkedBlockingQueue<>();
        monitor.addListener(heard::add);
        try {
            // The pause gives the monitor time to start running before the file is written.
            // Nothing else synchronises the test with the monitor.
            Thread.sleep(200);
            Files.writeString(state.toPath(), "{\"bundleID\":\"com.example.maps\",\"pid\":42,\"displayName\":\"maps\"}\n");
            // poll returns null after 5 seconds with no notification. The conditional turns that
            // into a failed equality rather than a NullPointerException.
            AppStateNotification notification = heard.poll(5, TimeUnit.SECONDS);
            assertEquals("com.example.maps", notification == null ? null : notification.getBundleId());
        } finally {
            // The monitor is closed in finally, even when nothing was heard.
            monitor.close();
        }
    }
}
