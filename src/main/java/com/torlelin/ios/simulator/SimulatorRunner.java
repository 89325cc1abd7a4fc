/*
 * Holds a launched runner process with its host, UDID, ports and extra PIDs, and manages their
 * lifetime. startMonitoring starts one thread that checks the runner process and each extra PID
 * every 100 ms. It calls the callback once with the first one found gone, then exits. close kills
 * the runner process and each extra PID with kill -9 and stops the monitor thread. It also sets a
 * flag so later calls do nothing.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.AtomicFlag;
import com.torlelin.utils.ShellCommands;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class SimulatorRunner {

    private static final Logger log = Logger.getLogger(SimulatorRunner.class);

    public final Process process;
    /**
     * Extra process IDs, such as the runner and testmanagerd PIDs passed by the launcher; the
     * monitor watches them and close kills them.
     */
    public final int pids[];
    public final String hostName;
    public final String udid;
    public final int listenPort;
    public final int pingPort;
    public final int testPort;
    private Thread monitorThread;
    /**
     * Cached PID of process; -1 until reflection has read it.
     */
    private long pid = -1;
    private AtomicFlag<Boolean> closed;

    public SimulatorRunner(Process process, String udid, String hostName, int pingPort, int listenPort,int testPort,
            int... pids) {
        this.process = process;
        this.pids = pids;
        this.hostName = hostName;
        this.listenPort = listenPort;
        this.pingPort = pingPort;
        this.testPort = testPort;
        this.udid = udid;
        closed = new AtomicFlag<>();
    }

    @Override
    public String toString() {
        return "pid: " + getPid() + ", alive: " + process.isAlive() + ", listening on port: " + listenPort;
    }

    public long getPid() {
        if (pid != -1) {
            return pid;
        }
        try {
            // Reads the private pid field only for UNIXProcess. Otherwise, or on failure, pid
            // stays -1 and the lookup is tried again on the next call.
            if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field pidField = process.getClass().getDeclaredField("pid");
                pidField.setAccessible(true);
                pid = pidField.getLong(process);
                pidField.setAccessible(false);
            }
        } catch (Exception e) {
            log.error("Could not determine pid for xcodebuild process.");
        }
        return pid;
    }

    public synchronized void startMonitoring(Consumer<Integer> callback) {
        // One monitor per runner; a second call throws even after the first thread has ended.
        if (monitorThread != null) {
            throw new IllegalStateException("A callback for simulator automation monitor is already registered.");
        }
        if (!this.process.isAlive()) {
            throw new IllegalStateException(
                    "Will not start monitoring automation processes, since runner process is not alive.");
        }
        monitorThread = new Thread(() -> {
            while (true) {
                if (!process.isAlive()) {
                    // A dead runner process reports its own PID, which is -1 if getPid could not
                    // read it.
                    callback.accept((int) getPid());
                    return;
                }
                for (int pid : pids) {
                    try {
                        // Empty ps output is taken as that process having ended. A failed ps call
                        // is logged and the PID is checked again next round.
                        String ps = ShellCommands.run("ps -e -o pid= " + pid);
                        if (ps.isEmpty()) {
                            callback.accept(pid);
                            return;
                        }
                    } catch (IOException e) {
                        log.warn("Failed to check process state for " + pid);
                    }

                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.warn("Interrupted, exiting.", e);
                    return;
                }
            }
        }, "sim-aut-mon-" + this.udid);
        this.monitorThread.start();
    }

    public synchronized void close() {
        // Second and later calls return at once.
        if(closed.isPresent())
            return;
        int pid = -1;
        if (this.process != null && process.isAlive()) {
            log.info("Killing runner process for simulator " + udid);
            // The runner is killed first; each extra PID then gets kill -9, and any failure is
            // logged and skipped.
            process.destroyForcibly();
        }
        for (int p : pids) {
            try {
                pid = p;
                ShellCommands.run("kill -9 " + pid);
            } catch (Exception e) {
                log.warn("Could not kill process with pid: " + pid);
            }
        }
        if (this.monitorThread != null && monitorThread.isAlive()) {
            this.monitorThread.interrupt();
        }
        closed.set(true);
    }
}
