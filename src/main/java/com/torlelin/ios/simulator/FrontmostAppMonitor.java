/*
 * Tracks which app is in front by reading a state file whose first line is a JSON object with
 * bundleID, pid and displayName. getFrontmostApp reads that line once on demand. A background
 * thread polls the file's modification time every 50 ms; each time the time grows, it parses the
 * first line and passes the result to every registered listener. The first addListener starts that
 * thread and close stops it. Parse failures are logged and give null, so listeners are never
 * called with a null notification.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.AppStateNotification;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class FrontmostAppMonitor {

    private static final Logger log = Logger.getLogger(FrontmostAppMonitor.class);

    private final String ownerPath;
    private final String stateFilePath;
    /**
     * Initial capacity 1; being a HashSet, adding the same listener twice keeps a single entry and
     * a single callback per change.
     */
    private final Set<Consumer<AppStateNotification>> listeners = new HashSet<>(1);
    private final Thread monitorThread;

    public FrontmostAppMonitor(String ownerPath, String stateFilePath) {
        this.ownerPath = ownerPath;
        this.stateFilePath = stateFilePath;
        // The thread is created here and started by the first addListener; close only interrupts
        // it if it is alive.
        this.monitorThread = new Thread(() -> {
            File file = new File(stateFilePath);
            // The baseline is taken when the thread starts, not at construction, so a write made
            // before the first addListener is not reported.
            long lastModified = file.lastModified();
            while (true) {
                try {
                    long currModified = new File(stateFilePath).lastModified();
                    // Only a strictly newer time triggers a read. lastModified gives 0 for a
                    // missing file, so an absent file stays silent until it appears with a real
                    // time.
                    if (currModified > lastModified) {
                        lastModified = currModified;
                        BufferedReader reader = new BufferedReader(new FileReader(stateFilePath));
                        String line = reader.readLine();
                        notifyListeners(line, listeners);
                    }
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });
    }

    public AppStateNotification getFrontmostApp() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(stateFilePath));
            String line = reader.readLine();
            // An empty file gives a null line and so a null result, the same as a parse failure
            // inside parseNotification.
            return Optional.ofNullable(line).map(this::parseNotification).orElse(null);
        } catch (Exception e) {
            log.error("Failed to read frontmost application state.", e);
            return null;
        }
    }

    private void notifyListeners(String line, Set<Consumer<AppStateNotification>> listeners) {
        AppStateNotification notification = parseNotification(line);
        if (notification == null) {
            return;
        }
        listeners.forEach(listener -> {
            try {
                listener.accept(notification);
            } catch (Exception e) {
                log.error("Notification callback failed " + line, e);
            }
        });
    }

    private AppStateNotification parseNotification(String line) {
        AppStateNotification notification = null;
        try {
            // Gson reads JSON numbers in a raw Map as Double, hence the Number cast; "pid": 412
            // arrives as 412.0 and becomes 412. A missing pid makes intValue throw, which is
            // caught below and gives null.
            Map<String, Object> props = new Gson().fromJson(line, Map.class);
            notification = new AppStateNotification((String) props.get("bundleID"), true,
                    ((Number) props.get("pid")).intValue(), (String) props.get("displayName"), null);
        } catch (Exception e) {
            log.error("Failed to parse notification: " + line, e);
            return null;
        }
        log.debug(notification);
        return notification;
    }

    public synchronized void addListener(Consumer<AppStateNotification> listener) {
        listeners.add(listener);
        // Only a NEW thread can be started, so once close has ended it, listeners added later
        // receive no events.
        if (monitorThread.getState() == Thread.State.NEW) {
            monitorThread.start();
        }
    }

    public synchronized void close() {
        if (monitorThread.isAlive()) {
            monitorThread.interrupt();
        }
    }

}
