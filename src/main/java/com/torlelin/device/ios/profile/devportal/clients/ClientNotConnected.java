/*
 * A checked exception that PortalClient throws after it drops a client whose session is not
 * connected.
 */
package com.torlelin.device.ios.profile.devportal.clients;

public class ClientNotConnected extends Exception {
    public ClientNotConnected(String message) {
        super(message);
    }
}
