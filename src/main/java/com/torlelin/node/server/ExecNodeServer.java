package com.torlelin.node.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torlelin.utils.concurrent.TaskExecutor;

/**
 * Only one instance runs at a time. It is managed through the static start and stop, which hold
 * the class lock.
 */
public class ExecNodeServer {
    final static Logger log = LoggerFactory.getLogger(ExecNodeServer.class);
    private ServerSocket serverSocket;
    int port;
    AtomicBoolean closed = new AtomicBoolean(false);
    private static ExecNodeServer instance = null;

    private ExecNodeServer(int port) {
        this.port = port;
    }

    /**
     * Replaces any running instance. The old instance's closed flag ends its accept loop, and its
     * handlers check that flag between commands.
     */
    public static void start(int port) {
        synchronized (ExecNodeServer.class) {
            if (instance != null) {
                stop();
            }
            instance = new ExecNodeServer(port);

            instance.init();
        }
    }

    public static void stop() {
        synchronized (ExecNodeServer.class) {
            if (instance != null) {
                instance.close();
                instance = null;
            }
        }
    }

    private void init() {
        try {
            log.info("Starting exec node server on port " + port);
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            close();
            throw new RuntimeException("Could not create server socket", e);
        }
        // The accept loop runs on the executor, so start returns once the socket is bound.
        TaskExecutor.getInstance().submit("ExecNodeServer on " + port, new ListenTask(this));
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Loops until closed. Closing the server socket makes a blocked accept throw; the error is
     * logged and the loop condition then ends it.
     */
    final void listen() {
        while (!isClosed()) {
            try {
                Socket client = serverSocket.accept();

                String message = "Got connection from " + client.getRemoteSocketAddress();
                log.info(message);
                // A connection accepted after close has begun is not handed to a handler.
                if (!closed.get()) {
                    TaskExecutor.getInstance().submit(Thread.currentThread().getName() + "<-"
                            + client.getRemoteSocketAddress(), new ClientHandler(this, client));
                }
            } catch (IOException e) {
                log.warn("could not accept connection", e);
            }
        }
    }


    /**
     * Takes the same class lock that start and stop hold.
     */
    private void close() {
        synchronized (ExecNodeServer.class) {
            log.info("Closing ExecNodeServer on " + port);
            closed.set(true);
            IOUtils.closeQuietly(serverSocket);
        }
    }
}
