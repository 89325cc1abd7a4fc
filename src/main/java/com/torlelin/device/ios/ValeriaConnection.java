/*
 * Declares the link used to reach a Valeria service: connect, version query, close and per-channel
 * sockets.
 */
package com.torlelin.device.ios;

import java.io.IOException;
import java.net.Socket;

public interface ValeriaConnection {
    
    void connect(String host, int port);
    
    public String getVersion() throws IOException;
    
    public void close();
    
    public Socket openSocket(String address, int channel) throws IOException;

}
