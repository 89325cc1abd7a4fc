/*
 * Adapts an AFUNIXSocket to the java.net.Socket type, so MuxConnection can keep it in its socket
 * field and MuxProtocolHandler can read and write it like a TCP socket. Apart from setTcpNoDelay
 * and setSoTimeout, which do nothing, each override delegates to the wrapped socket. The inherited
 * Socket state is never connected, so any Socket method not overridden here acts on that
 * unconnected base object rather than on the unix socket.
 */
package com.torlelin.device.ios.usbmux;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.newsclub.net.unix.AFUNIXSocket;

class UnixDomainSocket extends Socket {
    private AFUNIXSocket unixSocket;
    private String desc;

    /**
     * The unix socket arrives unconnected; MuxConnection connects it through
     * connect(SocketAddress, int) right after construction.
     */
    UnixDomainSocket(AFUNIXSocket unixSocket, String desc) {
        this.unixSocket = unixSocket;
        this.desc = desc;
    }

    @Override
    public void bind(SocketAddress remote) throws IOException {
        this.unixSocket.bind(remote);
    }

    @Override
    public void connect(SocketAddress dest) throws IOException {
        this.unixSocket.connect(dest);
    }

    @Override
    public void connect(SocketAddress remote, int timeout) throws IOException {
        // The timeout limits only connecting; MuxConnection passes 30 s.
        this.unixSocket.connect(remote,timeout);
    }

    @Override
    public String toString() {
        return this.unixSocket.toString();
    }

    @Override
    public InetAddress getInetAddress() {
        return unixSocket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return unixSocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return unixSocket.getPort();
    }

    @Override
    public int getLocalPort() {
        return unixSocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return unixSocket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return unixSocket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return unixSocket.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // MuxProtocolHandler wraps these streams in DataInputStream and DataOutputStream on every
        // packet it reads or writes.
        return unixSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return unixSocket.getOutputStream();
    }

    // Socket options not supported over unix socket and ignored
    @Override
    public void setTcpNoDelay(boolean on) { }

    /**
     * Still reads the wrapped socket's option, which setTcpNoDelay above never changes.
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return unixSocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        unixSocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return unixSocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        unixSocket.sendUrgentData(value);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        unixSocket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return unixSocket.getOOBInline();
    }

    // Timeouts are ignored on the unix socket
    @Override
    public void setSoTimeout(int timeout) {
    }

    /**
     * Reports the wrapped socket's timeout, which setSoTimeout never changes, so
     * readMessageWithTimeout's save and restore does nothing here and its 5 s limit is not applied
     * on this socket.
     */
    @Override
    public int getSoTimeout() throws SocketException {
        return unixSocket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        unixSocket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return unixSocket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        unixSocket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return unixSocket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        unixSocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return unixSocket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        unixSocket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return unixSocket.getTrafficClass();
    }

    @Override
    public void  setReuseAddress(boolean on) throws SocketException {
        unixSocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return unixSocket.getReuseAddress();
    }

    @Override
    public void close() throws IOException {
        // Closes only the wrapped socket; isClosed reports that socket's state, which is what
        // ListenerThread's loop and MuxConnection see.
        unixSocket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        unixSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        unixSocket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return unixSocket.isConnected();
    }

    @Override
    public boolean isBound() {
        return unixSocket.isBound();
    }

    @Override
    public boolean isClosed() {
        return unixSocket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return unixSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return unixSocket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        unixSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}
