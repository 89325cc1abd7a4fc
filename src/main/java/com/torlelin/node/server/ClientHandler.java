package com.torlelin.node.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

/**
 * Serves one accepted connection. It reads length-prefixed commands and writes length-prefixed
 * responses until the peer closes, a read fails or the server is closed.
 */
class ClientHandler implements Runnable {
    private Socket socket;
    private AtomicBoolean active;
    final ExecNodeServer server;

    ClientHandler(ExecNodeServer server, Socket socket) {
        this.server = server;
        active = new AtomicBoolean(true);
        this.socket = socket;
    }

    @Override
    public void run() {
        SocketAddress remoteSocketAddress = socket.getRemoteSocketAddress();
        ExecNodeServer.log.info("Started serving to " + remoteSocketAddress + " on " + server.port);
        while (isConnected()) {
            String errorMessage = null;
            try {
                errorMessage = "Could not read from client " + remoteSocketAddress + ", closing.";
                // Each frame is a 4-byte big-endian length followed by that many bytes. A length
                // below 1 ends the session at once.
                int length = readInt();
                if (length < 1) {
                    ExecNodeServer.log.warn("Could not read from client " + remoteSocketAddress);
                    IOUtils.closeQuietly(socket);
                    return;
                }
                byte[] buf = readBytes(length);
                // Bytes are decoded with the platform default charset, so both ends must use the
                // same one. Background commands give the callback only the immediate
                // acknowledgement.
                CommandDispatcher.dispatch(new String(buf), this::respond);
            } catch (EOFException e) {
                active.set(false);
            } catch (Exception e) {
                ExecNodeServer.log.warn(errorMessage, e);
                active.set(false);
            }
        }
        ExecNodeServer.log.info("Finished serving to " + remoteSocketAddress + " on " + server.port);
        IOUtils.closeQuietly(socket);
    }

    /**
     * Returns Void to fit the Function<String, Void> callback type. If the write fails, the socket
     * is closed, so the next read fails and the loop ends.
     */
    private Void respond(String responseMessage) {
        byte[] bytes = responseMessage.getBytes();
        try {
            writeInt(bytes.length);
            socket.getOutputStream().write(bytes);
        } catch (IOException e) {
            ExecNodeServer.log.error("Could not write response", e);
            IOUtils.closeQuietly(socket);
        }
        return null;
    }

    private int readInt() throws IOException {
        byte[] buf = new byte[4];
        readFully(buf);
        // Decodes big-endian: bytes 00 00 01 2C give 300. The top byte stays signed, so a first
        // byte of 0x80 or more gives a negative length.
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

    private byte[] readBytes(int length) throws IOException {
        byte[] chunk = new byte[8192];
        // Initial capacity is capped at 8192, so a large declared length does not preallocate it
        // all.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            // A read may return fewer bytes than asked for, so this loops until the whole frame is
            // collected.
            int read = socket.getInputStream().read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private void readFully(byte[] buf) throws IOException {
        int read, offset = 0;
        // Stops early at end of stream (-1). The check below turns a short read into an
        // EOFException.
        while (offset < buf.length &&
                (read = socket.getInputStream().read(buf, offset, buf.length - offset)) >= 0) {
            offset += read;
        }
        if (offset < buf.length) {
            throw new EOFException();
        }
    }

    public boolean isConnected() {
        return !server.closed.get() && active.get();
    }
}
