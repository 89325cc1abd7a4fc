/*
 * Consumes the runner process output on its own thread and logs each non-blank line with the
 * owner's device id. Before the runner reports a start marker, it also raises flags for security
 * and locked-device errors, which XcAutomationRunner polls while it waits for launch. An exit
 * marker closes the owner and ends the thread.
 */
package com.torlelin.device.ios.xcautomation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class RunnerOutputReader extends Thread {
    private final InputStream _is;
    BufferedReader _reader;

    private boolean stopped = false;
    public boolean started = false;
    /**
     * Set only when the exit marker is read. If the stream just ends, this stays false and the
     * launch wait runs until its timeout.
     */
    private volatile boolean exited = false;
    public volatile boolean securityError = false;
    public volatile boolean deviceLocked = false;
    final XcAutomationRunner owner;

    public RunnerOutputReader(XcAutomationRunner xcAutomationRunner, InputStream inputStream) {
        super();
        this.owner = xcAutomationRunner;
        this._is = inputStream;
    }

    /**
     * Takes effect only when the loop next checks the flag, after the current readLine returns.
     */
    public void requestStop() {
        stopped = true;
    }

    public boolean hasExited() {
        return exited;
    }

    @Override
    public void run() {
        _reader = new BufferedReader(new InputStreamReader(this._is));
        while (!stopped) {
            String line = readLine();
            // Null means end of stream, or an IOException that readLine has already logged.
            if (line == null) {
                break;
            }
            // Blank lines are skipped before logging and marker checks.
            if (line.trim().isEmpty())
                continue;
            XCAutomationConnection._log.debug("Device id: " + this.owner.deviceId + " xcrunner msg: " + line);
            if (line.contains("~~~EXITING~~~")) {
                XCAutomationConnection._log.error("xcrunner exited. Closing connection.");
                // owner.close runs before exited is set, so a poller that sees exited can rely on
                // the connection already being closed.
                owner.close();
                exited = true;
                break;
            }
            // Start and error markers are checked only until started becomes true; later error
            // lines are only logged.
            if (!started) {
                if (line.contains("_XCT_testCase:method:didFinishActivity:") || line.contains("~~~STARTED~~~")) {
                    started = true;
                }
                if (line.contains("ERROR: Security")) {
                    XCAutomationConnection._log.error("Paltiel probably has invalid or expired signature.");
                    securityError = true;
                }
                if (line.contains("ERROR: Locked")) {
                    XCAutomationConnection._log.error("Cannot start device control since the device is locked. Please unlock the device and reconnect it.");
                    deviceLocked = true;
                }
            }
        }
    }

    /**
     * Converts an IOException into null, so a read failure ends the loop just as end of stream
     * does.
     */
    private String readLine() {
        String line = null;
        try {
            line = _reader.readLine();
        } catch (IOException ex) {
            XCAutomationConnection._log.error("Could not read line from input stream", ex);
        }
        return line;
    }
}
