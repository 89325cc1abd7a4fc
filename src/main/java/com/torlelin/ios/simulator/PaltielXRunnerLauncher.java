/*
 * Starts the PaltielX test runner on a simulator through one fbsimctl shell command that installs
 * the runner app, launches its xctest bundle and keeps listening on stdin. It then waits for the
 * runner to be usable. All steps share one deadline, timeoutMs after the start. First it polls an
 * HTTP ping endpoint until it answers 200. Next it reads the command's merged output for the
 * runner's PID. Last it searches the process table for the testmanagerd child of the runner's
 * parent. The result is a SimulatorRunner holding the process, the ports and both PIDs.
 */
package com.torlelin.ios.simulator;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.CompiledRegex;
import com.torlelin.utils.ShellCommands;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public class PaltielXRunnerLauncher implements RunnerLauncher {

    private static final Logger log = Logger.getLogger(PaltielXRunnerLauncher.class);

    @Override
    @SneakyThrows
    public SimulatorRunner launch(Simulator simulator, long timeoutMs, int listenPort, int pingPort, int testPort) {
        IosSimulatorControl.prepareEnvironment();
        // The app path is fixed below the fbsimctl directory, and the xctest bundle sits in the
        // app's PlugIns folder.
        String paltielXRunnerPath = IosSimulatorControl.getFbsimctlDir() + "/paltiel_bin/Build/Products/Debug-iphonesimulator/PaltielX-Runner.app";
        String paltielXappPath = paltielXRunnerPath + "/PlugIns/PaltielX.xctest";

        String xcodebuildCommand = "./fbsimctl " + simulator.getSerialNumber() + " install " + paltielXRunnerPath
                + " -- launch_xctest " + paltielXappPath + " " + "com.apple.test.PaltielX-Runner"
                + " -- listen --stdin";
        ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", "-c", xcodebuildCommand);
        processBuilder.directory(new File(IosSimulatorControl.getFbsimctlDir()));
        // Merging stderr into stdout lets a single reader scan all output for the PID line.
        processBuilder.redirectErrorStream(true);

        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeoutMs;

        Integer paltielXPid = null;
        Integer testManagerdPid = null;
        Process process = processBuilder.start();
        URL pingUrl = new URL("http://localhost:" + pingPort + "/ping");
        int responseCode = 0;
        // The loop ends at the deadline, when the process exits, or on a 200 response. Any other
        // status, such as 503, is retried at once without the 100 ms sleep.
        while (System.currentTimeMillis() < endTime && process.isAlive() && responseCode != HttpURLConnection.HTTP_OK) {
            try {
                responseCode = ((HttpURLConnection) pingUrl.openConnection()).getResponseCode();
            } catch (ConnectException e) {
                log.trace("PaltielX is still not responding...");
                Thread.sleep(100);
            } catch (Exception e) {
                throw new InternalException(e, "Unexpected exception occurred while waiting for PaltielX to responde.",
                        InternalException.INTERNAL_ERROR);
            }
        }
        // The PID searches run even when the ping loop stopped because of the deadline or process
        // exit; those cases are checked only afterwards.
        paltielXPid = findPaltielXPid(simulator, new BufferedReader(new InputStreamReader(process.getInputStream())),
                endTime);
        log.debug("*** Found paltielxPID: " + paltielXPid + " ***");
        testManagerdPid = findTestManagerdPid(paltielXPid, endTime);
        log.debug("*** Found testmanagerdPID: " + testManagerdPid + " ***");
        if (!process.isAlive()) {
            throw new InternalException(null, "fbsimctl terminated before PaltielX responded.",
                    InternalException.INTERNAL_ERROR);
        }
        // Past the deadline, the process is killed and a TimeoutException is thrown even if both
        // PIDs were found.
        if (System.currentTimeMillis() > endTime) {
            process.destroyForcibly();
            throw new TimeoutException("Timeout waiting for XCConnection to responde to ping.");
        }
        // Both PIDs go into the varargs pids, so the runner watches and kills them along with the
        // process.
        return new SimulatorRunner(process, simulator.getSerialNumber(), "localhost", pingPort,
                listenPort,testPort, paltielXPid,testManagerdPid);
    }

    @SneakyThrows
    private Integer findTestManagerdPid(Integer paltielXPid, long endTime) {
        // launchd_sim is the parent of paltielX app
        int launchdSimPid;
        try {
            // ps -o ppid= prints only the parent PID, padded with spaces, hence the trim before
            // parsing.
            launchdSimPid = Integer.parseInt(ShellCommands.run("ps -o ppid= " + paltielXPid).trim());
        } catch (Exception e) {
            throw new InternalException(e, "Cannot obtain launchd_sim pid.",
                    InternalException.INTERNAL_ERROR);
        }
        while (System.currentTimeMillis() < endTime) {
            try {
                String ps = ShellCommands.run("ps -e -o ppid= -o pid= -o command= | grep '[ ]*" + launchdSimPid + ".*testmanagerd'");
                // Empty output means testmanagerd has not appeared yet, so it waits 100 ms and
                // retries.
                if (Strings.isNullOrEmpty(ps)) {
                    Thread.sleep(100);
                    continue;
                }
                // Takes the second number on the first line; "812 4301 testmanagerd" gives 4301.
                Matcher matcher = CompiledRegex.of("^[0-9]+\\s+([0-9]+)").matcher(ps.trim());
                if (matcher.find()) {
                    return Integer.parseInt(matcher.group(1));
                }
                // This exception is caught just below and logged, so an unparsable line leads to
                // retries until the deadline rather than an immediate failure.
                throw new InternalException(null, "Cannot parse testmanagerd pid from: " + ps,
                        InternalException.INTERNAL_ERROR);
            } catch (Exception e) {
                log.error("", e);
            }
        }
        throw new TimeoutException("Could not obtain testmanagerd pid.");
    }

    private Integer findPaltielXPid(Simulator simulator, BufferedReader reader, long endTime)
            throws TimeoutException {
        // Group 1 captures the digits after " PID ", which are parsed as the runner's process ID.
        String expr = simulator.getSerialNumber() + " .*: launch: Process XCTRunner /|" + " PID ([0-9]+)";
        Optional<Matcher> matcher = waitForOutputMatch(reader, expr, endTime);
        if (!matcher.isPresent()) {
            throw new TimeoutException("Could not obtain PaltielX pid.");
        }
        return Integer.parseInt(matcher.get().group(1));
    }

    /**
     * Runs an OutputMatcherThread over the reader and waits on the shared reference until it holds
     * a match or the deadline passes. It rechecks after each wake-up because wait can return
     * early.
     */
    private Optional<Matcher> waitForOutputMatch(BufferedReader reader, String expr, long endTime) {
        AtomicReference<Matcher> ref = new AtomicReference<>(null);
        CompiledRegex pattern = CompiledRegex.of(expr);
        OutputMatcherThread thread = new OutputMatcherThread(this, "output.matcher", reader, pattern, ref);
        try {
            thread.start();
            long time;
            while (ref.get() == null && ((time = System.currentTimeMillis()) < endTime)) {
                synchronized (ref) {
                    try {
                        // The time < endTime test keeps this timeout positive, since wait(0) would
                        // block without limit. With 2000 ms left it waits at most 2000 ms, and the
                        // matcher's notifyAll ends the wait sooner.
                        ref.wait(endTime - time);
                    } catch (InterruptedException e) {
                        log.warn("Interrupted", e);
                    }
                }
            }
            return Optional.ofNullable(ref.get());
        } finally {
            // The matcher thread is interrupted on every exit, but one blocked in readLine notices
            // only at its next line.
            thread.interrupt();
        }
    }

}
