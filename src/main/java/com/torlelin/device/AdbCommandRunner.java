/*
 * Runs adb-style commands for one device serial through a remote agent found in AgentRegistry by
 * address. A push or pull with two paths goes to the AndroidDevice, and every other command goes
 * to the agent's runAdbShell. executeDefault and executeWithTimeout both lead into execute, which
 * scales the timeout and puts "-s <serial>" in front of the arguments. It returns null when no
 * live agent is registered or a transfer fails.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.StringFormatter;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.ProgressMonitor2;

import org.apache.log4j.Logger;

public class AdbCommandRunner implements StringFormatter {

    private static Logger _log = Logger.getLogger(AdbCommandRunner.class);

    /**
     * Sent as the value of the -s option ahead of every argument list.
     */
    private String serial;
    /**
     * Key looked up in AgentRegistry on each call; a disconnected agent is reported as null, so
     * execute then returns null.
     */
    private String agentAddress;
    private final AndroidDevice device;
    private int timeoutFactor = 5;

    public AdbCommandRunner(String serial, String agentAddress, AndroidDevice device) {
        this.serial = serial;
        this.agentAddress = agentAddress;
        this.device = device;
    }

    @Override
    public String execute(long timeoutMillis, ProgressMonitor2 handle, String... arguments) {
        // The timeout is multiplied by timeoutFactor here, so 1000 ms becomes 5000 ms.
        timeoutMillis *= timeoutFactor;
        if (arguments != null) {
            // Each argument is followed by one space; the joined text is used only for the log
            // line.
            StringBuffer buf = new StringBuffer();
            for (String a : arguments) {
                buf.append(a);
                buf.append(" ");
            }
            _log.info("execute: " + buf.toString());
        }

        AgentConnection agent = AgentRegistry.getInstance().agentFor(agentAddress);
        if (agent == null) {
            return null;
        }
        AgentManagementService service = agent.getService();
        // Two extra leading slots hold "-s" and the serial, e.g. ("push", "a.apk", "/data/a.apk")
        // becomes ["-s", serial, "push", "a.apk", "/data/a.apk"], length 5.
        String[] commandWithArguments = new String[arguments.length + 2];
        System.arraycopy(arguments, 0, commandWithArguments, 2, arguments.length);
        commandWithArguments[0] = "-s";
        commandWithArguments[1] = serial;
        // A push or pull with two paths is done as a file transfer and returns an empty string,
        // or null when the transfer fails.
        if (commandWithArguments.length > 4 && commandWithArguments[2].equals("push")) {
            try {
                device.pushFile(commandWithArguments[3], commandWithArguments[4]);
            } catch (Exception e) {
                _log.error("Failed to push file " + commandWithArguments[3], e);
                return null;
            }
            return "";
        } else if (commandWithArguments.length > 4 && commandWithArguments[2].equals("pull")) {
            try {
                device.pullFile(commandWithArguments[3], commandWithArguments[4]);
            } catch (Exception e) {
                _log.error("Failed to pull file " + commandWithArguments[4], e);
                return null;
            }
            return "";
        }
        // Every other command reaches the agent with the already scaled timeout, including a push
        // or pull with fewer than two paths.
        return service.runAdbShell(timeoutMillis, commandWithArguments);
    }

    @Override
    public String executeDefault(String... arguments) {
        // The factor is applied in execute, so the default of 60000 reaches the
        // service as 300000 ms.
        return executeWithTimeout(60000, arguments);
    }

    @Override
    public String executeWithTimeout(long timeoutMillis, String... arguments) {
        // Supplies a no-op progress monitor, so callers of this overload get no progress
        // reporting.
        return execute(timeoutMillis, NoOpHandler.getInstance(), arguments);
    }

}
