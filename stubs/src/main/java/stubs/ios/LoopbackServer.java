// Shared part of the iOS stand-ins (stubs/ios): a server on a loopback port that serves each client on its own thread.
package stubs.ios;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * A stand-in's server socket on the loopback address (port 0: any free port). start() accepts
 * clients until stop(), each served by serve(Socket) on a daemon thread.
 */
public abstract class LoopbackServer {
    protected final ServerSocket server;
    private final String name;

    protected LoopbackServer(int port, int backlog, String name) throws IOException {
        server = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
        this.name = name;
    }

    /** Starts accepting; returns the port. */
    public int start() {
        return accept(server, name, this::serve);
    }

    public void stop() throws IOException {
        server.close();
    }

    protected abstract void serve(Socket s);

    /** Accepts clients of the socket until it is closed, each served on a daemon thread; returns the port. */
    public static int accept(ServerSocket server, String name, Consumer<Socket> serve) {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve.accept(s), name + "-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name + "-stand-in").start();
        return server.getLocalPort();
    }

    public static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
