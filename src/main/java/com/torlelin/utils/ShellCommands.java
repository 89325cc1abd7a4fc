/*
 * Runs a shell command line and returns its combined stdout and stderr as text. Both public entry
 * points take the bash branch of executeShell with ignorePrintCommand false, so the process is not
 * awaited and its exit code is not checked. The result is whatever output arrived before the
 * stream closed.
 */
package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lombok.Lombok;

import org.apache.commons.exec.ExecuteException;

import sun.awt.OSInfo;

public class ShellCommands {

    public static String runCommand(String command) {
        return executeShell(command, OSInfo.OSType.MACOSX, false);
    }

    /**
     * Like runCommand, with the IOException of a failed start declared.
     */
    public static String run(String command) throws IOException {
        return runCommand(command);
    }

    private static String executeShell(String cmd, OSInfo.OSType osType, boolean ignorePrintCommand) {
        int exitVal = 0;
        Process process = null;
        try {
            ProcessBuilder pb;
            // Windows passes the line to cmd /C and the Unix-like types pass it to /bin/bash -c,
            // so pipes and quoting follow that shell.
            switch (osType) {
                case WINDOWS:
                    pb = new ProcessBuilder("cmd", "/C", cmd);
                    break;
                case LINUX:
                case AIX:
                case MACOSX:
                    pb = new ProcessBuilder("/bin/bash", "-c", cmd);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown OS Type");
            }
            pb.redirectErrorStream(true);
            process = pb.start();

            StringBuilder sbuf = new StringBuilder();

            // Output is decoded as UTF-8 line by line, and every line, the last one included, ends
            // with a single \n, so CRLF output comes back with LF only.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null)
                sbuf.append(line + "\n");
            reader.close();

            try {
                // the process is only awaited and its exit code checked when the flag is set
                if (ignorePrintCommand && (exitVal = process.waitFor()) != 0) {

                    // The exception carries the collected output in its message, plus the exit
                    // code.
                    throw new ExecuteException("Process output: \n" + sbuf.toString(), exitVal);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return sbuf.toString();

        } catch (Throwable e) {
            // Start failures and the ExecuteException leave through sneakyThrow without being
            // wrapped.
            throw Lombok.sneakyThrow(e);
        }
    }
}
