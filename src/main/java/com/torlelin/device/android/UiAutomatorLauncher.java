/*
 * Starts the on-device UIAutomator test runner for one device on a daemon thread. It passes the
 * ports, emulator flag, image settings and id as -e arguments in an adb shell command. After a
 * short pause it lists processes to check that uiautomator is running and, if not, launches it
 * once more. Any failure other than a stop by the user sets the public failed flag instead of
 * propagating.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadWaits;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UiAutomatorLauncher extends Thread {
    private static Logger _log = Logger.getLogger(UiAutomatorLauncher.class);

	private final AndroidDevice2 deviceState;
    int screenPort;
    int commandPort;
    int monitorPort;
    StringFormatter commands;
    private String id;
    /**
     * Set only by run's catch blocks; it stays false when the launch succeeds or is stopped by the
     * user.
     */
    public boolean failed;
    String fullName;
    boolean isEmulator;

    private static long timeoutMillis = 50000;
    int quality;
    int windowSize;
    int imageRate;
    int rate;

    public UiAutomatorLauncher(StringFormatter commands, int screenPort, int commandPort, int monitorPort, String id, boolean isEmulator,
                               String fullName, int quality, int imageRate, int windowSize, int rate, AndroidDevice2 deviceState) {
        failed = false;
        this.screenPort = -1;
        this.commandPort = -1;
        this.monitorPort = -1;
        this.fullName = null;
        this.isEmulator = false;
        // As a daemon thread it does not keep the JVM alive.
        setDaemon(true);
        this.screenPort = screenPort;
        this.commandPort = commandPort;
        this.monitorPort = monitorPort;
        this.commands = commands;
        setName("UIAutomator - " + fullName);
        this.isEmulator = isEmulator;
        this.id = id;
        this.fullName = fullName;
        this.quality = quality;
        this.imageRate = imageRate;
        this.windowSize = windowSize;
        this.rate = rate;
        this.deviceState = deviceState;
    }

    @Override
    public void run() {
        try {
            UiAutomatorLauncher._log.info((Object) ("start automator " + this.id + " launcher"));
            UiAutomatorLauncher._log.debug((Object) ("Starting UiAutomation on device " + this.fullName + ": " + this.screenPort + ", " + this.commandPort));
            // Built as an argument list. With ports 1, 2 and 3, the shell part reads "uiautomator
            // runtest UIAutomator.jar -c com.torlelin.uiautomator.UIExecutor -e screenServerPort 1
            // -e commandServerPort 2 -e monitorServerPort 3", followed by the remaining -e pairs
            // and "&".
            final ArrayList<String> cmd = new ArrayList<String>();
            cmd.add("shell");
            cmd.add("uiautomator");
            cmd.add("runtest");
            cmd.add("UIAutomator.jar");
            cmd.add("-c");
            cmd.add("com.torlelin.uiautomator.UIExecutor");
            cmd.add("-e");
            cmd.add("screenServerPort");
            cmd.add(String.valueOf (screenPort));
            cmd.add("-e");
            cmd.add("commandServerPort");
            cmd.add(String.valueOf (commandPort));
            cmd.add("-e");
            cmd.add("monitorServerPort");
            cmd.add(String.valueOf (monitorPort));
            cmd.add("-e");
            cmd.add("emulator");
            cmd.add(Boolean.toString(isEmulator));
            cmd.add("-e");
            cmd.add("quality");
            cmd.add(Integer.toString(quality));
            cmd.add("-e");
            cmd.add("windowSize");
            cmd.add(Integer.toString(windowSize));
            cmd.add("-e");
            cmd.add("imageRate");
            cmd.add(Integer.toString(imageRate));
            cmd.add("-e");
            cmd.add("screenRate");
            cmd.add(Integer.toString(rate));
            cmd.add("-e");
            cmd.add("id");
            cmd.add(this.id);
            // The trailing "&" makes the device shell run the test in the background, so the adb
            // call can return while the test keeps running.
            cmd.add("&");
            final StringBuffer sb = new StringBuffer();
            for (final String str : cmd) {
                sb.append(str);
                sb.append(" ");
            }
            UiAutomatorLauncher._log.info((Object) ("Execute: " + sb.toString()));
            UiAutomatorLauncher._log.info((Object) ("uiautomatorDebug: try to run uiautomator adb command" + cmd));
            final String value = this.commands.executeWithTimeout( 0L, cmd.toArray(new String[0]));
            // Drops the "&", so the retry below runs the same test without it.
            cmd.remove(cmd.size() - 1);
            if (value != null) {
                UiAutomatorLauncher._log.info((Object) ("result of running uiautomator: " + value));
            }
            ThreadWaits.sleep(500L);
            // The 500 ms pause gives the background process time to appear. The process list comes
            // from "ps -e" or plain "ps" depending on the device state's passesPsTest result, with
            // a 10000 ms limit.
            final String commandResult = this.deviceState.passesPsTest() ? this.commands.executeWithTimeout( 10000L,"shell", "ps", "-e") : this.commands.executeWithTimeout( 10000L,"shell", "ps");
            // A null listing counts as success, as does any output containing "uiautomator"; only
            // a non-null listing without it triggers the single retry, whose result is not
            // checked.
            if (commandResult == null || commandResult.contains("uiautomator")) {
                UiAutomatorLauncher._log.info((Object) ("uiautomatorDebug: background uiautomator adb command success in device" + this.fullName));
            } else {
                UiAutomatorLauncher._log.info((Object) "init UIAutomator (second try)");
                ThreadWaits.sleep(500L);
                this.commands.executeWithTimeout(0L, cmd.toArray(new String[0]));
            }
            UiAutomatorLauncher._log.trace((Object) commandResult);

        } catch (InternalException ex) {
            // A stop requested by the user ends the thread quietly without marking failure.
            if (!ex.getCauseId().equals(InternalException.STOP_BY_USER)) {
                UiAutomatorLauncher._log.error((Object) ("could not start ui automation" + ex.getMessage()), (Throwable) ex);
                this.failed = true;
            }
        } catch (Exception ex2) {
            UiAutomatorLauncher._log.error((Object) ("could not start ui automation" + ex2.getMessage()), (Throwable) ex2);
            this.failed = true;
        }
    }
}
