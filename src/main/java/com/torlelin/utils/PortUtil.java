package com.torlelin.utils;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

/**
 * Finds free local ports.
 */
public class PortUtil {
    private static final Logger log = Logger.getLogger(PortUtil.class);

    /**
     * A server socket on the port (0 for any free one), or null when it can't be opened.
     */
    public static ServerSocket openServerSocket(int port) {
        try {
            // Port 0 lets the system choose any free port.
            return new ServerSocket(port);
        } catch (IOException e) {
            log.debug("Could not open port " + port, e);
            return null;
        }
    }

    /**
     * count free consecutive ports, searched from start (0 for any), or null when none are found.
     */
    public static int[] findConsecutivePorts(int start, int count) {
        for (int attempt = 0; attempt < 100; attempt++) {
            // With start 0, every attempt asks for any free port. Otherwise start, start+1 and so
            // on are tried, up to 100 attempts.
            ServerSocket first = openServerSocket(start == 0 ? 0 : start + attempt);
            if (first == null) {
                continue;
            }
            int base = first.getLocalPort();
            ServerSocket[] held = new ServerSocket[count];
            held[0] = first;
            // The run must end at 65535 at most. With base 65530 and count 10, that base is
            // rejected.
            boolean free = base + count - 1 <= 65535;
            for (int i = 1; i < count && free; i++) {
                held[i] = openServerSocket(base + i);
                free = held[i] != null;
            }
            // Every socket opened is closed before returning, so the ports are known free only as
            // of this check.
            for (ServerSocket s : held) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (free) {
                int[] ports = new int[count];
                for (int i = 0; i < count; i++) {
                    ports[i] = base + i;
                }
                return ports;
            }
        }
        // Reached after 100 attempts without a free run.
        return null;
    }
}
