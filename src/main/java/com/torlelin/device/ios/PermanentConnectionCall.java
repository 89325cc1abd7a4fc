/*
 * Sends one command over the automation's socket and returns the reply as a Callable. It opens the
 * connection first if the socket is missing or closed.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

class PermanentConnectionCall implements Callable<String> {

    final IosUiAutomation connection;

    PermanentConnectionCall(IosUiAutomation iosDerivedSdkConnection, String target, long maxBytes, long timeout) {
        connection = iosDerivedSdkConnection;
        this.target = target;
        this.maxBytes = maxBytes;
        this.timeout = timeout;
    }

    final String target;
    
    final long maxBytes;
    
    final long timeout;

    @Override
    @SneakyThrows
    public String call()  {

        // Lazy reopen: after a failure closes the socket below, the next call reconnects here.
        if (this.connection.socket == null || this.connection.socket.isClosed()) {
            this.connection.openConnection();
        }
        
        try {
            this.connection.writeCommand(target);
            // maxBytes is narrowed to int, so values above Integer.MAX_VALUE wrap.
            return this.connection.readResponse((int) maxBytes);
        } catch (Exception e) {
            IosUiAutomation._log.warn("could not use permanent connection (timeout=" + this.timeout + ")",e);
            // Closing the socket forces the next call to reconnect; SneakyThrows lets the checked
            // exception be rethrown without being declared.
            this.connection.socket.close();
            throw e;
        }
        
    }
}
