/*
 * Singleton that keeps at most one Process per device id: registering a new one destroys the
 * previous one, and stopProcess removes and destroys it. killAllRunners kills matching tasks
 * through ProcessKiller only on its first call.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.ProcessKiller;

import java.util.HashMap;

public class ProcessManager {

    private static ProcessManager INSTANCE = new ProcessManager();

    public static ProcessManager getInstance() {
        return INSTANCE;
    }

    private HashMap<String, Process> processes = new HashMap<>();
    private boolean killed = false;

    private ProcessManager() {
        super();
    }

    public synchronized void killAllRunners() {
        if (!killed) {
            killed = true;

            ProcessKiller.killAllTasks("xcuitest_runner.exe");
        }
    }

    public synchronized void register(String udid, Process process) {
        stopProcess(udid);

        processes.put(udid, process);
    }

    public synchronized void stopProcess(String udid) {
        final Process process = processes.remove(udid);

        if (process != null) {
            destroyQuietly(process);
        }
    }

    private static void destroyQuietly(Process process) {
        try {
            // Any exception from destroy is swallowed, and the process stays removed from the map.
            process.destroy();
        } catch (Exception e) {
            // no op
        }
    }

}
