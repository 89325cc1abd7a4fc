/*
 * Forwards minicap's abstract socket on the device to a free local TCP port with adb and then
 * hands out plain localhost sockets. The constructor finds a port by binding port 0 and closing it
 * again, then runs adb forward with the owner's duration as timeout. openSocket opens a new socket
 * on each call and returns null when forwarding did not succeed or connecting throws.
 * stopForwarding removes the forward only when it was set up.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.PortUtil;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.concurrent.Duration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

class LocalForwardChannel extends MinicapChannel {

    protected LocalForwardChannel(MinicapConnection owner, String minicap) {
        super(owner);
        this.owner = owner;
        ServerSocket sock = null;
        try {
            // Reserve a free local port, then release it for adb forwarding
            sock = PortUtil.openServerSocket(0);
            if (sock != null) {
                localport = sock.getLocalPort();
                StringHelper.closeQuietly(sock, MinicapSetup.LOG);
                // Clearing the reference keeps the finally block from closing the already closed
                // socket a second time.
                sock = null;
                ProcessBuilder builder = new ProcessBuilder(MinicapManager.adb.getAdbPath(), "-s",
                        owner.owner.deviceId, "forward", "tcp:" + localport, "localabstract:" + minicap);
                // A null result from runWithTimeout counts as success; any other value leaves
                // forwarded false, so openSocket will return null.
                forwarded = MinicapManager.adb.runWithTimeout(builder, owner.owner.duration) == null;
            }
        } finally {
            StringHelper.closeQuietly(sock, MinicapSetup.LOG);
        }
    }

    @Override
    public Socket openSocket() {
        try {
            return forwarded ? new Socket("localhost", localport) : null;
        } catch (UnknownHostException e) {
            MinicapSetup.LOG.errorLazy(() -> "Could not reach localhost:" + localport, e);
            return null;
        } catch (IOException e) {
            MinicapSetup.LOG.errorLazy(() -> "Could not open streams for communicating with localhost:" + localport,
                    e);
            return null;
        } catch (Throwable e) {
            MinicapSetup.LOG.errorLazy(
                    () -> "An unknown error while opening streams for communicating with localhost:" + localport, e);
            return null;
        }
    }

    @Override
    public boolean initialized() {
        // True as soon as a port was reserved, even if the adb forward itself failed.
        return localport > 0;
    }

    @Override
    public void stopForwarding() {
        if (forwarded) {
            ProcessBuilder removecmd = new ProcessBuilder(MinicapManager.adb.getAdbPath(),
                    "-s", owner.owner.deviceId, "forward", "--remove", "tcp:" + localport);
            // Removal uses a fixed Duration.of(300L) rather than the owner's duration.
            MinicapManager.adb.runWithTimeout(removecmd, Duration.of(300L));
        }
    }

    @Override
    public String toString() {
        return "localhost:" + localport;
    }

    private boolean forwarded = false;
    private int localport = -1;

    final MinicapConnection owner;
}
