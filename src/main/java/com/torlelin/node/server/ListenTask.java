package com.torlelin.node.server;

/**
 * Runs the server's accept loop on an executor thread.
 */
class ListenTask implements Runnable {
    final ExecNodeServer server;

    ListenTask(ExecNodeServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.listen();
    }
}
