/*
 * Runs one UsbMuxClient's event loop on its own thread. It sends Listen once per connection, reads
 * each pushed message and hands it to the client, and on a failure notifies the listener, waits
 * and reopens the connection. It shares the client's closed, listening, socket and bridge fields.
 * It ends when the client is closed, when its socket is closed, or when reconnecting fails with a
 * non-I/O error.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.ThreadWaits;

import java.io.IOException;
import java.util.Map;

class ListenerThread extends Thread {
    final UsbMuxClient client;

    ListenerThread(UsbMuxClient client, String name) {
        super(name);
        this.client = client;
    }

    @Override
    public void run() {
        int errorCount = 0;

        try {
            while (!client.closed && !client.socket.isClosed()) {
                try {
                    // listening is cleared after every reconnect, so Listen is sent again on each
                    // new socket before any read.
                    if (!client.listening) {
                        client.bridge.startListening();
                        client.listening = true;
                    }

                    Map<String, Object> response = client.bridge.readMessage();
                    client.handleMessage(response);
                    errorCount = 0;

                } catch (Exception e) {
                    // close() from another thread also breaks the blocking read; the closed flag
                    // turns that into a quiet exit.
                    if (client.closed) {
                        return;
                    }

                    //Tell listener we have a failure
                    client.deviceListener.onListenerClosed(client);

                    //Listenter was interrupted - Let's try to reconnect
                    if (errorCount % 10 == 0) {
                        // errorCount is still 0 on the first failure, so failures 1, 11, 21 and so
                        // on are logged.
                        UsbMuxClient._log.debug("Failed to connect to the iOS bridge: " + client.host + ":" + client.port, e);
                    }

                    // Back-off grows by a second per consecutive failure and caps at 5 s: 1 s, 2
                    // s, 3 s, 4 s, 5 s, 5 s.
                    errorCount++;
                    //Let's wait before trying to connect again
                    ThreadWaits.sleep(Math.min(1000 * errorCount, 5000));
                    try {
                        client.openConnection();
                        client.listening = false;
                    } catch (Exception exp) {
                        // I/O failures are retried on the next pass, anything else ends the listener
                        if (!(exp instanceof IOException)) {
                            throw exp;
                        }
                    }
                }
            }
        } finally {
            // Cleared on every exit so that a later listen() call is not refused.
            client.listening = false;
        }
    }
}
