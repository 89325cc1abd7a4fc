/*
 * Copies bytes one way between two streams on its own thread until a read fails or reaches end of
 * stream, then closes both streams. Two instances, one per direction, make a full-duplex relay,
 * and clientToServer only labels log lines and the thread name.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.logging.Log4jConfigurator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

///////////////////////////////////////////////////////////////////////////////
//////////////////////////// SocketRelayThread ///////////////////////////////
///////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////
class SocketRelayThread extends Thread {
    /**
     * Holds true both before start and after run ends.
     */
    public boolean stop = true;
    // attributes
    private byte[] buffer = new byte[10000];
    private InputStream in;
    private OutputStream out;
    private boolean clientToServer = true;
    private String name = null;

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////// SocketRelayThread //////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public SocketRelayThread(InputStream inputStream, OutputStream outputStream, boolean clientToServer,
            String name) {
        this.name = name;
        in = inputStream;
        out = outputStream;
        this.clientToServer = clientToServer;
        this.setName("Socket tunner reader " + (clientToServer ? "C-->S" : "S-->C"));
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// run ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        int br;
        try {
            while (true) {
                try {
                    // The read blocks until data arrives, so the thread waits without spinning
                    // while the connection is quiet.
                    br = in.read(buffer);
                    // A read of -1 (end of stream) or 0 is turned into an exception, so both cases
                    // share the close-and-exit path below.
                    if (br <= 0) {
                        throw new Exception("read bytes -1");
                    }
                } catch (Exception exception) {
                    // With socket streams, closing a stream closes its socket, so the relay in the
                    // other direction then fails as well and the pair ends together.
                    Log4jConfigurator.getLogger(this).warn(name + " " + (clientToServer ? "C-->S" : "S-->C")
                            + " From socket exception: ", exception);
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                    break;
                }
                // A failed write closes both streams but stays in the loop; the next read then
                // fails on the closed input and leaves through the path above.
                if (br > 0) {
                    try {
                        out.write(buffer, 0, br);
                    } catch (IOException exception) {
                        Log4jConfigurator.getLogger(this).warn(name + " " + (clientToServer ? "C-->S" : "S-->C")
                                + " To socket exception: ", exception);
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } finally {
            stop = true;
        }
    }
}
