package com.torlelin.device.android.minicap;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.utils.Lazy;

import java.net.Socket;

/**
 * Connection to the minicap socket. The underlying forwarding channel is
 * created lazily on first use.
 */
class MinicapConnection {
    /**
     * Create an instance of the minicap connection
     *
     * @param owner
     *         the object that owns this connection
     * @param forwarder
     *         the means to use for setting up port forwarding, or {@code null} to use adb forwarding
     * @param minicap
     *         the name of minicap socket
     * @param minitouch
     *         the port passed to the forwarder
     */
    public MinicapConnection(MinicapSetup owner, PortForwarder forwarder, String minicap, int minitouch) {
        this.owner = owner;
        this.socket = null;
        // The channel is built on first access, so adb forwarding or service forwarding only
        // starts when it is needed.
        this.channel = Lazy.of(() -> forwarder == null ? new LocalForwardChannel(this, minicap)
                : new ServiceForwardChannel(this, forwarder, minicap, minitouch));
    }

    /** Check whether this connection is initialized and ready to use */
    public boolean isInitialized() {
        // This call creates the channel, and therefore starts forwarding, if that has not happened
        // yet.
        return channel.get().initialized();
    }

    /** Connect to minicap channel only when client tries to access data. */
    public synchronized Socket getSocket() {
        // A null socket is not cached, so each later call tries to open it again.
        if (socket == null)
            socket = channel.get().openSocket();
        return socket;
    }

    /** Remove this connection. */
    public synchronized void stopForwarding() {
        // It uses getIfPresent so that stopping never creates a channel only to tear it down.
        MinicapChannel channel = this.channel.getIfPresent();
        if (channel != null)
            channel.stopForwarding();
    }

    @Override
    public String toString() {
        // It peeks so that toString never triggers forwarding.
        MinicapChannel thisChannel = channel.getIfPresent();
        return thisChannel == null ? "null" : thisChannel.toString();
    }

    final MinicapSetup owner;

    private final Lazy<MinicapChannel> channel;
    private Socket socket;
}
