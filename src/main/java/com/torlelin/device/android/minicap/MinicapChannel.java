/*
 * Base for the ways of reaching minicap: each subclass sets up forwarding, opens the socket and
 * removes forwarding.
 */
package com.torlelin.device.android.minicap;

import java.net.Socket;

abstract class MinicapChannel {

    MinicapChannel(MinicapConnection owner) {
        this.owner = owner;
    }

    public abstract Socket openSocket();

    public abstract boolean initialized();

    public abstract void stopForwarding();

    final MinicapConnection owner;
}
