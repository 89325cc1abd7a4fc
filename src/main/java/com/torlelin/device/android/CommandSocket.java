/*
 * Sends newline-terminated JSON commands over one socket and reads one reply line per command.
 * Each sendCommand writes under a lock and hands the read to a ResponseReader on a thread pool
 * created on first use. It then waits, with a 4000 ms limit, on a ResumeTarget that the reader
 * resumes when done. sendText builds the {"text": ...} command and turns the reply's "result"
 * field into a boolean.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ResumeTarget;
import com.torlelin.utils.StringHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CommandSocket {
    static Logger _log;
    InetSocketAddress address;
    private Socket socket;
    BufferedReader reader;
    private BufferedWriter writer;
    private SocketFactory socketFactory;
    private ExecutorService executor;
    /**
     * Non-fair lock that keeps one command's write and reply read apart from any other caller's,
     * so a reply is not taken by the wrong command.
     */
    private Lock lock;

    public CommandSocket(InetSocketAddress address, SocketFactory socketFactory) {
        socket = null;
        reader = null;
        writer = null;
        executor = null;
        lock = new ReentrantLock(false);
        this.address = address;
        this.socketFactory = socketFactory;
        // The connection opens in the constructor, so any connect or stream failure is thrown from
        // new CommandSocket, unchecked through SneakyThrows.
        init();
    }

    @SneakyThrows
    private void init() {
        InetAddress inetAddress = address.getAddress();
        CommandSocket._log.info((Object) ("init socket to the address " + inetAddress));
        // Without a factory, a plain Socket connects directly to the address and port.
        if (socketFactory != null) {
            socket = socketFactory.createSocket(inetAddress, address.getPort());
        } else {
            socket = new Socket(inetAddress, address.getPort());
        }
        // Both directions use UTF-8, so non-ASCII text is encoded the same way on write and on
        // read.
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
    }

    private String sendCommand(String json) {
        if (json == null) {
            throw new InternalException((Throwable) null, "Cannot send null command", InternalException.INTERNAL_ERROR);
        }
        StringHolder holder = new StringHolder();
        try {
            CommandSocket._log.debug((Object) ("write json: " + json));
            lock.lock();
            try {
                writer.write(json + "\n");
                // The flush matters: without it the command could stay buffered while the reply
                // wait below runs out.
                writer.flush();
                // Created on first use and reused for every later command and cancel task.
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
                ResumeTarget target = new ResumeTarget();
                AtomicBoolean running = new AtomicBoolean(true);
                // The reader sets running to false and resumes target when it finishes, whether it
                // got a line or failed.
                Future future = executor.submit(new ResponseReader(this, holder, running, target));
                try {
                    // Waits for the reader's resume with 4000 as the limit; an interrupt is only
                    // logged, and the running flag below decides what follows.
                    target.waitFor(4000L);
                } catch (InterruptedException e) {
                    CommandSocket._log.error((Object) "Keyboard didn't response. Timeout", (Throwable) e);
                }
                // The reader is still blocked, so the socket is closed to end its read and it is
                // cancelled from another pool thread, so it cannot consume a later reply.
                if (running.get()) {
                    close();
                    executor.submit(new CancelTask(this, future));
                }
            } finally {
                lock.unlock();
            }
            CommandSocket._log.debug((Object) ("read result: " + holder.toString()));
            // The holder is read after the lock is released; a reader still running after the wait
            // has already been stopped above by closing the socket.
            return holder.toString();
        } catch (IOException e2) {
            throw new InternalException((Throwable) e2, "Unable to read write ", InternalException.OPERATION_FAILURE);
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {
        }
    }

    public boolean sendText(String text) {
        JSONObject json = new JSONObject();
        json.put("text", (Object) text);
        String result = sendCommand(json.toString());
        // A null result makes sendText return false without parsing.
        if (result == null) {
            return false;
        }
        JSONObject resultJson = new JSONObject(result);
        // Boolean.valueOf is true only for "true" in any letter case, so a reply {"result":"true"}
        // gives true and {"result":"yes"} gives false; a reply without "result" makes getString
        // throw a JSONException.
        return Boolean.valueOf(resultJson.getString("result"));
    }

    static {
        _log = Logger.getLogger(CommandSocket.class);
    }
}
