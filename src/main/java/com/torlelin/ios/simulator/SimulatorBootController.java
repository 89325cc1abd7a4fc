/*
 * Boots and shuts down simulators through the fbsimctl command, run in bash from the fbsimctl
 * directory. boot starts a long-lived listening fbsimctl process and echoes its output until it
 * reports that listening started. It keeps that process in a map keyed by serial number. shutdown
 * runs a separate shutdown command, waits for it, and then forcibly ends the stored boot process,
 * so each shutdown needs an earlier boot on the same instance.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.ThreadWaits;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class SimulatorBootController extends SimulatorEnvironmentChecker {

    private static final Logger log = Logger.getLogger(SimulatorBootController.class);

    private final Map<String, Process> processes = new ConcurrentHashMap<>();

    @Override
    @SneakyThrows
    public boolean boot(Simulator simulator, Map<String, String> environment, boolean bootInOther) {
        StringBuilder envSpec = new StringBuilder();
        environment.entrySet()
                .forEach(e -> envSpec.append("SIMCTL_CHILD_").append(e.getKey()).append("=").append(e.getValue())
                        .append(" "));

        // When bootInOther is false the empty string leaves two spaces in the command, which bash
        // ignores.
        String directLaunch = bootInOther ? "--direct-launch" : "";
        String fbsimctlBootCommand = "./fbsimctl " + simulator.getSerialNumber() + " boot " + directLaunch
                + " -- listen --stdin";
        ProcessBuilder fbsimctlProcessBuilder = new ProcessBuilder("/bin/bash", "-c", fbsimctlBootCommand);
        fbsimctlProcessBuilder.directory(new File(IosSimulatorControl.getFbsimctlDir()));
        fbsimctlProcessBuilder.redirectErrorStream(true);

        // waiting till fbsimctl reports that it is listening.
        Process fbsimctlProcess = fbsimctlProcessBuilder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(fbsimctlProcess.getInputStream()));

        String line;
        // If the stream ends before either marker appears, the loop ends the same way and boot
        // still returns true.
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
            if (line.contains("Listen Started: stdin") || line.contains("listen started:")) {
                break;
            }
        }

        // A second boot of the same serial replaces the earlier process in the map.
        processes.put(simulator.getSerialNumber(), fbsimctlProcess);

        // Sleep a moment after fbsimctl started listening
        ThreadWaits.sleep(1000);
        return true;
    }

    @Override
    @SneakyThrows
    public boolean shutdown(Simulator simulator) {
        String fbsimctlShutdownCommand = "./fbsimctl " + simulator.getSerialNumber() + " shutdown";
        ProcessBuilder fbsimctlProcessBuilder = new ProcessBuilder("/bin/bash", "-c", fbsimctlShutdownCommand);
        fbsimctlProcessBuilder.directory(new File(IosSimulatorControl.getFbsimctlDir()));
        Process fbsimctlProcess = fbsimctlProcessBuilder.start();

        // Two waits of 20 s each; a command still running after 40 s is only logged, not killed.
        fbsimctlProcess.waitFor(20, TimeUnit.SECONDS);

        if (fbsimctlProcess.isAlive()) {
            log.debug("simulator shutdown process didn't finish after 20 seconds. Will wait again");
            fbsimctlProcess.waitFor(20, TimeUnit.SECONDS);
        }

        if (fbsimctlProcess.isAlive()) {
            log.warn("simulator shutdown process is still alive after second wait of 20" + "seconds");
        }

        // Throws IllegalStateException when no boot process was stored for this serial, after the
        // shutdown command has already run.
        Optional.ofNullable(processes.remove(simulator.getSerialNumber())).map(Process::destroyForcibly).orElseThrow(
                () -> new IllegalStateException("Failed to shutdown!" + "Missing the boot process for simulator "
                        + simulator.getSerialNumber()));
        return true;
    }
}
