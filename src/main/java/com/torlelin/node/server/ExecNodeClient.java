package com.torlelin.node.server;

import com.torlelin.node.server.operations.data.Command;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;
import com.google.gson.Gson;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Blocking client for the same framing the server uses. Socket I/O methods are synchronized, so a
 * request and its response are not interleaved with another call.
 */
public class ExecNodeClient {

    private static Logger _log = Logger.getLogger(ExecNodeClient.class);
    private int port;
    private String host = "127.0.0.1";
    private Socket socket;
    private final Gson gson;

    /**
     * Connects during construction, so a connect error is thrown from here, unchecked through
     * rethrow.
     */
    public ExecNodeClient(int port) {
        this.port = port;
        open();
        gson = new Gson();
    }

    private synchronized void open() {
        try {
            if (socket != null) {
                close();
            }
            socket = new Socket();
            // Waits at most 60 seconds to connect.
            socket.connect(new InetSocketAddress(host, port), 60000);
            _log.info("Created ExecNodeClient to port " + port);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public synchronized void close() {
        _log.info("Closing ExecNodeClient to port " + port);
        IOUtils.closeQuietly(socket);
    }

    private int readInt() throws IOException {
        byte[] buf = new byte[4];
        readFully(buf);
        return (buf[3] & 0xFF) + ((buf[2] & 0xFF) << 8) +
                ((buf[1] & 0xFF) << 16) + (buf[0] << 24);
    }

    private void writeInt(int i) throws IOException {
        OutputStream os = socket.getOutputStream();
        os.write((i >>> 24) & 0xFF);
        os.write((i >>> 16) & 0xFF);
        os.write((i >>> 8) & 0xFF);
        os.write((i >>> 0) & 0xFF);

    }

    private void readFully(byte[] buf) throws IOException {
        int read, offset = 0;
        while (offset < buf.length &&
                (read = socket.getInputStream().read(buf, offset, buf.length - offset)) >= 0) {
            offset += read;
        }
        if (offset < buf.length) {
            throw new EOFException();
        }
    }

    /**
     * Sends a command and waits for its response. timeout is in milliseconds; a value of 1 or less
     * keeps the current read timeout. The previous timeout is restored only if the socket is still
     * open. Any IOException closes the socket, and open is only called from the constructor, so
     * later calls on this client fail.
     */
    public synchronized Response execute(Command call, int timeout) {
        try {
            try {
                writeCommand(call);
                int soTimeout = socket.getSoTimeout();
                try {
                    if (timeout > 1) {
                        socket.setSoTimeout(timeout);
                    }
                    String message = readMessage();
                    return gson.fromJson(message, Response.class);
                } finally {
                    if (isOpen()) {
                        socket.setSoTimeout(soTimeout);
                    }
                }
            } catch (IOException e) {
                close();
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Marks the command mainThread=false, which changes the caller's object. The server then
     * replies only with an acknowledgement, so the wait is capped at 1 second. A negative
     * acknowledgement is only logged.
     */
    public synchronized void submit(Command command) {
        try {
            try {
                command.setMainThread(false);
                writeCommand(command);
                int soTimeout = socket.getSoTimeout();
                try {
                    socket.setSoTimeout(1000);
                    String message = readMessage();
                    Response res = gson.fromJson(message, Response.class);
                    if (!res.isStatus()) {
                        _log.warn("Error in submitting command " + command + " : " + res.getMessage());
                    }
                } finally {
                    if (isOpen()) {
                        socket.setSoTimeout(soTimeout);
                    }
                }
            } catch (IOException e) {
                close();
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the field once, so all three checks apply to the same socket.
     */
    public boolean isOpen() {
        Socket currentSocket = this.socket;
        return currentSocket != null && currentSocket.isConnected() && !currentSocket.isClosed();
    }

    /**
     * The length comes from the peer. A negative value makes the array allocation throw.
     */
    private String readMessage() throws IOException {
        int length = readInt();
        byte[] buf = new byte[length];
        readFully(buf);
        return new String(buf);
    }

    private void writeCommand(Command call) {
        try {
            // Encoded with the platform default charset, which must match the server's decoding.
            byte[] bytes = gson.toJson(call).getBytes();
            writeInt(bytes.length);
            socket.getOutputStream().write(bytes);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Manual run against a server on port 7900: init, query the orientation, submit capture
     * settings, then reboot.
     */
    public static void main(String args[]) {
        ExecNodeClient client = null;
        try {
            // the client rethrows IOException unchecked; this lets the catch clause compile
            if (false) {
                throw (IOException) null;
            }
            client = new ExecNodeClient(7900);
        } catch (IOException e) {
            System.err.println("Could not create client");
            e.printStackTrace();
            return;
        }
        try {
            client.execute(new InitDeviceProperties(), 2 * 60 * 1000);
        } catch (Exception e) {
            System.err.println("Could not init device");
            e.printStackTrace();
            return;
        }
        try {
            // the client rethrows IOException unchecked; this lets the catch clause compile
            if (false) {
                throw (IOException) null;
            }
            // 9999999 ms is about 2.8 hours.
            Response r = client.execute(new OrientationCommandProperties().setQuery(true), 9999999);
            System.out.println(r.isStatus() + " : " + r.getMessage());
            client.submit(new ScreenCaptureProperties().setQuality(80));
            System.out.println("sent screen props");
            // The response wait is the 2-minute reboot timeout plus 5 seconds, so the server's
            // reply can still arrive.
            client.execute(new RebootDeviceProperties().setTimeout(2 * 60 * 1000), 2 * 60 * 1000 + 5000);
        } catch (IOException e) {
            System.err.println("Could not get orientation");
            System.err.println("Could not get orientation");
            e.printStackTrace();
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so checked exceptions pass through unwrapped. The return type
        // lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
